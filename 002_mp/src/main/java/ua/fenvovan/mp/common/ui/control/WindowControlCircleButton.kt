/*
 * Draws a round icon button that reacts to taps. Its outer size and its icon size are both passed
 * through scaledByInterface. The icon tint comes from one of two color sources, chosen by
 * windowControlStyle.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors

/**
 * Round icon button. With [windowControlStyle] the icon takes the window control foreground, for
 * buttons on the window control strip; otherwise the interface foreground.
 */
@Composable
fun WindowControlCircleButton(
    onClick: () -> Unit,
    contentDescription: String?,
    imageVector: ImageVector,
    modifier: Modifier = Modifier,
    windowControlStyle: Boolean = false,
) {
    // The tint is resolved here and handed to Icon. Without it, Icon would fall back to its
    // default content color.
    val tint = if (windowControlStyle) {
        // highlighted = false always picks the plain content color, since this button has no
        // highlighted state.
        windowControlStyleColors().windowControlButtonContentColor(highlighted = false)
    } else {
        interfaceStyleColors().foreground
    }
    // The clip comes before the clickable, so the click indication is cut to the circle. The outer
    // size fixes the tap target, and the Box centers the smaller icon inside it.
    Box(
        modifier = modifier
            .size(scaledByInterface(UiDimensions.iconButtonSize))
            .clip(CircleShape)
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription leaves the icon with no accessibility label.
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(scaledByInterface(UiDimensions.smallIconSize)),
            tint = tint,
        )
    }
}
