/*
 * After suspending for one frame, writes the anchor button id and the window id that together set
 * where the Bible TTS long-press menu appears.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun openBibleTtsLongPressMenu(
    overflowWindowId: String,
    bibleTtsLongPressAnchorButtonId: MutableState<String?>,
    bibleTtsLongPressMenuWindowId: MutableState<String?>
) {
    // Wait for the next frame
    withFrameNanos { }
    // The anchor is a fixed literal, and the same value is used by every opener in these files.
    bibleTtsLongPressAnchorButtonId.value = "__overflow_toggle__"
    bibleTtsLongPressMenuWindowId.value = overflowWindowId
}
