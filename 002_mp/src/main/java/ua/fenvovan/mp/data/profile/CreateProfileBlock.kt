/*
 * Creates a new profile at the given path. It builds the default profile, captures a settings
 * snapshot from its prefs and the current device app state, and derives a device workspace from
 * that snapshot. It then writes both to disk.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.domain.profile.DeviceSettingsTemplate
import ua.fenvovan.mp.domain.profile.ProfileDeviceSettings
import ua.fenvovan.mp.domain.profile.defaultDeviceWorkspace

internal suspend fun FileProfileRepository.createProfileBlock(
    profilePath: String,
    now: String,
): String {
    val profile = defaultProfile(now, profileDefaultsConfiguration)
    val deviceState = currentDeviceAppState(now)
    val snapshot = ProfileDeviceSettings.capture(profile.prefs, deviceState)
    val deviceWorkspace =
        defaultDeviceWorkspace(
            profilePath = profilePath,
            profile = profile,
            now = now,
            settings = snapshot,
        )
    // The template is built from the workspace, which itself needs the unfinished profile, so the
    // profile is copied at the end rather than built once.
    val finalizedProfile =
        profile.copy(
            deviceSettingsTemplate =
                DeviceSettingsTemplate.from(
                    deviceWorkspace = deviceWorkspace,
                    settings = snapshot,
                    now = now,
                ),
        )
    // The profile is saved before the workspace file, and the returned value is simply the input
    // path.
    saveProfile(profilePath, finalizedProfile, now)
    writeDeviceWorkspace(profilePath, deviceWorkspace)
    return profilePath
}
