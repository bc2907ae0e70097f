package ua.fenvovan.mp.feature.dictionary.window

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp

/**
 * Fills the header height at the shared control-button width, so fixed and trailing buttons line
 * up.
 */
@Composable
private fun WindowHeaderFixedControlButtonContent(
    button: WindowControlButtonDescriptor,
    onClick: () -> Unit,
    title: String,
    iconTint: Color
) {
    // The clip comes before the clickable modifier so the press indication stays inside the
    // rounded corners; swapping them would draw it as a sharp rectangle.
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(enabled = button.enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = if (button.highlighted) {
                // A highlighted button switches to the active variant of its own icon instead of
                // changing colour, so the given tint applies in both states.
                FenvoVanIcons.activeVariant(button.imageVector)
            } else {
                button.imageVector
            },
            contentDescription = title,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = iconTint
        )
    }
}

@Composable
private fun WindowHeaderTrailingIconButtonContent(
    onClick: () -> Unit,
    imageVector: ImageVector,
    title: String,
    controlColors: InterfaceStyleColors
) {
    // Unlike the fixed button, this one has no enabled flag and always reacts to clicks.
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = title,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = controlColors.primaryActionForeground
        )
    }
}

// Ignores the given value.
private fun dictionaryWindowOverflowOverlayLambda(element: String) {
}
