package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor

/**
 * Toolbar button showing an icon and, when [swatchArgb] is given, a small colour strip
 * at its bottom edge.
 */
@Composable
private fun FormattingControlButton(
    imageVector: ImageVector,
    contentDescription: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    buttonWidth: Dp,
    swatchArgb: Int? = null,
) {
    val controlColors = LocalInterfaceStyleColors.current
    // The tooltip reuses the accessibility description, so the hover text and the screen-reader
    // label stay the same.
    FormattingControlTooltip(contentDescription) {
        // The clip comes before the click modifier so anything drawn for a press stays inside the
        // rounded corners.
        Box(
            modifier = Modifier
                .width(buttonWidth)
                .fillMaxHeight()
                .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
                .nonFocusableClickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Highlighting changes both the icon (active variant) and its tint.
            Icon(
                imageVector = if (highlighted) FenvoVanIcons.activeVariant(imageVector) else imageVector,
                contentDescription = contentDescription,
                modifier = Modifier.size(UiDimensions.smallIconSize),
                tint = controlColors.windowControlButtonContentColor(highlighted),
            )
            // The strip sits 4 dp above the bottom edge, over the icon's box. The
            // separator-coloured outline keeps it visible even when its colour matches the toolbar
            // background.
            if (swatchArgb != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 4.dp)
                        .size(width = 14.dp, height = 3.dp)
                        .border(0.5.dp, controlColors.separator, RoundedCornerShape(1.dp))
                        .background(swatchArgb.toComposeColorFromArgb(), RoundedCornerShape(1.dp)),
                )
            }
        }
    }
}
