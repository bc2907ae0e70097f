/*
 * Debounces settings writes: each request replaces one pending path/value pair, and one coroutine
 * either waits the configured delay or runs at once, then saves whatever is pending until nothing
 * remains. When hold marking is on, a sync-apply hold is kept on the normalized path of the
 * pending write. That hold is cleared once a save leaves nothing pending or the entry is dropped.
 * Each save first waits until the gate reports the path is not being applied.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.domain.sync.SyncDataCatalog

/**
 * Generic debounced save slot.
 *
 * Coalesces [requestSave] calls onto a single in-flight coroutine that waits
 * [saveDelayMillis] before flushing, and supports an immediate [flushPending]
 * path. Only the *latest* path + value pair requested before a save runs is
 * written.
 */
internal class DebouncedSettingsSaveSlot<T>(
    private val scope: CoroutineScope,
    private val saveDelayMillis: Long,
    private val save: suspend (String, T) -> Unit,
    private val onDurableWrite: (() -> Unit)? = null,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val markSyncApplyHold: Boolean = false,
) {
    private var pendingSave: PendingSettingsSave<T>? = null
    private var saveJob: Job? = null
    private var waitingToSave: Boolean = false
    private var syncApplyHoldHandle: SyncApplyHoldHandle? = null

    fun requestSave(path: String, value: T, urgency: SettingsSaveUrgency) {
        pendingSave = PendingSettingsSave(path, value)
        if (markSyncApplyHold) {
            val normalizedPath = SyncDataCatalog.normalizePath(path)
            val existingHold = syncApplyHoldHandle
            // The hold is replaced only when the normalized path changes, so repeated requests for
            // one path keep the same handle.
            if (existingHold?.path != normalizedPath) {
                syncApplyHoldHandle?.let(syncApplyGate::clearSyncApplyHold)
                syncApplyHoldHandle = syncApplyGate.markSyncApplyHold(
                    path = normalizedPath,
                    reasonId = "pending_settings_save",
                )
            }
        }
        when (urgency) {
            SettingsSaveUrgency.DEFERRED -> {
                // A job still in its delay is restarted, which pushes the deadline back. A job
                // already saving is left alone, because its loop picks up the new pending value.
                if (waitingToSave) {
                    saveJob?.cancel()
                    saveJob = launchSave(scope, delayFirst = true)
                } else if (saveJob?.isActive != true) {
                    saveJob = launchSave(scope, delayFirst = true)
                }
            }
            SettingsSaveUrgency.IMMEDIATE -> {
                flushPending()
            }
        }
    }

    fun flushPending() {
        val hasPendingSave = pendingSave != null
        if (!hasPendingSave) return
        // Cancelling a job in its delay makes the save run now instead of after the remaining
        // wait.
        if (waitingToSave) {
            saveJob?.cancel()
            saveJob = null
        }
        if (saveJob?.isActive != true) {
            saveJob = launchSave(scope, delayFirst = false)
        }
    }

    fun dropPendingForPath(path: String) {
        val current = pendingSave ?: return
        // The argument is compared as given against the normalized pending path, so callers pass
        // an already normalized path.
        if (SyncDataCatalog.normalizePath(current.path) != path) return
        pendingSave = null
        saveJob?.cancel()
        saveJob = null
        waitingToSave = false
        syncApplyHoldHandle?.let(syncApplyGate::clearSyncApplyHold)
        syncApplyHoldHandle = null
    }

    suspend fun awaitPending() {
        while (true) {
            flushPending()
            saveJob?.join()
            // Loops because a request made during the join, or a job cancelled before saving, can
            // leave a value pending.
            if (pendingSave == null) break
        }
    }

    private fun launchSave(scope: CoroutineScope, delayFirst: Boolean): Job = scope.launch {
        try {
            if (delayFirst) {
                // The flag marks the cancellable delay phase that requestSave and flushPending
                // check before restarting the job.
                waitingToSave = true
                delay(saveDelayMillis)
            }
            waitingToSave = false
            while (true) {
                val next = pendingSave ?: break
                // Cleared before saving so a request arriving during the save is written on the
                // next pass.
                pendingSave = null
                syncApplyGate.awaitNotApplying(next.path)
                save(next.path, next.value)
                // The hold stays if a newer value arrived during the save, since that value still
                // needs it.
                if (pendingSave == null) {
                    syncApplyHoldHandle?.let(syncApplyGate::clearSyncApplyHold)
                    syncApplyHoldHandle = null
                }
                onDurableWrite?.invoke()
            }
        } finally {
            // Also resets the flag when the job is cancelled during its delay.
            waitingToSave = false
        }
    }
}
