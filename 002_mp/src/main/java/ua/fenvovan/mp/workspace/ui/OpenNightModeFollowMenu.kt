/*
 * Waits one frame, then writes the anchor button id and the window id into the two state holders
 * of the night-mode follow menu.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun openNightModeFollowMenu(
    overflowWindowId: String,
    nightModeFollowMenuAnchorButtonId: MutableState<String?>,
    nightModeFollowMenuWindowId: MutableState<String?>
) {
    // Wait for the next frame
    withFrameNanos { }
    nightModeFollowMenuAnchorButtonId.value = "__overflow_toggle__"
    nightModeFollowMenuWindowId.value = overflowWindowId
}
