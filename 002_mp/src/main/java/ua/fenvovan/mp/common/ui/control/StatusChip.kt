/*
 * Draws a status chip: a Surface supplies the rounded shape, container color and shadow elevation,
 * and a Box inside it takes the tap and centers the content.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.panelElevationDp

/**
 * Small rounded chip for the workspace status row (see [WorkspaceStatusChipsOverlay]); a tap
 * runs [onClick].
 */
@Composable
fun StatusChip(
    containerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One shape serves both the Surface and the Box clip, so the tap area matches the visible
    // corners.
    val shape = RoundedCornerShape(UiDimensions.cornerRadiusMd)
    Surface(
        modifier = modifier,
        shape = shape,
        color = containerColor,
        shadowElevation = panelElevationDp(),
    ) {
        // Modifier order matters here. The clip comes before the clickable, so its indication
        // stays inside the rounded shape. The clickable comes before heightIn and padding, so the
        // whole padded area takes taps. heightIn sets only a minimum, so taller content makes the
        // chip grow.
        Box(
            modifier = Modifier
                .clip(shape)
                .nonFocusableClickable(onClick = onClick)
                .heightIn(min = UiDimensions.iconButtonSize)
                .padding(horizontal = UiDimensions.spaceMd, vertical = UiDimensions.spaceSm),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}
