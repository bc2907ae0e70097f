package ua.fenvovan.mp.feature.note.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp

/**
 * Draws one header button from its descriptor. A disabled descriptor still draws the button, but
 * clicks on it are ignored.
 */
@Composable
private fun NoteWindowFixedControlButton(
    button: WindowControlButtonDescriptor,
    onClick: () -> Unit,
) {
    // The title is both the tooltip text and the icon's accessibility description.
    val title = button.title
    val iconTint = LocalInterfaceStyleColors.current.primaryActionForeground
    WindowControlTooltip(text = title) {
        // The clip comes before the click modifier so the press indication stays inside the
        // rounded corners. Width is fixed while height fills the header row.
        Box(
            modifier = Modifier
                .width(windowControlButtonWidthDp())
                .fillMaxHeight()
                .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
                .nonFocusableClickable(enabled = button.enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                // Highlighted buttons show the active variant of their icon.
                imageVector = if (button.highlighted) {
                    FenvoVanIcons.activeVariant(button.imageVector)
                } else {
                    button.imageVector
                },
                contentDescription = title,
                modifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                tint = iconTint,
            )
        }
    }
}

/**
 * Unlike the fixed buttons, this one is always clickable and never highlighted. It keeps their
 * width, height and icon size so the header row lines up.
 */
@Composable
private fun NoteWindowTrailingIconButton(
    imageVector: ImageVector,
    title: String,
    onClick: () -> Unit,
) {
    val controlColors = LocalInterfaceStyleColors.current
    WindowControlTooltip(text = title) {
        Box(
            modifier = Modifier
                .width(windowControlButtonWidthDp())
                .fillMaxHeight()
                .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
                .nonFocusableClickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = imageVector,
                contentDescription = title,
                modifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                tint = controlColors.primaryActionForeground,
            )
        }
    }
}
