/*
 * Waits one frame, then sets the caller-owned flag to true, so anything reading that state
 * recomposes.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun openWordLookupMenu(
    wordLookupMenuOpen: MutableState<Boolean>
) {
    // Wait for the next frame before changing the state.
    withFrameNanos { }
    wordLookupMenuOpen.value = true
}
