/*
 * Keeps the in-memory session held in the store's state flow in step with the settings writer.
 * Window and layout state read from that flow is mapped into a portable Profile and a device-only
 * DeviceWorkspace. Each result is compared with the current session, written back to the flow and
 * then handed to the writer with a deferred or immediate urgency. A visited Bible reference is
 * held between deferred saves until an immediate save clears it. Every path returns without doing
 * anything while there is no profile session or device app state.
 */
package ua.fenvovan.mp.workspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindowType
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent
import ua.fenvovan.mp.workspace.WorkspaceMappers.DeviceWorkspace.withWorkspaceLayout
import ua.fenvovan.mp.workspace.WorkspaceMappers.Profile.withWorkspaceWindows

/**
 * Two-layer persistence:
 *  - profile ([Profile]) — portable user preferences
 *  - local state ([DeviceWorkspace]) — device-only layout
 *
 * Disk writes are delegated to [ActiveProfileDeviceSettingsWriter]; this class keeps the
 * in-memory profile session in sync with what is saved.
 */
internal class WorkspacePersistence(
    private val store: WorkspaceStateStore,
    private val createProfileSettingsWriter: (CoroutineScope) -> ProfileSettingsWriter,
    private val now: () -> String,
    private val versificationCoordinator: VersificationCoordinator?,
    private val bookAbbreviationResolver: BookAbbreviationResolver?,
    private val logger: Logger,
) {
    /**
     * Scope and state flow are shared with the store, so every read below sees the current
     * `_uiState.value` snapshot at call time.
     */
    private val scope = store.scope
    private val _uiState = store.stateFlow

    /**
     * The writer is built once from the factory, using the store's scope, and every save, flush
     * and await in this class goes through it.
     */
    internal val profileSettingsWriter: ActiveProfileDeviceSettingsWriter = ActiveProfileDeviceSettingsWriter(
        createProfileSettingsWriter(scope),
    )
    /**
     * Kept across deferred saves, so a later call without a reference still writes the last
     * visited one; only persistWorkspaceNow resets it to null.
     */
    private var pendingVisitedReference: BibleReference? = null

    internal fun updateDeviceAppState(transform: (DeviceAppState) -> DeviceAppState) {
        // No save and no state change happen until a device app state has been loaded into the
        // flow.
        val current = _uiState.value.deviceAppState ?: return
        val updated = transform(current)
        profileSettingsWriter.saveDeviceAppState(
            path = "device/app.device.json",
            state = updated,
            urgency = SettingsSaveUrgency.DEFERRED,
        )
        _uiState.update { it.copy(deviceAppState = updated) }
    }

    suspend fun awaitPendingSettingsFlush() {
        profileSettingsWriter.awaitPending()
    }

    /**
     * Queues the workspace at IMMEDIATE urgency and flushes it, then suspends until the writer's
     * pending work is awaited.
     */
    suspend fun persistActiveProfileNow() {
        persistWorkspaceNow()
        profileSettingsWriter.awaitPending()
    }

    /**
     * Example: a call with reference A followed by a call with null still passes A, because the
     * null argument does not overwrite the pending value.
     */
    internal fun scheduleWorkspacePersistence(visitedReference: BibleReference? = null) {
        if (visitedReference != null) {
            pendingVisitedReference = visitedReference
        }
        persistProfileFromWindows(
            urgency = SettingsSaveUrgency.DEFERRED,
            visitedReference = pendingVisitedReference,
        )
        persistLocalLayoutFromWindows(SettingsSaveUrgency.DEFERRED)
    }

    internal fun persistAppearance(transform: (AppearanceProfileContent) -> AppearanceProfileContent) {
        // `persisted = true` is applied after the caller's transform, so the transform cannot
        // clear that flag.
        scheduleProfilePersistence { profile ->
            profile.copy(
                prefs = profile.prefs.copy(
                    // Mark the appearance as changed by the user.
                    appearance = transform(profile.prefs.appearance).copy(persisted = true),
                ),
            )
        }
    }

    internal fun persistWorkspaceChrome(transform: (WorkspaceProfileContent) -> WorkspaceProfileContent) {
        scheduleProfilePersistence { profile ->
            profile.copy(
                prefs = profile.prefs.copy(
                    workspace = transform(profile.prefs.workspace),
                ),
            )
        }
    }

    /**
     * The transform receives the session's current profile, and the result goes through
     * persistProfile, so an unchanged profile is not written.
     */
    internal fun scheduleProfilePersistence(transform: (Profile) -> Profile) {
        val session = _uiState.value.profileSession ?: return
        persistProfile(transform(session.profile), SettingsSaveUrgency.DEFERRED)
    }

    private fun scheduleLocalProfilePersistence(transform: (DeviceWorkspace) -> DeviceWorkspace) {
        val session = _uiState.value.profileSession ?: return
        persistDeviceProfileState(transform(session.deviceWorkspace), SettingsSaveUrgency.DEFERRED)
    }

    /**
     * Both saves are queued before flushPending, so a single flush covers the profile and the
     * device layout; the pending reference is dropped only after that flush.
     */
    internal fun persistWorkspaceNow(visitedReference: BibleReference? = null) {
        if (visitedReference != null) {
            pendingVisitedReference = visitedReference
        }
        persistProfileFromWindows(
            urgency = SettingsSaveUrgency.IMMEDIATE,
            visitedReference = pendingVisitedReference,
        )
        persistLocalLayoutFromWindows(SettingsSaveUrgency.IMMEDIATE)
        profileSettingsWriter.flushPending()
        pendingVisitedReference = null
    }

    internal fun persistProfile(
        profile: Profile,
        urgency: SettingsSaveUrgency = SettingsSaveUrgency.DEFERRED,
    ) {
        val session = _uiState.value.profileSession ?: return
        // Skipping a profile equal to the session's avoids both a redundant write and a state-flow
        // emission.
        if (profile == session.profile) return
        // The before and after descriptions are compared only to decide whether to log; they have
        // no effect on what is saved.
        val beforeBible = describeBibleWindowModules(session.profile)
        val afterBible = describeBibleWindowModules(profile)
        if (afterBible != beforeBible) {
            logger.log("Profile save ${session.profilePath}: Bible windows $beforeBible -> $afterBible")
        }
        // Updates the resolver's active set names from the new prefs before the session in the
        // flow is replaced.
        syncBookAbbreviationResolver(profile.prefs)
        _uiState.update {
            it.copy(profileSession = session.copy(profile = profile))
        }
        // The flow is updated before the writer is called, so readers see the new profile even
        // while the write is still deferred.
        profileSettingsWriter.saveProfile(session.profilePath, profile, urgency)
    }

    /**
     * Only BIBLE windows are included. Example: windows a and b with modules M1 and M2 give
     * "[a=M1, b=M2]", and a profile with no Bible windows gives "[]".
     */
    internal fun describeBibleWindowModules(profile: Profile): String =
        profile.workspace.windows
            .filter { it.type == ProfileWorkspaceWindowType.BIBLE }
            .joinToString(prefix = "[", postfix = "]") { "${it.id}=${it.moduleAbbreviation}" }

    internal fun syncBookAbbreviationResolver(prefs: ProfilePrefs) {
        bookAbbreviationResolver?.updateActiveSetNames(prefs.bookAbbreviation.activeSetNames)
    }

    internal fun persistDeviceProfileState(
        deviceWorkspace: DeviceWorkspace,
        urgency: SettingsSaveUrgency = SettingsSaveUrgency.DEFERRED,
    ) {
        val session = _uiState.value.profileSession ?: return
        // As with the profile, an equal device workspace causes no state update and no write.
        if (deviceWorkspace == session.deviceWorkspace) return

        _uiState.update {
            it.copy(profileSession = session.copy(deviceWorkspace = deviceWorkspace))
        }
        profileSettingsWriter.saveDeviceWorkspace(session.deviceWorkspacePath, deviceWorkspace, urgency)
    }

    private fun persistProfileFromWindows(
        urgency: SettingsSaveUrgency = SettingsSaveUrgency.DEFERRED,
        visitedReference: BibleReference? = null,
        activeWindowId: String? = null,
    ) {
        val session = _uiState.value.profileSession ?: return
        // With a coordinator, each window position is converted to the module's native form before
        // being saved, while its scroll percentage is kept. Without a coordinator, the position is
        // saved as is for that module.
        var profile = session.profile.withWorkspaceWindows(
            windows = _uiState.value.windows,
            activeWindowId = activeWindowId,
            bibleBookLastPositionFor = { position, moduleAbbr ->
                versificationCoordinator?.let { coordinator ->
                    SavedBiblePosition.fromNative(
                        native = coordinator.toNativeForModule(position, moduleAbbr),
                        scrollPercentage = position.scrollPercentage,
                    )
                } ?: SavedBiblePosition.from(position, moduleAbbr)
            },
        )
        // A null module abbreviation is passed as an empty string. If there is no coordinator, or
        // the conversion returns null, the reference itself is stored as the last position.
        visitedReference?.let { visited ->
            val native = versificationCoordinator?.toNativeForModule(
                visited,
                visited.moduleAbbreviation.orEmpty(),
            )
            profile = profile.copy(
                prefs = if (native != null) {
                    profile.prefs.withBiblePositionBookLastPosition(
                        SavedBiblePosition.fromNative(native, visited.scrollPercentage),
                    )
                } else {
                    profile.prefs.withBiblePositionBookLastPosition(visited)
                },
            )
        }
        // Goes through persistProfile, so the equality check, resolver sync and logging also apply
        // to window-driven saves.
        persistProfile(profile, urgency)
    }

    private fun persistLocalLayoutFromWindows(
        urgency: SettingsSaveUrgency = SettingsSaveUrgency.DEFERRED,
    ) {
        val session = _uiState.value.profileSession ?: return
        // Arrangements, host and tab fraction come from the same flow snapshot as the windows, and
        // the session profile is passed alongside them to the layout mapper.
        val updatedDevice = session.deviceWorkspace.withWorkspaceLayout(
            windows = _uiState.value.windows,
            landscapeArrangement = _uiState.value.landscapeArrangement,
            portraitArrangement = _uiState.value.portraitArrangement,
            landscapeFreeArrangement = _uiState.value.landscapeFreeArrangement,
            portraitFreeArrangement = _uiState.value.portraitFreeArrangement,
            landscapeHost = _uiState.value.landscapeHost,
            mainMenuTabYFraction = _uiState.value.mainMenuTabYFraction,
            profile = session.profile,
        )
        // Saved through persistDeviceProfileState, which skips the write when the layout equals
        // the session's device workspace.
        persistDeviceProfileState(updatedDevice, urgency)
    }
}
