/*
 * Resolves which profile is active on this device and assembles it with its device workspace and
 * device app state, migrating older data along the way. Both public entry points derive a leftover
 * appearance from the file system, obtain the device app state, and pass a profile load result to
 * loadProfileForPath. That method falls back to the default profile when the requested one is
 * missing or failed to load, and splits device-specific settings out through splitDeviceSettings.
 * It saves the profile, device workspace and app state only when they differ from what was loaded.
 * It also copies the appearance into other profiles whose appearance was never persisted.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceSettingsTemplate
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfileDeviceSettings
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileSwitchResult
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent

class FileActiveProfileRepository(
    private val profileRepository: ProfileRepository,
    private val deviceWorkspaceRepository: DeviceWorkspaceRepository,
    private val deviceAppStateRepository: DeviceAppStateRepository,
    private val fileSystem: FileSystem,
    private val codec: ProfileJsonCodec = ProfileJsonCodec(),
    private val logger: Logger? = null,
) : ActiveProfileRepository {
    override suspend fun loadActiveProfile(now: String): ActiveProfile {
        logger?.log("Active profile: loading device app state")
        // Computed before the app state is ensured and passed down, so loadProfileForPath can fold
        // it into the profile and force an app state save when it is non-null.
        val leftoverAppearance = leftoverAppearanceFromDeviceAppFiles(fileSystem, codec)
        val deviceAppState = deviceAppStateRepository.ensureDeviceAppState(now)
        logger?.log("Active profile: device app state path=${deviceAppState.activeProfilePath}")
        val requestedPath = deviceAppState.activeProfilePath
        return loadProfileForPath(
            requestedPath = requestedPath,
            loaded = profileRepository.loadProfile(requestedPath),
            deviceAppState = deviceAppState,
            leftoverAppearance = leftoverAppearance,
            now = now,
        )
    }

    override suspend fun switchActiveProfile(profilePath: String, now: String): ProfileSwitchResult {
        logger?.log("Active profile: loading profile $profilePath")
        val loaded = profileRepository.loadProfile(profilePath)
        // Only a Loaded result can be switched to. NotFound and Failed return Unreadable before
        // device app state is touched, unlike loadActiveProfile, which falls back to the default.
        if (loaded !is SettingsLoadResult.Loaded) {
            logger?.log("Active profile: switch refused, unreadable profile $profilePath")
            return ProfileSwitchResult.Unreadable(profilePath)
        }
        val leftoverAppearance = leftoverAppearanceFromDeviceAppFiles(fileSystem, codec)
        val current = deviceAppStateRepository.ensureDeviceAppState(now)
        // The new path is saved into device app state first. Later comparisons in
        // loadProfileForPath use this saved value, so an unchanged result is not written a second
        // time.
        val next = deviceAppStateRepository.saveDeviceAppState(
            state = current.copy(activeProfilePath = profilePath),
            now = now,
        )
        return ProfileSwitchResult.Switched(loadProfileForPath(profilePath, loaded, next, leftoverAppearance, now))
    }

    private suspend fun loadProfileForPath(
        requestedPath: String,
        loaded: SettingsLoadResult<Profile>,
        deviceAppState: DeviceAppState,
        leftoverAppearance: AppearanceProfileContent?,
        now: String,
    ): ActiveProfile {
        val diagnostics = mutableListOf<SettingsDiagnostic>()
        // This starts as the requested path and is replaced by the default path on fallback. The
        // last ActiveProfile field carries the requested path only when the two differ. For
        // example, a missing "user/profiles/x.profile.json" gives the default as activePath and
        // reports x.
        var activePath = requestedPath
        logger?.log("Active profile: loaded profile $requestedPath result=${loaded::class.simpleName}")
        val profile = when (loaded) {
            is SettingsLoadResult.Loaded -> {
                diagnostics += loaded.diagnostics
                loaded.value
            }
            is SettingsLoadResult.NotFound -> {
                activePath = "user/profiles/default.profile.json"
                diagnostics += SettingsDiagnostic(
                    SettingsDiagnosticSeverity.WARNING,
                    "Active profile not found, using default profile.",
                    requestedPath,
                )
                // The profile returned here becomes the working profile under the hard-coded
                // default path.
                profileRepository.ensureDefaultProfile(now)
            }
            is SettingsLoadResult.Failed -> {
                activePath = "user/profiles/default.profile.json"
                // A Failed result keeps its own diagnostics instead of adding the not-found
                // warning.
                diagnostics += loaded.diagnostics
                profileRepository.ensureDefaultProfile(now)
            }
        }
        logger?.log("Active profile: loading device workspace for $activePath")
        // Uses activePath after any fallback. splitDeviceSettings uses the result only when the
        // device workspace has no settings yet.
        val leftoverChrome = leftoverWorkspaceChromeFromDeviceFiles(fileSystem, codec, activePath)
        val loadedDeviceWorkspace = deviceWorkspaceRepository.ensureForProfile(activePath, profile, now)
        logger?.log("Active profile: ready path=$activePath windows=${profile.workspace.windows.size}")
        // Profiles whose appearance was never persisted get the current appearance copied into the other profiles.
        val needsAppearancePersist = !profile.prefs.appearance.persisted
        val split = splitDeviceSettings(
            profile.withMigratedActivitySettings(leftoverAppearance),
            loadedDeviceWorkspace,
            deviceAppState,
            leftoverChrome,
            now,
        )
        // Equality decides whether the migration changed anything. Only then is the profile saved,
        // and the value returned by saveProfile is used from here on.
        val persistedProfile = if (split.profile == profile) split.profile else {
            logger?.log("Active profile: persisting migrated profile for $activePath")
            profileRepository.saveProfile(activePath, split.profile, now)
        }
        if (needsAppearancePersist) {
            persistAppearanceOnUnmigratedProfiles(persistedProfile.prefs.appearance, activePath, now)
        }
        val deviceWorkspace = if (split.deviceWorkspace == loadedDeviceWorkspace) loadedDeviceWorkspace else {
            deviceWorkspaceRepository.saveDeviceWorkspace(ProfilePaths.deviceProfilePathForProfile(activePath), split.deviceWorkspace, now)
        }
        // The split fills in settings whenever they are null. This throws if the workspace used
        // here still lacks them.
        val settings = requireNotNull(deviceWorkspace.settings)
        // Device settings are applied to an app state that records activePath, so a fallback also
        // stores the default path. The state is saved if it changed or if a leftover appearance
        // existed, so migrated leftovers get written even when nothing else differs.
        val appliedAppState = settings.appliedTo(deviceAppState.copy(activeProfilePath = activePath))
            .let {
                if (leftoverAppearance == null && it == deviceAppState) it
                else deviceAppStateRepository.saveDeviceAppState(state = it, now = now)
            }
        return ActiveProfile(
            activePath,
            persistedProfile.copy(prefs = settings.appliedTo(persistedProfile.prefs)),
            ProfilePaths.deviceProfilePathForProfile(activePath),
            deviceWorkspace,
            appliedAppState,
            diagnostics,
            requestedPath.takeIf { it != activePath },
        )
    }

    private data class DeviceSettingsSplit(
        val profile: Profile,
        val deviceWorkspace: DeviceWorkspace,
    )

    /**
     * For a legacy device file, the profile gains any window overrides it lacks from that file;
     * otherwise the device workspace is reconciled with the profile. In both cases the device then
     * takes the profile's window overrides and schema version 2.
     */
    private fun splitDeviceSettings(
        profile: Profile,
        deviceWorkspace: DeviceWorkspace,
        deviceAppState: DeviceAppState,
        leftoverChrome: WorkspaceProfileContent?,
        now: String,
    ): DeviceSettingsSplit {
        var nextProfile = profile
        var nextDevice = deviceWorkspace
        if (deviceWorkspace.isLegacyFile) {
            nextProfile = nextProfile.withMissingWindowOverridesFrom(deviceWorkspace)
        } else {
            nextDevice = nextDevice.reconciledWith(nextProfile)
        }
        nextDevice = nextDevice.withWindowOverridesFrom(nextProfile).copy(schemaVersion = 2)
        if (nextDevice.settings == null) {
            // Profiles with legacy device settings supply their own prefs. Otherwise the profile's
            // template settings are applied to its prefs, or the plain prefs are used when there
            // is no template.
            val source = if (profile.hasLegacyDeviceSettings) profile.prefs
            else profile.deviceSettingsTemplate?.settings?.appliedTo(profile.prefs) ?: profile.prefs
            // Leftover chrome replaces only the menu and button arrangements, and only for
            // profiles without legacy device settings.
            val prefs = if (leftoverChrome != null && !profile.hasLegacyDeviceSettings) {
                source.copy(
                    workspace = source.workspace.copy(
                        mainMenuArrangement = leftoverChrome.mainMenuArrangement,
                        bibleWindowControlButtons = leftoverChrome.bibleWindowControlButtons,
                        commentaryWindowControlButtons = leftoverChrome.commentaryWindowControlButtons,
                        dictionaryWindowControlButtons = leftoverChrome.dictionaryWindowControlButtons,
                        noteWindowControlButtons = leftoverChrome.noteWindowControlButtons,
                        noteFormattingControlButtons = leftoverChrome.noteFormattingControlButtons,
                        bibleActionModeButtons = leftoverChrome.bibleActionModeButtons,
                    ),
                )
            } else source
            // Captured from the chosen prefs plus the current app state, so the device workspace
            // owns these settings from now on.
            nextDevice = nextDevice.copy(settings = ProfileDeviceSettings.capture(prefs, deviceAppState))
        }
        /**
         * A profile without a template gets one built from the device workspace just settled. Its
         * settings are non-null at this point because of the capture above.
         */
        if (nextProfile.deviceSettingsTemplate == null) {
            nextProfile = nextProfile.copy(
                deviceSettingsTemplate = DeviceSettingsTemplate.from(nextDevice, requireNotNull(nextDevice.settings), now),
            )
        }
        return DeviceSettingsSplit(
            profile = nextProfile,
            deviceWorkspace = nextDevice,
        )
    }

    private suspend fun persistAppearanceOnUnmigratedProfiles(
        appearance: AppearanceProfileContent,
        exceptPath: String,
        now: String,
    ) {
        // Skips the active path, profiles that do not load, and profiles whose appearance is
        // already persisted. Each remaining profile is rewritten with the given appearance and
        // nothing else changed.
        profileRepository.listProfiles().forEach { entry ->
            if (entry.path == exceptPath) return@forEach
            val loaded = profileRepository.loadProfile(entry.path)
            if (loaded !is SettingsLoadResult.Loaded || loaded.value.prefs.appearance.persisted) return@forEach
            profileRepository.saveProfile(
                entry.path,
                loaded.value.copy(prefs = loaded.value.prefs.copy(appearance = appearance)),
                now,
            )
        }
    }
}
