/*
 * Waits one frame, then emits an event that opens random verse options for the given window.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.withFrameNanos

internal suspend fun openRandomVerseOptions(
    onEvent: (WorkspaceUiEvent) -> Unit,
    overflowWindowId: String
) {
    // Wait for the next frame
    withFrameNanos { }
    onEvent(WorkspaceUiEvent.OpenRandomVerseOptions(windowId = overflowWindowId))
}
