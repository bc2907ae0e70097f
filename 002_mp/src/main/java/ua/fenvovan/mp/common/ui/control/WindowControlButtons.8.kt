package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.unit.IntOffset
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

// Lays out the overflow panel and wires the dismiss and click callbacks.
@Composable
fun BoxScope.WindowControlButtonOverlay(
    expanded: Boolean,
    buttons: List<WindowControlButtonDescriptor>,
    alignment: Alignment,
    offset: () -> IntOffset = { IntOffset.Zero },
    onDismiss: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f
) {
    // Colors are resolved before the early return, so this read runs whether or not the panel is
    // expanded.
    val colors = colors ?: interfaceStyleColors()
    // When collapsed, nothing is drawn and no back handler is registered, so back presses go
    // elsewhere.
    if (!expanded) return
    OverlayBackHandler(onBack = onDismiss)

    // A tap outside the panel lands on the scrim and dismisses it.
    WindowControlOverflowDismissScrim(
        onDismiss = onDismiss
    )

    // The panel is raised to zIndex 5 so it stays above the scrim. The offset lambda is read at
    // layout time. Every click or long click closes the panel before passing the id on.
    WindowControlButtonOverflowPanel(
        modifier = Modifier
            .align(alignment)
            .offset { offset() }
            .zIndex(5f),
        buttons = buttons,
        onButtonClick = { buttonId ->
            onDismiss()
            onButtonClick(buttonId)
        },
        onButtonLongClick = { buttonId ->
            onDismiss()
            onButtonLongClick(buttonId)
        },
        trailingActions = trailingActions,
        colors = colors,
        elevationScale = elevationScale
    )
}
