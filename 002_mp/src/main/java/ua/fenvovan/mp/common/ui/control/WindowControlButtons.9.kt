package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import ua.fenvovan.mp.common.ui.overlay.TrackInTreePopup
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.getWindowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
fun BoxScope.WindowControlOverflowDismissScrim(
    onDismiss: () -> Unit,
    zIndex: Float = 4f,
) {
    TrackInTreePopup()
    var acceptDismissGestures by remember { mutableStateOf(false) }
    // Dismiss gestures are only accepted after the first frame has been drawn.
    LaunchedEffect(Unit) {
        acceptDismissGestures = false
        // Until this frame passes, the scrim has no pointer handler, so events arriving while it
        // first appears are not treated as a dismiss gesture.
        withFrameNanos { }
        acceptDismissGestures = true
    }
    // The scrim covers the whole parent box and, at the default zIndex of 4, sits above siblings
    // with a lower zIndex.
    val scrimModifier = Modifier
        .matchParentSize()
        .zIndex(zIndex)
        .then(
            if (!acceptDismissGestures) {
                Modifier
            } else {
                // Keyed on onDismiss so recompositions reuse the same handler while the callback
                // is unchanged, and a new callback yields a new handler.
                val gesture = remember(onDismiss) {
                    PointerInputEventHandler {
                        awaitEachGesture(windowControlOverflowDismissGesture(onDismiss))
                    }
                }
                Modifier.pointerInput(Unit, gesture)
            },
        )
    Box(scrimModifier)
}

@Composable
fun WindowControlButtonDockedOverflowStrip(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    attachedEdge: WindowControlStripAttachedEdge,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
) {
    // With neither buttons nor trailing actions, nothing is drawn, not even the chrome background.
    if (buttons.isEmpty() && trailingActions.isEmpty()) {
        return
    }
    // Explicit colors take precedence over the current interface style.
    val resolvedColors = colors ?: interfaceStyleColors()
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(getWindowControlChromeBackground(resolvedColors)),
        contentAlignment = Alignment.Center,
    ) {
        WindowControlButtonDockedOverflowStripContent(
            buttons = buttons,
            onButtonClick = onButtonClick,
            onButtonLongClick = onButtonLongClick,
            trailingActions = trailingActions,
            colors = resolvedColors,
            attachedEdge = attachedEdge,
        )
    }
}
