/*
 * Restores a profile to defaults on request, either just its window layout or its layout plus
 * display preferences, and persists the result. Both public methods build a reset copy of the
 * profile stamped with the caller's now value and hand it to saveResetProfile. That method writes
 * the profile first, then writes a fresh device workspace derived from the stored result. The
 * returned ActiveProfile carries both saved objects, so callers should use it in place of the one
 * they passed in.
 */
package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository

class ProfileSettingsRecoveryCoordinator(
    private val profileRepository: ProfileRepository,
    private val deviceWorkspaceRepository: DeviceWorkspaceRepository,
    private val logger: Logger? = null,
    private val profileDefaultsConfiguration: ProfileDefaultsConfiguration = ProfileDefaultsConfiguration.STANDARD
) {
    /**
     * Keeps every preference and replaces only the workspace windows; the primary module is read
     * before the reset so the new single window opens that module.
     */
    suspend fun resetWindowLayout(activeProfile: ActiveProfile, now: String): ActiveProfile {
        val profile = activeProfile.profile
        val primaryModule = profile.prefs.workspace.primaryBibleModuleAbbreviation
        logger?.log(
            "Resetting window layout: path=${activeProfile.profilePath}, " +
                "primaryModule=$primaryModule, windows=${profile.workspace.windows.size}"
        )
        val resetProfile = profile.copy(
            updatedAt = now,
            workspace = profile.workspace.resetLayout(primaryModule)
        )
        return saveResetProfile(
            activeProfile = activeProfile,
            resetProfile = resetProfile,
            now = now
        )
    }

    /**
     * Unlike resetWindowLayout, also replaces display preferences with the defaults of the
     * configured ProfileDefaultsConfiguration, which is STANDARD unless the constructor was given
     * another.
     */
    suspend fun resetProfileSettings(activeProfile: ActiveProfile, now: String): ActiveProfile {
        val profile = activeProfile.profile
        val primaryModule = profile.prefs.workspace.primaryBibleModuleAbbreviation
        logger?.log(
            "Resetting profile settings: path=${activeProfile.profilePath}, " +
                "primaryModule=$primaryModule, windows=${profile.workspace.windows.size}"
        )
        val resetProfile = profile.copy(
            updatedAt = now,
            prefs = profile.prefs.resetDisplaySettings(primaryModule, profileDefaultsConfiguration),
            workspace = profile.workspace.resetLayout(primaryModule)
        )
        return saveResetProfile(
            activeProfile = activeProfile,
            resetProfile = resetProfile,
            now = now
        )
    }

    private suspend fun saveResetProfile(
        activeProfile: ActiveProfile,
        resetProfile: Profile,
        now: String
    ): ActiveProfile {
        val savedProfile = profileRepository.saveProfile(
            path = activeProfile.profilePath,
            profile = resetProfile,
            now = now
        )
        // Built from savedProfile rather than resetProfile, so the device state matches whatever
        // the repository actually returned.
        val resetDeviceProfileState = defaultDeviceWorkspace(
            profilePath = activeProfile.profilePath,
            profile = savedProfile,
            now = now
        )
        val savedDeviceProfileState = deviceWorkspaceRepository.saveDeviceWorkspace(
            path = activeProfile.deviceWorkspacePath,
            state = resetDeviceProfileState,
            now = now
        )
        return activeProfile.copy(profile = savedProfile, deviceWorkspace = savedDeviceProfileState)
    }

}
