/*
 * Wraps another ProfileSettingsWriter and, after bind, intercepts writes aimed at the bound
 * profile path or device workspace path. Device-local values are routed into the in-memory device
 * workspace. The profile goes to the delegate only when its synced part, taken by
 * withoutDeviceValues, differs from the last one written. Bound holds the shared mutable state:
 * the current profile, the last written synced snapshot and the current device workspace. Before
 * bind, or for any other path, profile and workspace saves pass straight through. The flush,
 * await, pause and resume calls always delegate.
 */
package ua.fenvovan.mp.workspace

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceSettingsTemplate
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfileDeviceSettings
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency

/**
 * Decorator used while one runtime profile workspace is active.
 * Device-local settings are kept in the device workspace; the profile is written
 * only when its synced part changes.
 */
class ActiveProfileDeviceSettingsWriter(
    private val delegate: ProfileSettingsWriter,
) : ProfileSettingsWriter {

    /**
     * Null until bind. Each later bind replaces it, and no method clears it.
     */
    private var bound: Bound? = null

    fun bind(activeProfile: ActiveProfile) {
        // Falls back to capturing the settings from the profile prefs and app state. This keeps
        // settings non-null after bind, which the requireNotNull calls below depend on.
        val initialDeviceSettings = activeProfile.deviceWorkspace.settings
            ?: ProfileDeviceSettings.capture(activeProfile.profile.prefs, activeProfile.deviceAppState)
        val profile = activeProfile.profile
            .withWindowOverridesFrom(activeProfile.deviceWorkspace)
        bound = Bound(
            profilePath = activeProfile.profilePath,
            deviceWorkspacePath = activeProfile.deviceWorkspacePath,
            profile = profile,
            savedSyncedProfile = profile.withoutDeviceValues(),
            deviceWorkspace = activeProfile.deviceWorkspace.copy(settings = initialDeviceSettings),
        )
    }

    val activeDeviceSettings: ProfileDeviceSettings?
        get() = bound?.deviceWorkspace?.settings

    override fun saveProfile(
        path: String,
        profile: Profile,
        urgency: SettingsSaveUrgency,
    ) {
        val state = bound
        // An unbound writer, or a different profile path, goes straight to the delegate untouched.
        if (state == null || path != state.profilePath) {
            delegate.saveProfile(path, profile, urgency)
            return
        }

        // Merges the incoming prefs into the device settings. The workspace is written only when
        // this merge changes something.
        val nextDevice = requireNotNull(state.deviceWorkspace.settings).withPrefsFrom(profile.prefs)
        if (nextDevice != state.deviceWorkspace.settings) {
            state.deviceWorkspace = state.deviceWorkspace.copy(settings = nextDevice)
            delegate.saveDeviceWorkspace(state.deviceWorkspacePath, state.deviceWorkspace, urgency)
        }
        // The in-memory template is kept and the incoming profile's template is ignored, so a
        // caller holding an older profile cannot undo pushDeviceSettings.
        state.profile = profile
            .copy(deviceSettingsTemplate = state.profile.deviceSettingsTemplate)
            .withWindowOverridesFrom(state.deviceWorkspace)
        writeProfileIfSyncedPartChanged(state, urgency)
    }

    override fun saveDeviceWorkspace(
        path: String,
        state: DeviceWorkspace,
        urgency: SettingsSaveUrgency,
    ) {
        val current = bound
        if (current == null || path != current.deviceWorkspacePath) {
            delegate.saveDeviceWorkspace(path, state, urgency)
            return
        }

        // Always keeps the decorator's current in-memory device settings and
        // adopted push id instead of the ones in the incoming snapshot.
        current.deviceWorkspace = state.copy(
            schemaVersion = 2,
            settings = current.deviceWorkspace.settings,
            lastAdoptedPushId = current.deviceWorkspace.lastAdoptedPushId,
        )
        // Unlike the other routes, this write to the delegate happens even if nothing changed.
        delegate.saveDeviceWorkspace(path, current.deviceWorkspace, urgency)
        current.profile = current.profile.withWindowOverridesFrom(current.deviceWorkspace)
        writeProfileIfSyncedPartChanged(current, urgency)
    }

    override fun saveDeviceAppState(
        path: String,
        state: DeviceAppState,
        urgency: SettingsSaveUrgency,
    ) {
        // App state is always delegated first, and its path is never compared with the bound
        // paths.
        delegate.saveDeviceAppState(path, state, urgency)
        val bound = bound ?: return
        // Only the device workspace may change here. The profile is not rewritten.
        val nextDevice = requireNotNull(bound.deviceWorkspace.settings).withAppStateFrom(state)
        if (nextDevice != bound.deviceWorkspace.settings) {
            bound.deviceWorkspace = bound.deviceWorkspace.copy(settings = nextDevice)
            delegate.saveDeviceWorkspace(bound.deviceWorkspacePath, bound.deviceWorkspace, urgency)
        }
    }

    /**
     * Captures the current device values as the shared reset template.
     */
    fun pushDeviceSettings(now: String): Boolean {
        // Returns false when no profile is bound, and nothing is written in that case.
        val state = bound ?: return false
        val pushId = DeviceSettingsTemplate.newPushId()
        // The workspace is updated first, so the template is built from a workspace that already
        // carries this push id.
        state.deviceWorkspace = state.deviceWorkspace.copy(lastAdoptedPushId = pushId)
        state.profile = state.profile.copy(
            deviceSettingsTemplate = DeviceSettingsTemplate.from(
                deviceWorkspace = state.deviceWorkspace,
                settings = requireNotNull(state.deviceWorkspace.settings),
                now = now,
                pushId = pushId,
            ),
        )
        // Both writes use IMMEDIATE, whatever urgency earlier saves used.
        delegate.saveDeviceWorkspace(state.deviceWorkspacePath, state.deviceWorkspace, SettingsSaveUrgency.IMMEDIATE)
        writeProfileIfSyncedPartChanged(state, SettingsSaveUrgency.IMMEDIATE)
        return true
    }

    /**
     * True when the active profile carries a device settings template.
     */
    val hasDeviceSettingsTemplate: Boolean
        get() {
            val state = bound ?: return false
            return state.profile.deviceSettingsTemplate != null
        }

    private fun writeProfileIfSyncedPartChanged(
        state: Bound,
        urgency: SettingsSaveUrgency,
    ) {
        // Example: if only device prefs changed, the synced part equals savedSyncedProfile and the
        // method returns before writing.
        val synced = state.profile.withoutDeviceValues()
        if (synced == state.savedSyncedProfile) return
        state.savedSyncedProfile = synced
        delegate.saveProfile(state.profilePath, state.profile, urgency)
    }

    override fun flushPending() = delegate.flushPending()

    override suspend fun awaitPending() = delegate.awaitPending()

    override suspend fun flushAndPauseProfileWrites(path: String) =
        delegate.flushAndPauseProfileWrites(path)

    override fun resumeProfileWrites(path: String) =
        delegate.resumeProfileWrites(path)

    /**
     * State shared by the intercepting methods. The two paths are fixed, and the other fields are
     * replaced as saves arrive.
     */
    private class Bound(
        val profilePath: String,
        val deviceWorkspacePath: String,
        var profile: Profile,
        var savedSyncedProfile: Profile,
        var deviceWorkspace: DeviceWorkspace,
    )
}
