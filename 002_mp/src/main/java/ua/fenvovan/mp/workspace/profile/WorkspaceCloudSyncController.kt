/*
 * Coordinates the cloud sync panel, the chosen sync provider, device sync settings, cloud updates
 * to the active profile, and refreshes of a synced appearance style. Every method reads and writes
 * the shared workspace state flow from the store and launches its work in the store's scope. An
 * incoming profile update flushes and pauses writes for its path, and is then held in state until
 * it is applied or discarded; both outcomes clear it and resume those writes. A style refresh that
 * arrives while reading is busy is deferred through a flag and replayed once the reading surface
 * settles.
 */
package ua.fenvovan.mp.workspace.profile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency
import ua.fenvovan.mp.domain.sync.ActiveProfileCloudUpdate
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayController
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType

/**
 * Owns Cloud Sync overlay, provider preferences, active-profile cloud update flow,
 * and synced appearance style refresh policy.
 */
internal class WorkspaceCloudSyncController(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    private val activeProfileRepository: ActiveProfileRepository,
    private val now: () -> String,
    private val dispatcherProvider: DispatcherProvider,
    private val setCloudSyncDirection: (SyncDirection) -> Unit,
    private val setCloudSyncPaused: (Boolean) -> Unit,
    private val peekPendingActiveProfileCloudUpdate: suspend () -> ActiveProfileCloudUpdate?,
    private val confirmApplyActiveProfileCloudUpdate: suspend (String) -> Boolean,
    private val discardActiveProfileCloudUpdate: suspend (String) -> Unit,
) {

    /**
     * Coroutines launched here live in the store's scope, and every state change goes through the
     * flow shared with the other workspace controllers.
     */
    private val scope = store.scope
    private val _uiState = store.stateFlow

    /**
     * These are getters, so each access looks up the sub-controller on the workspace again; none
     * of them has to exist when this controller is constructed.
     */
    private val appearance: WorkspaceAppearanceStyleController
        get() = workspace.appearance

    private val overlays: WorkspaceOverlayController
        get() = workspace.overlays

    private val profiles: WorkspaceProfileController
        get() = workspace.profiles

    /**
     * Set on every provider change and cleared only when a profile session took the value, so it
     * stays non-null while no session is loaded.
     */
    internal var pendingCloudSyncProviderPreference: String? = null

    /**
     * Set when a style refresh arrives during busy reading; onBibleReadingSurfaceSettled replays
     * it and clears it.
     */
    private var pendingSyncedStyleRefresh = false

    fun onOpenCloudSync() {
        overlays.pushOverlay(WorkspaceOverlay.CloudSync)
    }

    fun onOpenCloudSyncAfterOAuth(providerId: String?, errorMessage: String?) {
        // Ids that are blank after trimming count as absent: " gdrive " becomes "gdrive", and "
        // " becomes null.
        val normalizedProvider = providerId?.trim()?.takeIf { it.isNotEmpty() }
        // Only a real provider is applied here, so a missing id keeps the stored choice;
        // onCloudSyncProviderPreferenceChanged applies null as well.
        if (normalizedProvider != null) {
            pendingCloudSyncProviderPreference = normalizedProvider
            applyCloudSyncProviderPreference(normalizedProvider)
        }
        // Both fields are overwritten, so a reopen without an error clears an earlier error
        // message.
        _uiState.update { state ->
            state.copy(
                cloudOAuthErrorMessage = errorMessage?.trim()?.takeIf { it.isNotEmpty() },
                cloudOAuthBootstrapProviderId = normalizedProvider,
            )
        }
        overlays.pushOverlay(WorkspaceOverlay.CloudSync)
    }

    fun onCloseCloudSync() {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.CloudSync)
        // Resets the OAuth fields so a later plain onOpenCloudSync does not show a stale error or
        // bootstrap provider.
        _uiState.update {
            it.copy(
                cloudOAuthErrorMessage = null,
                cloudOAuthBootstrapProviderId = null,
            )
        }
    }

    fun onCloudSyncProviderPreferenceChanged(providerId: String?) {
        val normalized = providerId?.trim()?.takeIf { it.isNotEmpty() }
        pendingCloudSyncProviderPreference = normalized
        applyCloudSyncProviderPreference(normalized)
    }

    /**
     * Writes the provider both into the session profile's sync settings and into the device
     * state's bootstrap provider, each with immediate urgency; either half is skipped when its
     * source is null.
     */
    internal fun applyCloudSyncProviderPreference(providerId: String?) {
        _uiState.value.profileSession?.let { session ->
            persistence.persistProfile(
                session.profile.copy(
                    sync = session.profile.sync.copy(provider = providerId),
                ),
                SettingsSaveUrgency.IMMEDIATE,
            )
            // The pending preference is dropped only after a session received it.
            pendingCloudSyncProviderPreference = null
        }

        // Without device state, only the profile write above happens.
        val currentDeviceAppState = _uiState.value.deviceAppState ?: return
        val nextDeviceAppState = currentDeviceAppState.copy(
            bootstrapCloudProvider = providerId,
        )
        persistence.profileSettingsWriter.saveDeviceAppState(
            path = "device/app.device.json",
            state = nextDeviceAppState,
            urgency = SettingsSaveUrgency.IMMEDIATE,
        )
        // The direction and paused flags are unchanged here, so this pushes the current values
        // through the callbacks again.
        applyCloudSyncDevicePreferences(nextDeviceAppState)
        _uiState.update { state -> state.copy(deviceAppState = nextDeviceAppState) }
    }

    /**
     * Passes a copy with only the direction changed to the appearance controller; nothing happens
     * when no device state is loaded.
     */
    fun onCloudSyncDirectionChanged(direction: SyncDirection) {
        val currentDeviceAppState = _uiState.value.deviceAppState ?: return
        appearance.onDeviceAppStateChanged(
            currentDeviceAppState.copy(cloudSyncDirection = direction),
        )
    }

    fun onCloudSyncPausedChanged(enabled: Boolean) {
        val currentDeviceAppState = _uiState.value.deviceAppState ?: return
        appearance.onDeviceAppStateChanged(
            currentDeviceAppState.copy(cloudSyncPaused = enabled),
        )
    }

    internal fun applyCloudSyncDevicePreferences(state: DeviceAppState) {
        setCloudSyncDirection(state.cloudSyncDirection)
        setCloudSyncPaused(state.cloudSyncPaused)
    }

    fun flushPendingSettingsForSync() {
        // The path check is null whenever no update is pending, so this effectively asks whether a
        // cloud update is waiting.
        if (_uiState.value.pendingActiveProfileCloudUpdate?.path != null) {
            persistence.profileSettingsWriter.flushPending()
        } else {
            persistence.persistWorkspaceNow()
        }
    }

    fun onActiveProfileCloudUpdateReady(update: ActiveProfileCloudUpdate) {
        scope.launch {
            // The flush and pause finish before the update is published, and writes to that path
            // stay paused until an apply or a discard resumes them.
            persistence.profileSettingsWriter.flushAndPauseProfileWrites(update.path)
            _uiState.update { state ->
                state.copy(pendingActiveProfileCloudUpdate = update)
            }
        }
    }

    fun onApplyActiveProfileCloudUpdate() {
        scope.launch {
            // State is read when the coroutine runs; if no update is pending by then, nothing is
            // done.
            val update = _uiState.value.pendingActiveProfileCloudUpdate ?: return@launch
            val applied = withContext(dispatcherProvider.io) {
                confirmApplyActiveProfileCloudUpdate(update.path)
            }
            // A refused confirmation leaves the update pending and its writes still paused.
            if (!applied) return@launch
            onActiveProfileAppliedFromCloud(update.path)
        }
    }

    fun onDiscardActiveProfileCloudUpdate() {
        scope.launch {
            val update = _uiState.value.pendingActiveProfileCloudUpdate ?: return@launch
            withContext(dispatcherProvider.io) {
                discardActiveProfileCloudUpdate(update.path)
            }
            // The update is cleared from state before writes to its path resume.
            _uiState.update { state -> state.copy(pendingActiveProfileCloudUpdate = null) }
            persistence.profileSettingsWriter.resumeProfileWrites(update.path)
        }
    }

    /**
     * With reading busy, only the flag is set; otherwise the style is resolved again off the main
     * dispatcher from the current device state and the active style name.
     */
    fun onSyncedActiveStyleMayHaveChanged(readingBusy: Boolean) {
        if (readingBusy) {
            pendingSyncedStyleRefresh = true
            return
        }

        pendingSyncedStyleRefresh = false
        scope.launch {
            val state = _uiState.value
            // Without an active style name there is nothing to resolve.
            val styleName = state.activeAppearanceStyleName ?: return@launch
            val resolution = withContext(dispatcherProvider.io) {
                appearance.startupAppearanceStyleResolver.resolve(
                    deviceAppState = state.deviceAppState,
                    requestedStyleName = styleName,
                )
            }
            // If both the resolved style and its name match what is already shown, state is left
            // alone.
            if (
                resolution.style == state.activeAppearanceStyle &&
                resolution.styleName == state.activeAppearanceStyleName
            ) {
                return@launch
            }
            _uiState.update { current ->
                // The active style was switched meanwhile; keep the newer choice.
                if (current.activeAppearanceStyleName != styleName) {
                    return@update current
                }
                current.copy(
                    activeAppearanceStyle = resolution.style,
                    activeAppearanceStyleName = resolution.styleName,
                )
            }
        }
    }

    fun onBibleReadingSurfaceSettled() {
        // Does nothing unless a refresh was deferred during busy reading.
        if (!pendingSyncedStyleRefresh) return
        onSyncedActiveStyleMayHaveChanged(readingBusy = false)
    }

    fun onActiveProfileAppliedFromCloud(path: String) {
        scope.launch {
            // Clears the pending update only when it belongs to this path; an update for another
            // path stays pending.
            if (_uiState.value.pendingActiveProfileCloudUpdate?.path == path) {
                _uiState.update { state -> state.copy(pendingActiveProfileCloudUpdate = null) }
            }
            // Waits for queued settings writes before the profile is reloaded, so the load follows
            // them.
            persistence.profileSettingsWriter.awaitPending()
            val activeProfile = withContext(dispatcherProvider.io) {
                activeProfileRepository.loadActiveProfile(now = now())
            }
            profiles.applyActiveProfile(activeProfile)
            // Writes for the path resume only after the reloaded profile has been applied.
            persistence.profileSettingsWriter.resumeProfileWrites(path)
        }
    }

    /**
     * Does the same as onActiveProfileCloudUpdateReady for an update that was already waiting, but
     * suspends in the caller instead of launching.
     */
    internal suspend fun restorePendingActiveProfileCloudUpdateIfNeeded() {
        val pendingUpdate = withContext(dispatcherProvider.io) {
            peekPendingActiveProfileCloudUpdate()
        } ?: return
        persistence.profileSettingsWriter.flushAndPauseProfileWrites(pendingUpdate.path)
        _uiState.update { state ->
            state.copy(pendingActiveProfileCloudUpdate = pendingUpdate)
        }
    }

    /**
     * Runs in the caller's coroutine, so a profile switch can wait until the discard, the state
     * clear and the resumed writes are done.
     */
    internal suspend fun discardPendingActiveProfileCloudUpdateForSwitch() {
        val update = _uiState.value.pendingActiveProfileCloudUpdate ?: return
        withContext(dispatcherProvider.io) {
            discardActiveProfileCloudUpdate(update.path)
        }
        _uiState.update { state -> state.copy(pendingActiveProfileCloudUpdate = null) }
        persistence.profileSettingsWriter.resumeProfileWrites(update.path)
    }
}
