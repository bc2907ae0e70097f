package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.trackTileSeparatorPress(
    session: TileSeparatorGestureSession,
    latestOnHeldChange: State<(Boolean) -> Unit>,
    offset: Offset
) {
    // Held while pressed; after release it stays held only while a drag is in progress.
    session.pressed = true
    latestOnHeldChange.value(true)
    // Returns false when the press is canceled instead of released; either way pressed is reset
    // below.
    tryAwaitRelease()
    session.pressed = false
    latestOnHeldChange.value(session.dragging)
}
