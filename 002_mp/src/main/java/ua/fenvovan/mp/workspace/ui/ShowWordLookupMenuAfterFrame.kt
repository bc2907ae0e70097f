/*
 * Suspends until the next frame, then sets the word-lookup menu's open flag.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun showWordLookupMenuAfterFrame(
    wordLookupMenuOpen: MutableState<Boolean>,
) {
    // Waits for the next frame before opening the menu.
    withFrameNanos { }
    wordLookupMenuOpen.value = true
}
