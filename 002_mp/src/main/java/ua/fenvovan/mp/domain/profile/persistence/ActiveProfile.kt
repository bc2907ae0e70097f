/*
 * Bundles a profile with its path, the device workspace with its path, and the device app state;
 * diagnostics default to empty and the unreadable path to null.
 */
package ua.fenvovan.mp.domain.profile.persistence

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile

data class ActiveProfile(
    val profilePath: String,
    val profile: Profile,
    val deviceWorkspacePath: String,
    val deviceWorkspace: DeviceWorkspace,
    val deviceAppState: DeviceAppState,
    val diagnostics: List<SettingsDiagnostic> = emptyList(),
    val unreadableProfilePath: String? = null,
)
