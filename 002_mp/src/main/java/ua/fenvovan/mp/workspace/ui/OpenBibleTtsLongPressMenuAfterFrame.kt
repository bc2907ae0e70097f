package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import ua.fenvovan.mp.workspace.model.WorkspaceWindow

/**
 * Opens the Bible TTS long-press menu for the given anchor button and window after waiting
 * one frame.
 */
private class OpenBibleTtsLongPressMenuAfterFrame(
    private val anchorButtonId: String,
    private val window: WorkspaceWindow,
    private val bibleTtsLongPressAnchorButtonId: MutableState<String?>,
    private val bibleTtsLongPressMenuWindowId: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Waits one frame before the open call, so the menu state changes only after the current
        // frame has been produced.
        withFrameNanos { }
        openBibleTtsLongPressMenu(
            anchorButtonId = anchorButtonId,
            window = window,
            bibleTtsLongPressAnchorButtonId = bibleTtsLongPressAnchorButtonId,
            bibleTtsLongPressMenuWindowId = bibleTtsLongPressMenuWindowId,
        )
    }
}
