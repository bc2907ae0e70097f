package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

/**
 * Opens the word lookup menu one frame later instead of in the current one.
 */
private class OpenWordLookupMenuAfterFrame(
    private val wordLookupMenuOpen: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Suspends until the next frame, so the menu opens only after the current frame has been
        // produced.
        withFrameNanos { }
        wordLookupMenuOpen.value = true
    }
}
