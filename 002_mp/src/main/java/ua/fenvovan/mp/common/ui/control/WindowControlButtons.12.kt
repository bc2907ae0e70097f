package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

// Square placeholder occupying one button's space in an icon strip.
@Composable
private fun WindowControlIconStripEmptySlot(buttonSize: Dp) {
    Spacer(Modifier.width(buttonSize).height(buttonSize))
}

/**
 * Icon button with a tooltip; buttonHeight defaults to buttonWidth, so a caller giving only a
 * width gets a square button.
 */
@Composable
fun WindowControlStripActionButton(
    icon: ImageVector,
    label: String,
    colors: InterfaceStyleColors,
    buttonWidth: Dp,
    buttonHeight: Dp = buttonWidth,
    onClick: () -> Unit,
) {
    // The same label is the tooltip text and is also passed on to the button content.
    WindowControlTooltipBox(label = label) {
        windowControlStripActionButtonContent(buttonWidth, buttonHeight, onClick, icon, label, colors)
    }
}
