package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput

// Drag handling for a tile separator; onHeldChange reports when the separator is grabbed and released.
private fun Modifier.tileSeparatorGestures(
    keys: Array<Any?>,
    onHeldChange: (Boolean) -> Unit,
    onDragStart: () -> Unit = {},
    onDrag: (change: PointerInputChange, dragAmount: Offset) -> Unit
): Modifier = composed {
    // Any change in keys restarts detection, so list every value the callbacks capture or they
    // keep stale ones.
    this.pointerInput(*keys) {
        // End and cancel both release, so held never sticks after an interrupted drag.
        detectDragGestures(
            onDragStart = {
                onHeldChange(true)
                onDragStart()
            },
            onDragEnd = { onHeldChange(false) },
            onDragCancel = { onHeldChange(false) },
            onDrag = onDrag
        )
    }
}
