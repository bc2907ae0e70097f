/*
 * Batches profile, device workspace and device app state saves through three debounced save slots,
 * one per kind of data, all sharing the same scope, delay and durable-write callback. Each save
 * call is handed straight to its slot with the caller's urgency. Profile saves can be paused per
 * path: the writer first waits for all slots to finish, then blocks and drops profile saves for
 * that path until they are resumed.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncDataCatalog

/**
 * Debounces profile and device slice writes.
 *
 * Only the profile slot uses [syncApplyGate]; the device slots use [NoOpSyncApplyGate].
 * Profile writes for a path can be paused with [flushAndPauseProfileWrites] and resumed with [resumeProfileWrites].
 */
class DebouncedProfileSettingsWriter(
    scope: CoroutineScope,
    saveDelayMillis: Long = SETTINGS_SAVE_DELAY_MILLIS,
    saveProfile: suspend (profileFilePath: String, profile: Profile) -> Unit,
    saveDeviceWorkspace: suspend (profileFileDirectory: String, state: DeviceWorkspace) -> Unit,
    saveDeviceAppState: suspend (profileFileDirectory: String, appState: DeviceAppState) -> Unit,
    private val onDurableWrite: (() -> Unit)? = null,
    syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
) : ProfileSettingsWriter {

    /**
     * Holds paths in normalized form; while a path is here, profile saves for it are ignored
     * rather than queued.
     */
    private val pausedProfilePaths = mutableSetOf<String>()

    /**
     * Only this slot gets the real sync gate and sets the sync-apply hold; the two device slots
     * use the no-op gate.
     */
    private val profileSaveSlot =
        DebouncedSettingsSaveSlot(
            scope = scope,
            saveDelayMillis = saveDelayMillis,
            save = saveProfile,
            onDurableWrite = onDurableWrite,
            syncApplyGate = syncApplyGate,
            markSyncApplyHold = true,
        )

    private val deviceProfileStateSaveSlot =
        DebouncedSettingsSaveSlot(
            scope = scope,
            saveDelayMillis = saveDelayMillis,
            save = saveDeviceWorkspace,
            onDurableWrite = onDurableWrite,
            syncApplyGate = NoOpSyncApplyGate,
            markSyncApplyHold = false,
        )

    private val deviceAppStateSaveSlot =
        DebouncedSettingsSaveSlot(
            scope = scope,
            saveDelayMillis = saveDelayMillis,
            save = saveDeviceAppState,
            onDurableWrite = onDurableWrite,
            syncApplyGate = NoOpSyncApplyGate,
            markSyncApplyHold = false,
        )

    override fun saveProfile(
        path: String,
        profile: Profile,
        urgency: SettingsSaveUrgency,
    ) {
        // The pause check uses the normalized form, so spellings that normalize to the same path
        // are all blocked.
        val normalizedPath = SyncDataCatalog.normalizePath(path)
        if (normalizedPath in pausedProfilePaths) return
        profileSaveSlot.requestSave(path, profile, urgency)
    }

    override fun saveDeviceWorkspace(
        path: String,
        state: DeviceWorkspace,
        urgency: SettingsSaveUrgency,
    ) {
        deviceProfileStateSaveSlot.requestSave(path, state, urgency)
    }

    override fun saveDeviceAppState(
        path: String,
        state: DeviceAppState,
        urgency: SettingsSaveUrgency,
    ) {
        deviceAppStateSaveSlot.requestSave(path, state, urgency)
    }

    /**
     * Flushes the three slots one after another, in the order they are declared.
     */
    override fun flushPending() {
        profileSaveSlot.flushPending()
        deviceProfileStateSaveSlot.flushPending()
        deviceAppStateSaveSlot.flushPending()
    }

    override suspend fun awaitPending() {
        profileSaveSlot.awaitPending()
        deviceProfileStateSaveSlot.awaitPending()
        deviceAppStateSaveSlot.awaitPending()
    }

    /**
     * Waits on all three slots, not just the profile slot, before pausing. Adding the path after
     * the wait and then dropping its pending work covers profile saves requested while waiting.
     */
    override suspend fun flushAndPauseProfileWrites(path: String) {
        val normalizedPath = SyncDataCatalog.normalizePath(path)
        awaitPending()
        pausedProfilePaths.add(normalizedPath)
        profileSaveSlot.dropPendingForPath(normalizedPath)
    }

    override fun resumeProfileWrites(path: String) {
        // Removing a path that is not paused does nothing. Saves ignored during the pause are not
        // replayed, so the caller must save again after resuming.
        pausedProfilePaths.remove(SyncDataCatalog.normalizePath(path))
    }
}
