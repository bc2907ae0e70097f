/*
 * Waits one frame, then sets the anchor and window ids for the profile device settings menu and
 * marks that menu expanded.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun openProfileDeviceSettingsMenu(
    overflowWindowId: String,
    profileDeviceSettingsMenuAnchorButtonId: MutableState<String?>,
    profileDeviceSettingsMenuWindowId: MutableState<String?>,
    profileDeviceSettingsMenuExpanded: MutableState<Boolean>
) {
    // Wait for the next frame
    withFrameNanos { }
    profileDeviceSettingsMenuAnchorButtonId.value = "__overflow_toggle__"
    profileDeviceSettingsMenuWindowId.value = overflowWindowId
    // Expanded is set last, so both ids are already in place when it becomes true.
    profileDeviceSettingsMenuExpanded.value = true
}
