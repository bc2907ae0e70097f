/*
 * Waits one frame, then passes true and the given state to setWordLookupMenuOpen.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun showWordLookupMenu(
    wordLookupMenuOpen: MutableState<Boolean>
) {
    // Wait for the next frame
    withFrameNanos { }
    setWordLookupMenuOpen(wordLookupMenuOpen, true)
}
