/*
 * Pointer handler for a tile separator that passes each press to trackTileSeparatorPress, which
 * updates the shared gesture session and reports the held state.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The callback is read through State at each press, so the current value is used rather than one
 * fixed at construction.
 */
private class TileSeparatorTapHandler(
    private val session: TileSeparatorGestureSession,
    private val latestOnHeldChange: State<(Boolean) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = { offset -> trackTileSeparatorPress(session, latestOnHeldChange, offset) }
        )
    }
}
