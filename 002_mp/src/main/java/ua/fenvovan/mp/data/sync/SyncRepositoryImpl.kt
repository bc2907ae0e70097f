/*
 * Reconciles local syncable files with a cloud store, one pass at a time under a mutex. A pass
 * snapshots an epoch counter and waits for connectivity. It then runs either the
 * two-way/download-only reconcile or the upload-only reconcile; both compare scanned files against
 * per-file records in SyncMetadataStore and upload, download, delete or paragraph-merge each path.
 * Downloaded and merged content is written to a staging file in the cache file system first and
 * promoted to the live file only when SyncApplyGate grants the path; refused entries persist as
 * pending applies that applyPendingLocked retries. An update to the existing active profile that
 * arrives while the app is in the foreground waits for the user to confirm or discard it. Abort
 * and clear calls bump the epoch, which makes the running pass's next checkPassActive throw, and
 * cloud calls are retried with backoff while failures look network-related.
 */
package ua.fenvovan.mp.data.sync

import kotlin.time.Clock
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.NetworkMonitor
import ua.fenvovan.mp.common.port.ProcessMemoryMonitor
import ua.fenvovan.mp.common.port.UnknownProcessMemoryMonitor
import ua.fenvovan.mp.domain.sync.ActiveProfileCloudUpdate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.domain.sync.SyncActivity
import ua.fenvovan.mp.domain.sync.SyncPassResult
import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.domain.sync.SyncFailureClassifier
import ua.fenvovan.mp.domain.sync.SyncFailureKind
import kotlinx.coroutines.delay
import ua.fenvovan.mp.domain.sync.SyncPathOperation
import kotlinx.atomicfu.AtomicBoolean
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncStrategy
import ua.fenvovan.mp.common.port.CloudFileMetadata
import ua.fenvovan.mp.domain.sync.resolution.WholeFileLatestWins
import ua.fenvovan.mp.domain.sync.resolution.WholeFileLatestWins.Decision
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.sync.resolution.HtmlParagraphMerger
import ua.fenvovan.mp.domain.sync.resolution.PlainTextParagraphMerger
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.yield
import ua.fenvovan.mp.common.port.ProcessMemoryLevel
import ua.fenvovan.mp.domain.profile.ProfilePaths

/**
 * cacheFileSystem holds the staging files and is the source side of moveFrom during promotion; it
 * defaults to the live file system. Every callback defaults to a no-op, and nowMillis is used only
 * to stamp lastSuccessfulSyncAtMillis. activeProfilePath is read again on each use through
 * resolvedActiveProfilePath, so a change of active profile affects the next ordering or
 * confirmation check.
 */
class SyncRepositoryImpl(
    internal val fileSystem: FileSystem,
    private val cloudStorageProvider: CloudStorageProvider,
    private val networkMonitor: NetworkMonitor,
    internal val cacheFileSystem: FileSystem = fileSystem,
    internal val metadataStore: SyncMetadataStore = SyncMetadataStore(cacheFileSystem, fileSystem),
    private val applyGate: SyncApplyGate = SyncApplyGateImpl(),
    private val processMemoryMonitor: ProcessMemoryMonitor = UnknownProcessMemoryMonitor,
    private val logger: Logger? = null,
    private val onModulesMayHaveChanged: suspend (changedRelativePaths: Set<String>) -> Unit =
        {},
    private val onUserPathsApplied: suspend (changedPaths: Set<String>) -> Unit =
        {},
    private val preparePathForApply: suspend (relativePath: String) -> Unit =
        {},
    private val activeProfilePath: () -> String = {
        "user/profiles/default.profile.json"
    },
    private val onActiveProfileCloudUpdateReady:
        suspend (ActiveProfileCloudUpdate) -> Unit =
        {},
    private val onModuleReadHoldBlockingApply: (relativePath: String) -> Unit =
        {},
    private val nowMillis: () -> Long = {
        Clock.System.now().toEpochMilliseconds()
    },
) : SyncRepository {
    // Serializes sync passes, pending applies, local delete records, history clearing and the
    // peek/confirm/discard/silent-apply calls. Methods whose names end in Locked assume the caller
    // already holds it, because a coroutines Mutex is not reentrant.
    private val mutex = Mutex()

    // Starts as LocalOnly and is written only by requestSync, the abort and clear methods, and
    // reportSyncing.
    private val statusFlow = MutableStateFlow<SyncStatus>(SyncStatus.LocalOnly)

    // Stays null until a pass finishes with its epoch unchanged, and both clear methods reset it
    // to null.
    private val lastSuccessfulSyncAtMillisFlow = MutableStateFlow<Long?>(null)

    // Produces the map of local syncable paths to size and mtime used by both reconcile variants
    // and by enqueueDirtyLocalPaths.
    private val localScanner = SyncableFileScanner(fileSystem)

    // Lists remote syncable files. Only reconcile calls it, so upload-only passes never read the
    // remote listing.
    private val remoteScanner = RemoteSyncableFileScanner(cloudStorageProvider)

    // Effective direction of the current pass, published inside every Syncing status; written only
    // under the mutex in requestSync.
    private var currentPassDirection = SyncDirection.TWO_WAY

    // Generation counter incremented by every abort or clear; a pass compares its own snapshot
    // against it to learn that it was stopped or superseded. It is atomic because abortOngoingSync
    // and clearSyncStatusToLocalOnly bump it without taking the mutex.
    private val syncPassEpoch = atomic(0)

    // Epoch snapshot of the pass that started most recently. It starts at -1 while the counter
    // starts at 0, so reportSyncing publishes nothing before the first requestSync.
    private var runningPassEpoch = -1

    // The single apply hold kept for an active-profile update awaiting user confirmation;
    // ensureActiveProfileConfirmHold keeps at most one, for one path.
    private var activeProfileConfirmHold: SyncApplyHoldHandle? = null

    // Decides, at staging time, whether an active-profile update needs confirmation, and makes
    // trySilentApplyActiveProfileCloudUpdateIfSafe return null while true.
    private val appInForeground = atomic(false)

    override fun setAppInForeground(foreground: Boolean) { appInForeground.value = foreground }

    // Read-only view, so collectors see status changes but cannot publish their own.
    override val syncStatus: Flow<SyncStatus> = statusFlow.asStateFlow()

    override val lastSuccessfulSyncAtMillis: Flow<Long?> =
        lastSuccessfulSyncAtMillisFlow.asStateFlow()

    // Runs without the mutex and leaves stored metadata untouched. The epoch bump makes a running
    // pass stop at its next check and keeps it from publishing Syncing or Synced afterwards.
    override fun clearSyncStatusToLocalOnly() {
        syncPassEpoch.incrementAndGet()
        lastSuccessfulSyncAtMillisFlow.value = null
        statusFlow.value = SyncStatus.LocalOnly
    }

    override fun abortOngoingSync() {
        // The epoch bump invalidates the running pass.
        syncPassEpoch.incrementAndGet()
        // Only a Syncing status is replaced; Synced, LocalOnly or Error stay as they are. The
        // replacement is Synced while an account is still connected, otherwise LocalOnly.
        if (statusFlow.value is SyncStatus.Syncing) {
            statusFlow.value = idleStatusAfterInterrupt()
        }
    }

    // Unlike clearSyncStatusToLocalOnly, this waits for the mutex, so no pass or apply is running
    // while the scratch data is erased.
    override suspend fun clearLocalSyncHistory() {
        mutex.withLock {
            metadataStore.clearAllScratch()
            syncPassEpoch.incrementAndGet()
            lastSuccessfulSyncAtMillisFlow.value = null
            statusFlow.value = SyncStatus.LocalOnly
        }
    }

    /** One-shot upgrade — see [SyncMetadataStore.migrateLegacyDeviceSyncIfNeeded]. */
    override suspend fun migrateLocalScratchIfNeeded() {
        metadataStore.migrateLegacyDeviceSyncIfNeeded()
    }

    // The timing constants here are in milliseconds.
    companion object {
        /**
         * Largest combined byte size of local + remote paragraph files for a three-way merge.
         */
        private const val MAX_PARAGRAPH_MERGE_BYTES = 4_194_304L

        // Network resilience: connectivity poll interval and settle time.
        private const val NETWORK_ABORT_POLL_MS = 100L

        /**
         * Extra wait after connectivity returns, before the failed call is retried.
         * delayAbortAware splits it into 100 ms slices, so an abort is noticed within one slice.
         */
        private const val NETWORK_SETTLE_MS = 1_000L

        // Escalating waits while the network recovers.
        private val NETWORK_BACKOFF_MS = longArrayOf(2_000L, 5_000L, 15_000L, 30_000L)

        // Pauses between chunks and between files.
        private const val INTER_CHUNK_DELAY_MS = 20L

        /**
         * Fixed pause after each completed file in both reconcile variants, applied through
         * awaitBetweenFiles.
         */
        private const val INTER_FILE_DELAY_MS = 50L

        // Poll interval while memory pressure persists.
        private const val MEMORY_PRESSURE_POLL_MS = 200L
}

    // Returns an empty SyncPassResult when the pass ends without success: no account, an error, a
    // disconnect, or being superseded. Only a finished pass reports observedRemoteDeltas. A
    // CancellationException, including the one checkPassActive throws after an abort, is rethrown
    // once the status is settled.
    override suspend fun requestSync(direction: SyncDirection): SyncPassResult =
        mutex.withLock {
            // The snapshot is taken after the lock is acquired, so an abort issued while this call
            // waited for the mutex does not stop this pass.
            val passEpoch = syncPassEpoch.value
            runningPassEpoch = passEpoch
            // Reads the account state once. A disconnect later in the pass surfaces as a provider
            // error and is handled in the generic catch.
            val account = cloudStorageProvider.accountState.first()
            if (account !is CloudAccountState.Connected) {
                statusFlow.value = SyncStatus.LocalOnly
                return@withLock SyncPassResult()
            }
            // Until the first two-way restore has completed, an upload-only pass is
            // upgraded to two-way.
            val priorMetadata = metadataStore.loadMetadata()
            // For example, UPLOAD_ONLY on a device whose metadata has never recorded a completed
            // two-way pass runs as TWO_WAY, which reconciles against the remote listing instead of
            // only uploading.
            val effectiveDirection =
                if (direction == SyncDirection.UPLOAD_ONLY &&
                    !priorMetadata.hasCompletedTwoWaySync()
                ) {
                    logger?.log("Upload-only upgraded to two-way until first cloud restore completes")
                    SyncDirection.TWO_WAY
                } else {
                    direction
                }
            currentPassDirection = effectiveDirection
            try {
                if (!networkMonitor.online.first()) {
                    // Record local changes made while waiting for connectivity.
                    enqueueDirtyLocalPaths()
                    // Blocks with the WaitingForNetwork activity until the monitor reports online
                    // or the pass is stopped; it has no timeout.
                    awaitOnline()
                }
                // Rechecked because an abort may have arrived during the offline wait, before
                // anything is published as Preparing.
                checkPassActive()
                reportSyncing(SyncActivity.Preparing)
                logger?.log("Sync start: $effectiveDirection")
                // Download-only shares the two-way reconcile with downloadOnly set, which skips
                // uploads and remote deletes. Upload-only has its own loop that never lists or
                // downloads remote files.
                val reconcileResult = when (effectiveDirection) {
                    SyncDirection.TWO_WAY -> reconcile(downloadOnly = false)
                    SyncDirection.UPLOAD_ONLY -> reconcileUploadOnly()
                    SyncDirection.DOWNLOAD_ONLY -> reconcile(downloadOnly = true)
                }
                checkPassActive()
                // Clear the pending ops other than the deletes that still remain.
                val pendingDeletes = metadataStore.loadPendingDeletes()
                metadataStore.savePendingOps(emptySet(), pendingDeletes)
                // Reload the metadata and record whether deletes are still pending.
                var metadata = metadataStore.loadMetadata()
                metadata = metadata.copy(
                    needsSync = pendingDeletes.isNotEmpty(),
                )
                metadataStore.saveMetadata(metadata)
                // The epoch check keeps a stopped or superseded pass from publishing Synced.
                if (syncPassEpoch.value == passEpoch) {
                    lastSuccessfulSyncAtMillisFlow.value = nowMillis()
                    statusFlow.value = SyncStatus.Synced
                }
                // A failed post-sync refresh is only logged, not reported as a sync error.
                runCatching {
                    // The callback receives only the module paths deleted locally in this pass. It
                    // can therefore get an empty set while modulesChanged is true, and always does
                    // after an upload-only pass.
                    if (reconcileResult.modulesChanged) {
                        onModulesMayHaveChanged(reconcileResult.deletedModulePaths)
                    }
                }.onFailure { e ->
                    logger?.log("Post-sync module refresh failed: ${e.message}")
                }
                // Notify about the user paths deleted by this pass.
                if (reconcileResult.deletedUserPaths.isNotEmpty()) {
                    runCatching {
                        onUserPathsApplied(reconcileResult.deletedUserPaths)
                    }.onFailure { e ->
                        logger?.log("Post-sync user delete refresh failed: ${e.message}")
                    }
                }
                // Apply pending changes while the mutex is still held.
                applyPendingLocked()
                logger?.log("Sync finished: $effectiveDirection")
                // observedRemoteDeltas is true when the reconcile changed or staged local data;
                // upload-only passes always return false.
                SyncPassResult(reconcileResult.observedRemoteDeltas)
            } catch (e: CancellationException) {
                // Don't leave the status stuck on Syncing when the pass is cancelled.
                if (statusFlow.value is SyncStatus.Syncing) {
                    statusFlow.value = idleStatusAfterInterrupt()
                }
                // Rethrown so the cancellation still reaches the caller's coroutine.
                throw e
            } catch (e: Exception) {
                // A pass already superseded by an abort or clear returns quietly and leaves the
                // status those calls set.
                if (syncPassEpoch.value != passEpoch) return@withLock SyncPassResult()
                logger?.log("Sync failed: ${e.message}")
                // A disconnect during the pass can surface as a provider error;
                // report LocalOnly instead of an error then.
                if (cloudStorageProvider.currentAccountState() !is CloudAccountState.Connected) {
                    statusFlow.value = SyncStatus.LocalOnly
                    return@withLock SyncPassResult()
                }
                // Here the account is still connected, so the exception text becomes the error
                // status, with a fixed message when the exception has none.
                statusFlow.value = SyncStatus.Error(e.message ?: "Sync failed")
                // Flag the stored metadata after a failed pass.
                val metadata = metadataStore.loadMetadata()
                metadataStore.saveMetadata(metadata.copy(needsSync = true))
                SyncPassResult()
            }
        }

    // Status for a pass that stopped early. It reads the provider's current account state
    // synchronously instead of collecting the flow.
    private fun idleStatusAfterInterrupt(): SyncStatus =
        if (cloudStorageProvider.currentAccountState() is CloudAccountState.Connected) {
            SyncStatus.Synced
        } else {
            SyncStatus.LocalOnly
        }

    // Throws when the coroutine is cancelled or the epoch moved since this pass began. An abort
    // therefore takes effect only at the points where this is called.
    private suspend fun checkPassActive() {
        currentCoroutineContext().ensureActive()
        if (syncPassEpoch.value != runningPassEpoch) {
            throw CancellationException("Sync aborted")
        }
    }

    // Polls in 100 ms windows. Each round checks the epoch and then waits up to 100 ms for the
    // online flow to emit true, so an abort is noticed within about one window even if
    // connectivity never returns.
    private suspend fun awaitOnline() {
        reportSyncing(SyncActivity.WaitingForNetwork)
        while (true) {
            checkPassActive()
            if (networkMonitor.online.first()) {
                checkPassActive()
                return
            }
            // withTimeoutOrNull yields null on timeout, so only an actual true emission ends the
            // wait here.
            if (withTimeoutOrNull(NETWORK_ABORT_POLL_MS) {
                    networkMonitor.online.first { it }
                } == true
            ) {
                checkPassActive()
                return
            }
        }
    }

    // Retries the call until it succeeds, waiting for the network whenever a failure looks network-related.
    private suspend fun <T> runCloudCall(block: suspend () -> T): T {
        // The activity shown before the first failure. It is restored after each wait, so the
        // status does not stay on WaitingForNetwork once the call is retried.
        var lastActivity = (statusFlow.value as? SyncStatus.Syncing)?.activity
        var waiting = false
        var backoffStep = 0
        // No retry limit: only success, an error that is not retried, or a stopped pass leaves
        // this loop.
        while (true) {
            checkPassActive()
            try {
                val result = block()
                if (waiting) {
                    logger?.log("Sync network restored")
                }
                return result
            } catch (error: CancellationException) {
                // Cancellation, including an abort raised by checkPassActive inside the block, is
                // never treated as a network failure.
                throw error
            } catch (error: Exception) {
                // Only failures the classifier reports as OTHER can be retried; every other kind
                // propagates immediately.
                val kind = SyncFailureClassifier.classify(error)
                if (kind != SyncFailureKind.OTHER) {
                    throw error
                }

                val monitorOnline = networkMonitor.online.first()
                // A failure counts as network-related when the monitor already reports offline or
                // the message matches isLikelyNetworkFailure; anything else propagates.
                val definitelyNetwork = !monitorOnline || isLikelyNetworkFailure(error)
                if (!definitelyNetwork) {
                    throw error
                }

                if (!waiting) {
                    logger?.log("Sync waiting for network: ${error.message}")
                    waiting = true
                }
                // Tracks the latest real activity and ignores WaitingForNetwork, so whatever was
                // set between retries is what gets restored.
                val currentActivity = (statusFlow.value as? SyncStatus.Syncing)?.activity
                if (currentActivity != null && currentActivity != SyncActivity.WaitingForNetwork) {
                    lastActivity = currentActivity
                }
                // The first wait uses 2 000 ms, then 5 000 and 15 000, and every later retry uses
                // 30 000, because the step is capped at the last index.
                val backoffMs = networkBackoffMs(backoffStep)
                awaitNetworkRecovery(
                    monitorOnline = monitorOnline,
                    backoffMs = backoffMs,
                )
                backoffStep = minOf(backoffStep + 1, NETWORK_BACKOFF_MS.lastIndex)
                lastActivity?.let { reportSyncing(it) }
            }
        }
    }

    // With the monitor offline, this waits for online plus the settle delay. With it online, the
    // backoff window itself is the wait: if an offline is seen within the window, the code waits
    // for online again and settles before retrying; otherwise it retries when the window ends.
    private suspend fun awaitNetworkRecovery(
        monitorOnline: Boolean,
        backoffMs: Long,
    ) {
        reportSyncing(SyncActivity.WaitingForNetwork)
        if (!monitorOnline) {
            awaitOnline()
            delayAbortAware(NETWORK_SETTLE_MS)
            return
        }
        // The monitor still reports online: wait for an offline→online cycle
        // within the backoff window. If no offline is seen before the timeout,
        // fall through without waiting for online again.
        val sawRecovery = withTimeoutOrNull(backoffMs) {
            // Phase 1: stay here until the monitor confirms it has gone offline.
            awaitUntilOfflineAbortAware()
            true
        }
        // Null means the window expired with the monitor still online, so the retry follows right
        // after the final pass check.
        if (sawRecovery == true) {
            awaitOnline()
            // Short settle delay after the network comes back.
            delayAbortAware(NETWORK_SETTLE_MS)
        }
        checkPassActive()
    }

    /**
     * Waits until the network monitor reports offline, checking that the pass
     * is still active before each 100 ms wait. Returns at once if the monitor
     * already reports offline.
     */
    private suspend fun awaitUntilOfflineAbortAware() {
        while (true) {
            checkPassActive()
            if (!networkMonitor.online.first()) return
            val goneOffline = withTimeoutOrNull(NETWORK_ABORT_POLL_MS) {
                networkMonitor.online.first { !it }
            }
            // first { !it } returns the emitted false, so false here means offline was seen. Null
            // means the 100 ms window passed, and the loop checks again.
            if (goneOffline == false) {
                checkPassActive()
                return
            }
        }
    }

    // Sleeps in slices of at most 100 ms, checking the pass before each slice and after the last.
    // For 1 000 ms that is ten slices and eleven checks.
    private suspend fun delayAbortAware(totalMs: Long) {
        var remaining = totalMs
        while (remaining > 0) {
            checkPassActive()
            val slice = minOf(remaining, NETWORK_ABORT_POLL_MS)
            delay(slice)
            remaining -= slice
        }
        checkPassActive()
    }

    // Clamps the step into the table, so a negative step gives the first entry and a step past the
    // end gives the last.
    private fun networkBackoffMs(step: Int): Long =
        NETWORK_BACKOFF_MS[step.coerceIn(0, NETWORK_BACKOFF_MS.lastIndex)]

    /**
     * Recognise a connectivity failure from the exception message: known
     * network-related substrings, or an HTTP 500/502/503 or 429 code written
     * in parentheses.
     */
    private fun isLikelyNetworkFailure(error: Exception): Boolean {
        // The substring checks use the lowercased message. The regexes run on the original text
        // and allow spaces inside the parentheses, so "( 503 )" matches but a bare 503 does not.
        val msg = error.message.orEmpty().lowercase()
        return msg.contains("timeout") ||
            msg.contains("timed out") ||
            msg.contains("unreachable") ||
            msg.contains("connection") ||
            msg.contains("network") ||
            msg.contains("socket") ||
            msg.contains("ssl") ||
            msg.contains("unable to resolve") ||
            msg.contains("unknown host") ||
            msg.contains("broken pipe") ||
            // HTTP 500/502/503 in parentheses.
            Regex("""\(\s*50[023]\s*\)""").containsMatchIn(error.message.orEmpty()) ||
            // HTTP 429 in parentheses.
            Regex("""\(\s*429\s*\)""").containsMatchIn(error.message.orEmpty())
    }

    // Publishes Syncing only for the pass whose epoch is current, so a stopped pass cannot
    // overwrite the status an abort set.
    private fun reportSyncing(activity: SyncActivity) {
        if (syncPassEpoch.value != runningPassEpoch) return
        statusFlow.value = SyncStatus.Syncing(currentPassDirection, activity)
    }

    // Reports an operation on [path], but only while a sync pass is still active.
    private suspend fun reportPathOp(path: String, operation: SyncPathOperation) {
        checkPassActive()
        reportSyncing(SyncActivity.PathOp(path, operation))
    }

    // ---------- Applier phase ----------

    override suspend fun tryApplyPending(): Set<String> = mutex.withLock {
        // Retries staged entries outside a pass, under the same mutex, and returns the paths moved
        // to live by this call.
        applyPendingLocked()
    }

    // Returns the first pending apply awaiting user confirmation as an active-profile
    // cloud update, or null if there is none.
    override suspend fun peekPendingActiveProfileCloudUpdate(): ActiveProfileCloudUpdate? =
        mutex.withLock {
            // Only the first entry flagged for confirmation is considered. Staging keeps one entry
            // per path, because it replaces any older entry for the same path.
            val pending = metadataStore.loadPendingApplies()
                .firstOrNull { it.awaitsUserConfirmation } ?: return@withLock null
            // A pending entry whose staging file is gone has nothing to confirm, so report
            // "nothing to ask".
            if (!cacheFileSystem.exists(metadataStore.stagingPath(pending.path))) {
                return@withLock null
            }
            // Marks the apply hold for this path under the profile reason id, replacing any hold
            // kept for another path; the hold stays until confirm or discard.
            ensureActiveProfileConfirmHold(pending.path)
            ActiveProfileCloudUpdate(pending.path, pending.remoteModifiedAtMillis)
        }

    // User confirmed applying [path]. Returns whether it was applied.
    override suspend fun confirmApplyActiveProfileCloudUpdate(path: String): Boolean =
        mutex.withLock { confirmApplyActiveProfileCloudUpdateLocked(path) }

    // User declined applying [path].
    override suspend fun discardActiveProfileCloudUpdate(path: String) {
        mutex.withLock { discardActiveProfileCloudUpdateLocked(path) }
    }

    // Returns null in the foreground or when nothing awaits confirmation. In the background it
    // follows the same path as a user confirmation and returns the applied update, or null when
    // the gate or a missing staging file stopped it.
    override suspend fun trySilentApplyActiveProfileCloudUpdateIfSafe(): ActiveProfileCloudUpdate? =
        mutex.withLock {
            if (appInForeground.value) return@withLock null

            val e = metadataStore.loadPendingApplies().firstOrNull { it.awaitsUserConfirmation }
                ?: return@withLock null
            val pending = ActiveProfileCloudUpdate(e.path, e.remoteModifiedAtMillis)
            if (!confirmApplyActiveProfileCloudUpdateLocked(e.path)) return@withLock null
            pending
        }

    // Applies a staged cloud update that is waiting for user confirmation.
    // Returns true only when the update was promoted to the live file.
    private suspend fun confirmApplyActiveProfileCloudUpdateLocked(path: String): Boolean {
        // Trimming makes " /user/profiles/a.json" and "user/profiles/a.json" name the same entry.
        val normalized = path.trim().trimStart('/')
        val entry = metadataStore.loadPendingApplies()
            .firstOrNull { it.path == normalized && it.awaitsUserConfirmation }
            ?: return false
        val staging = metadataStore.stagingPath(normalized)
        if (!cacheFileSystem.exists(staging)) {
            // Staged copy is gone: drop the pending entry for this path.
            clearActiveProfileConfirmHold()
            val remaining = metadataStore.loadPendingApplies().filterNot { it.path == normalized }
            metadataStore.savePendingApplies(remaining)
            return false
        }
        clearActiveProfileConfirmHold()
        // The confirmation hold is released and preparePathForApply runs before the gate is asked.
        // If the gate still refuses, the hold is restored and the entry stays pending.
        preparePathForApply(normalized)
        if (!applyGate.tryBeginApplying(normalized)) {
            ensureActiveProfileConfirmHold(normalized)
            return false
        }
        try {
            // Promotes the staged bytes without any upload; for paragraph-merge files
            // promoteStagingToLive also saves the live content as the new base.
            promoteStagingToLive(normalized, entry.sizeBytes, entry.remoteModifiedAtMillis, false, null)
            val remaining = metadataStore.loadPendingApplies().filterNot { it.path == normalized }
            metadataStore.savePendingApplies(remaining)
            val metadata = metadataStore.loadMetadata()
            val updatedFiles = metadata.files.toMutableMap()
            // Both checkpoints take the remote mtime, the same value promotion set on the live
            // file, so a following pass finds the local mtime matching its record.
            updatedFiles[normalized] = recordAfterSync(
                normalized,
                entry.remoteModifiedAtMillis,
                entry.remoteModifiedAtMillis,
                entry.sizeBytes,
                null,
            )
            metadataStore.saveMetadata(metadata.copy(files = updatedFiles))
            notifyPathsApplied(setOf(normalized))
            logger?.log("Sync applied active profile cloud update: $normalized @${entry.remoteModifiedAtMillis}")
            return true
        } finally {
            // Always ends the gate's apply for this path, even when promotion or a metadata write
            // throws.
            applyGate.endApplying(normalized)
        }
    }

    // Discards a pending cloud update for the active profile: removes the pending entry,
    // clears its staging, and records the current local file state in the metadata.
    private suspend fun discardActiveProfileCloudUpdateLocked(path: String) {
        // The confirming entry is looked up before removal so its remote timestamp can be
        // recorded. Without one, only the staging and the entries for the path are cleared.
        val normalized = path.trim().trimStart('/')
        // remember the entry awaiting confirmation before clearing
        val pending = metadataStore.loadPendingApplies().find { it.path == normalized && it.awaitsUserConfirmation }
        metadataStore.clearStaging(normalized)
        val applies = metadataStore.loadPendingApplies().filterNot { it.path == normalized }
        metadataStore.savePendingApplies(applies)
        clearActiveProfileConfirmHold()
        // record the remote version in metadata
        if (pending == null) return
        val metadata = metadataStore.loadMetadata()
        val existing = metadata.files[normalized]
        val localNow = fileSystem.lastModifiedMillis(normalized)
        val size = fileSystem.sizeBytes(normalized)
        val files = metadata.files.toMutableMap()
        // Records the remote time as both the remote checkpoint and
        // discardedRemoteModifiedAtMillis, so reconcile skips remote versions that are not newer.
        // For example, discarding @1000 keeps the local file while the cloud still reports 1000,
        // but a remote edit stamped 1500 is downloaded again. Local mtime and size fall back to
        // the old record when the file is missing.
        files[normalized] = SyncFileRecordDto(
            localNow ?: existing?.localModifiedAtMillis,
            pending.remoteModifiedAtMillis,
            size ?: existing?.sizeBytes,
            pending.remoteModifiedAtMillis,
        )
        metadataStore.saveMetadata(metadata.copy(files = files))
        logger?.log("Sync discarded active profile cloud update: $normalized @${pending.remoteModifiedAtMillis}")
    }

    // Moves the path from the pending uploads to the pending deletes and marks the metadata dirty.
    override suspend fun recordLocalDelete(path: String) = mutex.withLock {
        // Paths with the NEVER strategy are ignored. An upload queued for the same path is
        // replaced by the delete, and the path's merge base and transfer session are dropped.
        val normalized = path.trim().trimStart('/')
        if (SyncDataCatalog.strategyFor(normalized) == SyncStrategy.NEVER) return@withLock
        val pending = metadataStore.loadPendingPaths().toMutableSet()
        val deletes = metadataStore.loadPendingDeletes().toMutableSet()
        pending.remove(normalized)
        deletes.add(normalized)
        metadataStore.savePendingOps(pending, deletes)
        val metadata = metadataStore.loadMetadata()
        metadataStore.saveMetadata(metadata.copy(needsSync = true))
        metadataStore.deleteBaseContent(normalized)
        metadataStore.clearTransferSession(normalized)
    }

    /**
     * Queues changed local files for upload and files missing locally for deletion,
     * then stores the queues and the resulting dirty flag.
     */
    private suspend fun enqueueDirtyLocalPaths() {
        // A changed local file leaves the delete queue and joins the upload queue. A recorded path
        // missing from the scan does the reverse, unless its strategy is NEVER.
        val localFiles = localScanner.listLocalSyncableFiles()
        val previousMetadata = metadataStore.loadMetadata()
        val queue = metadataStore.loadPendingPaths().toMutableSet()
        val deletes = metadataStore.loadPendingDeletes().toMutableSet()
        localFiles.forEach { (path, fileInfo) ->
            val previous = previousMetadata.files[path]
            if (isLocalDirty(fileInfo, previous)) {
                queue += path
                deletes -= path
            }
        }
        previousMetadata.files.keys.forEach { path ->
            if (path !in localFiles && SyncDataCatalog.strategyFor(path) != SyncStrategy.NEVER) {
                deletes += path
                queue -= path
            }
        }
        metadataStore.savePendingOps(queue, deletes)
        // needsSync is set from the queues just computed, so it can turn the previous flag on or
        // off.
        metadataStore.saveMetadata(
            previousMetadata.copy(needsSync = queue.isNotEmpty() || deletes.isNotEmpty()),
        )
    }

    // A file is dirty when it has no record, the recorded size is unknown or different, no local
    // mtime was recorded, or the mtime fails WholeFileLatestWins.timestampsMatch. For example,
    // recorded 2 048 bytes and local 2 048 bytes with matching times is clean, while 2 049 bytes
    // is dirty whatever the time.
    private fun isLocalDirty(local: LocalFileInfo, previous: SyncFileRecordDto?): Boolean {
        if (previous == null) return true
        if (previous.sizeBytes == null || previous.sizeBytes != local.sizeBytes) return true
        val recordedMtime = previous.localModifiedAtMillis ?: return true
        return !WholeFileLatestWins.timestampsMatch(local.modifiedAtMillis, recordedMtime)
    }

    private fun sizesMatchAlreadySynced(
        local: LocalFileInfo,
        remote: CloudFileMetadata?,
        previous: SyncFileRecordDto?,
    ): Boolean {
        // Compares against the remote size when known, otherwise the recorded size, and returns
        // false when neither exists. Timestamps are not considered.
        val referenceSize = remote?.sizeBytes ?: previous?.sizeBytes ?: return false
        return referenceSize == local.sizeBytes
    }

    /** True when both sides still match the sizes and timestamps recorded at the last sync. */
    private fun paragraphMergeUnchangedVsPrevious(
        local: LocalFileInfo,
        remote: CloudFileMetadata,
        previous: SyncFileRecordDto?,
    ): Boolean {
        // Every recorded value is required; a record missing any of them returns false, so the
        // merge logic runs.
        val basePrev = previous ?: return false
        val prevLocalSize = basePrev.sizeBytes ?: return false
        val prevLocalMtime = basePrev.localModifiedAtMillis ?: return false
        val prevRemoteCheckpoint = basePrev.remoteModifiedAtMillis ?: return false
        if (prevLocalSize != local.sizeBytes || remote.sizeBytes != local.sizeBytes) return false
        return WholeFileLatestWins.timestampsMatch(local.modifiedAtMillis, prevLocalMtime) &&
            WholeFileLatestWins.timestampsMatch(remote.modifiedAtMillis, prevRemoteCheckpoint)
    }

    // Only a log label. A path queued explicitly but unchanged still gets "local mtime changed"
    // when its sizes agree.
    private fun uploadOnlyDirtyReason(local: LocalFileInfo, previous: SyncFileRecordDto?): String =
        when {
            previous == null -> "not yet synced"
            previous.sizeBytes == local.sizeBytes -> "local mtime changed"
            else -> "local size changed"
        }

    // Builds one line such as "Sync upload: a.txt (reason) local=120B@5000 remote=?B@4000". A side
    // is printed only when at least one of its values is known, and unknown values print as ?.
    private fun logSyncTransfer(
        operation: String,
        relativePath: String,
        reason: String?,
        localSizeBytes: Long? = null,
        localModifiedAtMillis: Long? = null,
        remoteSizeBytes: Long? = null,
        remoteModifiedAtMillis: Long? = null,
    ) {
        logger?.log(
            buildString {
                append("Sync ")
                append(operation)
                append(": ")
                append(relativePath)
                append(" (")
                append(reason)
                append(')')
                if (localSizeBytes != null || localModifiedAtMillis != null) {
                    append(" local=")
                    append(formatSyncSide(localSizeBytes, localModifiedAtMillis))
                }
                if (remoteSizeBytes != null || remoteModifiedAtMillis != null) {
                    append(" remote=")
                    append(formatSyncSide(remoteSizeBytes, remoteModifiedAtMillis))
                }
            },
        )
    }

    private fun formatSyncSide(sizeBytes: Long?, modifiedAtMillis: Long?): String =
        "${sizeBytes?.toString() ?: "?"}B@${modifiedAtMillis?.toString() ?: "?"}"

    // Refreshes the queues from a local scan, processes queued deletes, then uploads queued or
    // dirty local files without listing or downloading remote content. Records are saved with the
    // fixed cloud root name and the previous two-way flag.
    private suspend fun reconcileUploadOnly(): ReconcileResult {
        checkPassActive()
        enqueueDirtyLocalPaths()

        val localFiles = localScanner.listLocalSyncableFiles()
        val pending = metadataStore.loadPendingPaths()
        val pendingDeletes = metadataStore.loadPendingDeletes().toMutableSet()
        val metadata = metadataStore.loadMetadata()
        val allowRemoteDelete = metadata.hasCompletedTwoWaySync()
        val updated = metadata.files.toMutableMap()
        var modulesDirectoryCatalogUpdated = false

        // Iterates over a sorted copy, so the set can be edited inside the loop and deletes run in
        // a stable order.
        for (path in pendingDeletes.toList().sorted()) {
            checkPassActive()
            if (SyncDataCatalog.strategyFor(path) == SyncStrategy.NEVER) {
                pendingDeletes.remove(path)
                continue
            }
            if (localFiles.containsKey(path)) {
                pendingDeletes.remove(path)
                continue
            }
            // Remote deletes wait until the first two-way sync has completed.
            if (!allowRemoteDelete) {
                logger?.log("Upload-only sync deferring remote delete until first two-way: $path")
                continue
            }
            // deleteFile is called without checking whether the remote file exists, since this
            // variant never loads the remote listing.
            reportPathOp(path, SyncPathOperation.DELETE_REMOTE)
            try {
                runCloudCall { cloudStorageProvider.deleteFile(path) }
            } catch (error: Exception) {
                // Any failure, cancellation included, first persists the queues and the records
                // updated so far, with needsSync set, and then is rethrown.
                logger?.log("Upload-only sync delete remote failed: ${path} (${error.message})")
                metadataStore.savePendingOps(pending, pendingDeletes)
                metadataStore.saveMetadata(
                    SyncMetadataDto(
                        needsSync = true,
                        cloudRootName = "FenvoVan MP",
                        twoWayCompleted = metadata.hasCompletedTwoWaySync(),
                        files = updated
                    )
                )
                throw error
            }
            updated.remove(path)
            metadataStore.deleteBaseContent(path)
            metadataStore.clearTransferSession(path)
            pendingDeletes.remove(path)
            if (path.startsWith("modules/")) {
                modulesDirectoryCatalogUpdated = true
            }
            logger?.log("Upload-only sync delete remote: $path")
        }

        // Union of queued and scanned paths. A queued path missing locally is skipped below,
        // because there is nothing to upload.
        val paths = (pending + localFiles.keys).toSet()

        paths.sorted().forEach { relativePath ->
            checkPassActive()
            if (relativePath in pendingDeletes) {
                return@forEach
            }
            val strategy = SyncDataCatalog.strategyFor(relativePath)
            if (strategy == SyncStrategy.NEVER) {
                return@forEach
            }

            val local = localFiles[relativePath] ?: return@forEach
            val previous = updated[relativePath]
            // A queued path uploads even when its size and mtime match the record.
            val shouldUpload = relativePath in pending || isLocalDirty(local, previous)
            if (!shouldUpload) {
                return@forEach
            }

            upload(
                relativePath, local.modifiedAtMillis,
                uploadOnlyDirtyReason(local, previous), previous?.sizeBytes, previous?.remoteModifiedAtMillis
            )
            // The local mtime also becomes the remote checkpoint, because upload passes that mtime
            // to writeFileStreaming.
            updated[relativePath] = recordAfterSync(
                path = relativePath,
                localModifiedAtMillis = local.modifiedAtMillis,
                remoteModifiedAtMillis = local.modifiedAtMillis,
                sizeBytes = local.sizeBytes
            )
            awaitBetweenFiles()
        }

        metadataStore.savePendingOps(emptySet(), pendingDeletes)
        metadataStore.saveMetadata(
            SyncMetadataDto(
                needsSync = pendingDeletes.isNotEmpty(),
                cloudRootName = "FenvoVan MP",
                twoWayCompleted = metadata.hasCompletedTwoWaySync(),
                files = updated
            )
        )
        // This variant reports no deleted paths and no remote deltas; deletions under modules/
        // only set the first flag.
        return ReconcileResult(modulesDirectoryCatalogUpdated, false)
    }

    // How staged inbound content ended up: moved to the live file, parked for user confirmation,
    // or left staged because the apply gate refused the path.
    private enum class InboundApplyOutcome {
        PROMOTED_LIVE,
        AWAITING_USER_CONFIRMATION,
        STAGED_HELD,
    }

    // Lists both sides, handles queued deletes, then walks every path from either listing or the
    // upload queue in SyncPathApplyOrder and decides per strategy. Decisions read the metadata
    // loaded at the start, while results go into a copy that is saved at the end. Any pass that is
    // not download-only marks two-way sync as completed.
    private suspend fun reconcile(
        downloadOnly: Boolean,
    ): ReconcileResult {
        checkPassActive()
        val localFiles = localScanner.listLocalSyncableFiles()
        checkPassActive()
        // The remote listing goes through runCloudCall, so a network failure here waits and
        // retries instead of failing the pass.
        val remoteFiles = runCloudCall { remoteScanner.listRemoteSyncableFiles() }
        checkPassActive()
        val pending = metadataStore.loadPendingPaths()
        val pendingDeletes = metadataStore.loadPendingDeletes().toMutableSet()
        val metadata = metadataStore.loadMetadata()
        val allowRemoteDeletes = metadata.hasCompletedTwoWaySync()
        val updated = metadata.files.toMutableMap()
        var modulesSynced = false
        var localDataChanged = false
        val localDeletedUserFiles = mutableSetOf<String>()
        val localDeletedModuleFiles = mutableSetOf<String>()
        // After a cloud root change, locals missing remotely are uploaded instead of being treated
        // as remote deletions.
        val rehomeMissingFromRemote = shouldRehomeAfterCloudRootChange(metadata)
        if (rehomeMissingFromRemote) {
            logger?.log(
                "Sync cloud root changed (was ${metadata.cloudRootName ?: "unknown"} → FenvoVan MP); " +
                    "re-uploading locals missing remotely",
            )
        }

        for (path in pendingDeletes.sorted()) {
            checkPassActive()
            if (SyncDataCatalog.strategyFor(path) == SyncStrategy.NEVER) {
                pendingDeletes.remove(path)
                continue
            }
            if (localFiles.containsKey(path)) {
                pendingDeletes.remove(path)
                continue
            }
            if (downloadOnly) {
                logger?.log("Download-only sync keeping local delete for later two-way: $path")
                continue
            }
            // Before the first completed two-way sync, the delete is dropped rather than kept. The
            // remote copy is untouched, so the path loop below downloads it back as a restore.
            if (!allowRemoteDeletes) {
                logger?.log("Sync deferring remote delete until after first two-way: $path")
                pendingDeletes.remove(path)
                continue
            }
            // A path already gone remotely only has its record, base content and transfer session
            // cleared.
            if (remoteFiles.containsKey(path)) {
                reportPathOp(path, SyncPathOperation.DELETE_REMOTE)
                runCloudCall { cloudStorageProvider.deleteFile(path) }
                logger?.log("Sync delete remote: $path")
            }
            updated.remove(path)
            metadataStore.deleteBaseContent(path)
            metadataStore.clearTransferSession(path)
            pendingDeletes.remove(path)
            if (path.startsWith("modules/")) {
                modulesSynced = true
            }
        }

        // The union of both listings and the upload queue, deduplicated by set addition and
        // ordered by SyncPathApplyOrder using the resolved active profile path.
        val allPaths = SyncPathApplyOrder.sorted(
            localFiles.keys + remoteFiles.keys + pending,
            activeProfilePath = resolvedActiveProfilePath(),
        )

        for (path in allPaths) {
            checkPassActive()
            val strategy = SyncDataCatalog.strategyFor(path)
            if (strategy == SyncStrategy.NEVER) continue
            if (pendingDeletes.contains(path)) continue

            val local = localFiles[path]
            val remote = remoteFiles[path]
            // previous comes from the metadata loaded at the start, not from the map being
            // updated, so removals earlier in this pass do not affect it.
            val previous = metadata.files[path]

            if (local != null && remote == null) {
                // For a local-only file, the remote copy counts as deleted only when the local
                // file is exactly what was last synced and the cloud root did not change. For
                // example, recorded 300 bytes @5000 and local 300 bytes @5000 deletes locally,
                // while local 310 bytes uploads instead.
                val canApplyRemoteDelete =
                    !rehomeMissingFromRemote &&
                        previous != null &&
                        sizesMatchAlreadySynced(local, null, previous) &&
                        previous.localModifiedAtMillis != null &&
                        WholeFileLatestWins.timestampsMatch(
                            local.modifiedAtMillis,
                            previous.localModifiedAtMillis,
                        )
                if (downloadOnly && !canApplyRemoteDelete) {
                    logger?.log("Download-only sync skipping upload: $path")
                    continue
                }
                if (canApplyRemoteDelete) {
                    reportPathOp(path, SyncPathOperation.DELETE_LOCAL)
                    fileSystem.delete(path)
                    updated.remove(path)
                    metadataStore.deleteBaseContent(path)
                    metadataStore.clearTransferSession(path)
                    logger?.log("Sync delete local (remote gone): $path")
                    localDataChanged = true
                    // Locally deleted paths are collected by module or user scope for the
                    // post-pass callbacks.
                    if (path.startsWith("modules/")) {
                        modulesSynced = true
                        localDeletedModuleFiles.add(path)
                    } else {
                        localDeletedUserFiles.add(path)
                    }
                } else {
                    val localReason = when {
                        rehomeMissingFromRemote -> "local-only after cloud root change"
                        else -> "local-only (missing on cloud)"
                    }
                    upload(path, local.modifiedAtMillis, localReason)
                    val pushed = local.modifiedAtMillis
                    updated[path] = recordAfterSync(path, pushed, pushed, local.sizeBytes)
                    awaitBetweenFiles()
                }
                continue
            }

            if (local == null && remote != null) {
                // A remote-only file with a record was deleted locally after a sync. Without a
                // record, or before the first two-way sync, the remote file is downloaded instead.
                val canApplyDelete = previous != null
                // Download-only turns such a local deletion into a queued delete for a later
                // two-way pass instead of deleting remotely now.
                if (downloadOnly && canApplyDelete && allowRemoteDeletes) {
                    logger?.log("Download-only sync keeping local delete for later two-way: $path")
                    pendingDeletes.add(path)
                    continue
                }
                if (canApplyDelete && allowRemoteDeletes) {
                    reportPathOp(path, SyncPathOperation.DELETE_REMOTE)
                    runCloudCall { cloudStorageProvider.deleteFile(path) }
                    updated.remove(path)
                    metadataStore.deleteBaseContent(path)
                    metadataStore.clearTransferSession(path)
                    logger?.log("Sync delete remote (local gone): $path")
                    if (path.startsWith("modules/")) {
                        modulesSynced = true
                    }
                } else {
                    val reason = if (previous != null) {
                        "restore remote (local missing)"
                    } else {
                        "remote-only (missing locally)"
                    }
                    val applyOutcome = download(path, remote.modifiedAtMillis, remote.sizeBytes, reason)
                    val pulled = remote.modifiedAtMillis
                    // Only a promotion records the path as synced.
                    if (applyOutcome == InboundApplyOutcome.PROMOTED_LIVE) {
                        updated[path] = recordAfterSync(path, pulled, pulled, remote.sizeBytes)
                    } else {
                        // Still staged, so nothing exists locally yet; no record marks it as synced.
                        updated.remove(path)
                    }
                    localDataChanged = true
                    awaitBetweenFiles()
                }
                continue
            }

            // Reached only by a queued path that exists on neither side; it is skipped.
            if (local == null || remote == null) continue

            when (strategy) {
                SyncStrategy.WHOLE_FILE_LATEST_WINS -> {
                    // WholeFileLatestWins compares the mtimes within its own tolerance and says
                    // which side is newer or that they are equivalent.
                    when (WholeFileLatestWins.decide(local.modifiedAtMillis, remote.modifiedAtMillis)) {
                        Decision.PREFER_LOCAL -> {
                            // Local is newer but the sizes agree. A file outside modules/ uploads
                            // only when it also differs from its record; otherwise the local mtime
                            // is just recorded against the remote checkpoint. Module files never
                            // upload in this case.
                            if (sizesMatchAlreadySynced(local, remote, previous)) {
                                if (!path.startsWith("modules/") && previous != null && isLocalDirty(local, previous)) {
                                    if (downloadOnly) {
                                        logger?.log("Download-only sync skipping upload: $path")
                                        continue
                                    }
                                    upload(path, local.modifiedAtMillis, "local newer (mtime)", remote.sizeBytes, remote.modifiedAtMillis)
                                    updated[path] = recordAfterSync(path, local.modifiedAtMillis, local.modifiedAtMillis, local.sizeBytes)
                                    awaitBetweenFiles()
                                } else {
                                    updated[path] = recordAfterSync(path, local.modifiedAtMillis, remote.modifiedAtMillis, local.sizeBytes)
                                }
                            } else {
                                if (downloadOnly) {
                                    logger?.log("Download-only sync skipping upload: $path")
                                    continue
                                }
                                upload(path, local.modifiedAtMillis, "local newer (mtime)", remote.sizeBytes, remote.modifiedAtMillis)
                                updated[path] = recordAfterSync(path, local.modifiedAtMillis, local.modifiedAtMillis, local.sizeBytes)
                                awaitBetweenFiles()
                            }
                        }
                        Decision.PREFER_REMOTE -> {
                            // A remote version the user already discarded, or an older one, keeps
                            // the local file and carries the discard marker forward.
                            val discardedWinner = previous?.discardedRemoteModifiedAtMillis
                            if (discardedWinner != null && remote.modifiedAtMillis <= discardedWinner) {
                                updated[path] = SyncFileRecordDto(
                                    localModifiedAtMillis = local.modifiedAtMillis,
                                    remoteModifiedAtMillis = remote.modifiedAtMillis,
                                    sizeBytes = local.sizeBytes,
                                    discardedRemoteModifiedAtMillis = discardedWinner,
                                )
                                continue
                            }
                            // The same remote version already staged for confirmation is not
                            // downloaded again; the local state is recorded with the remote
                            // timestamp.
                            if (isAwaitingUserConfirmation(path, remote.modifiedAtMillis)) {
                                updated[path] = recordAfterSync(
                                    path,
                                    local.modifiedAtMillis,
                                    remote.modifiedAtMillis,
                                    local.sizeBytes,
                                )
                                localDataChanged = true
                                continue
                            }
                            val applyOutcome = download(
                                path,
                                remote.modifiedAtMillis,
                                remote.sizeBytes,
                                "remote newer (mtime)",
                                local.sizeBytes,
                                local.modifiedAtMillis,
                            )
                            // STAGED_HELD is recorded with the remote values while the live file
                            // still holds the old content. The staged copy stays in the
                            // pending-apply list for applyPendingLocked.
                            val merged = when (applyOutcome) {
                                InboundApplyOutcome.PROMOTED_LIVE ->
                                    recordAfterSync(path, remote.modifiedAtMillis, remote.modifiedAtMillis, remote.sizeBytes)
                                InboundApplyOutcome.AWAITING_USER_CONFIRMATION ->
                                    recordAfterSync(path, local.modifiedAtMillis, remote.modifiedAtMillis, local.sizeBytes)
                                InboundApplyOutcome.STAGED_HELD ->
                                    recordAfterSync(path, remote.modifiedAtMillis, remote.modifiedAtMillis, remote.sizeBytes)
                            }
                            updated[path] = merged
                            localDataChanged = true
                            awaitBetweenFiles()
                        }
                        Decision.TIMESTAMPS_EQUIVALENT -> {
                            // Equivalent mtimes with matching sizes count as in sync. A size
                            // mismatch uploads the local copy, so local wins ties.
                            if (sizesMatchAlreadySynced(local, remote, previous)) {
                                updated[path] = recordAfterSync(path, local.modifiedAtMillis, remote.modifiedAtMillis, local.sizeBytes)
                            } else if (downloadOnly) {
                                logger?.log("Download-only sync skipping upload: $path")
                                continue
                            } else {
                                upload(path, local.modifiedAtMillis, "equivalent mtime, size differs", remote.sizeBytes, remote.modifiedAtMillis)
                                updated[path] = recordAfterSync(path, local.modifiedAtMillis, local.modifiedAtMillis, local.sizeBytes)
                                awaitBetweenFiles()
                            }
                        }
                    }
                }
                SyncStrategy.PARAGRAPH_MERGE -> {
                    val decision = WholeFileLatestWins.decide(local.modifiedAtMillis, remote.modifiedAtMillis)
                    // sizesMatch prefers the remote size, so equal sizes with equivalent
                    // timestamps skip the merge without reading any content.
                    val sizesMatch = sizesMatchAlreadySynced(local, remote, previous)

                    suspend fun recordWithSameSize(modifiedAt: Long) = recordAfterSync(
                        path,
                        modifiedAt,
                        remote.modifiedAtMillis,
                        local.sizeBytes,
                    )

                    // Both sides unchanged since the last record means there is nothing to merge.
                    val remoteUnchangedVsPrevious =
                        paragraphMergeUnchangedVsPrevious(local, remote, previous)

                    if (remoteUnchangedVsPrevious ||
                        (decision == Decision.TIMESTAMPS_EQUIVALENT && sizesMatch)
                    ) {
                        updated[path] = recordWithSameSize(local.modifiedAtMillis)
                        continue
                    }

                    if (downloadOnly) {
                        // In download-only mode, the remote copy replaces the local file only when
                        // the local file still matches its record; local edits stay unmerged for a
                        // later two-way pass.
                        if (previous != null && !isLocalDirty(local, previous)) {
                            val applyOutcome = download(
                                path,
                                remote.modifiedAtMillis,
                                remote.sizeBytes,
                                "remote changed (download only)",
                                local.sizeBytes,
                                local.modifiedAtMillis,
                            )
                            // When the update awaits confirmation, the local mtime and size are
                            // recorded, because the live file was not replaced.
                            val persistRemoteTimestamp =
                                applyOutcome != InboundApplyOutcome.AWAITING_USER_CONFIRMATION
                            updated[path] = recordAfterSync(
                                path,
                                if (persistRemoteTimestamp) {
                                    remote.modifiedAtMillis
                                } else {
                                    local.modifiedAtMillis
                                },
                                remote.modifiedAtMillis,
                                if (persistRemoteTimestamp) remote.sizeBytes else local.sizeBytes,
                            )
                            localDataChanged = true
                            awaitBetweenFiles()
                        } else {
                            logger?.log("Download-only sync keeping local edits unmerged: $path")
                        }
                        continue
                    }
                    // Combined sizes above 4 MiB are not paragraph-merged; the newer side wins whole.
                    if (local.sizeBytes + remote.sizeBytes > 4194304L) {
                        // For example, 3 MiB local plus 1.5 MiB remote exceeds the limit.
                        // PREFER_REMOTE then downloads, while PREFER_LOCAL or equivalent
                        // timestamps upload the local copy.
                        if (decision == Decision.PREFER_REMOTE) {
                            val applyOutcome = download(
                                path,
                                remote.modifiedAtMillis,
                                remote.sizeBytes,
                                "remote newer (too large to paragraph-merge)",
                                local.sizeBytes,
                                local.modifiedAtMillis,
                            )
                            val persisted = applyOutcome != InboundApplyOutcome.AWAITING_USER_CONFIRMATION
                            updated[path] = recordAfterSync(
                                path,
                                if (persisted) remote.modifiedAtMillis else local.modifiedAtMillis,
                                remote.modifiedAtMillis,
                                if (persisted) remote.sizeBytes else local.sizeBytes,
                            )
                            localDataChanged = true
                            awaitBetweenFiles()
                        } else {
                            upload(
                                path,
                                local.modifiedAtMillis,
                                "local newer (too large to paragraph-merge)",
                                remote.sizeBytes,
                                remote.modifiedAtMillis,
                            )
                            updated[path] = recordAfterSync(
                                path,
                                local.modifiedAtMillis,
                                local.modifiedAtMillis,
                                local.sizeBytes,
                            )
                            awaitBetweenFiles()
                        }
                        continue
                    }
                    // The local bytes are read before merging so that the resulting content can be
                    // compared with them afterwards.
                    val localBytes = fileSystem.read(path)
                    val mergeReason = when (decision) {
                        Decision.PREFER_LOCAL -> "paragraph merge (local newer)"
                        Decision.PREFER_REMOTE -> "paragraph merge (remote newer)"
                        Decision.TIMESTAMPS_EQUIVALENT ->
                            "paragraph merge (size or content diverge)"
                    }
                    val stagedForPromote = mergeParagraphFile(
                        path,
                        local.modifiedAtMillis,
                        remote.modifiedAtMillis,
                        local.sizeBytes,
                        remote.sizeBytes,
                        mergeReason,
                    )
                    // false means the merge reproduced both the local and the remote content
                    // exactly, so only the record is refreshed.
                    if (!stagedForPromote) {
                        updated[path] = recordAfterSync(path, local.modifiedAtMillis, remote.modifiedAtMillis, local.sizeBytes)
                        awaitBetweenFiles()
                        continue
                    }
                    val stagedPath = metadataStore.stagingPath(path)
                    // A held merge leaves its result in staging. A promoted merge has already
                    // cleared staging, so the live file holds the result.
                    val stagedContent = if (cacheFileSystem.exists(stagedPath)) {
                        cacheFileSystem.read(stagedPath)
                    } else {
                        // No staged copy: use the live file as the merge result.
                        fileSystem.read(path)
                    }
                    if (!stagedContent.contentEquals(localBytes)) {
                        localDataChanged = true
                    }
                    // Both checkpoints take the newer mtime, the same value the merge stamped on
                    // the staged content; the size comes from the merged bytes.
                    val effectiveMs = maxOf(local.modifiedAtMillis, remote.modifiedAtMillis)
                    updated[path] = recordAfterSync(path, effectiveMs, effectiveMs, stagedContent.size.toLong())
                    awaitBetweenFiles()
                }
                SyncStrategy.NEVER -> Unit
            }
        }

        metadataStore.savePendingOps(emptySet(), pendingDeletes)

        // A download-only pass never marks the first two-way sync complete, but it keeps the flag
        // when an earlier pass set it.
        metadataStore.saveMetadata(
            SyncMetadataDto(
                needsSync = pendingDeletes.isNotEmpty(),
                cloudRootName = "FenvoVan MP",
                twoWayCompleted = !downloadOnly || metadata.hasCompletedTwoWaySync(),
                files = updated,
            ),
        )
        return ReconcileResult(
            modulesChanged = modulesSynced,
            observedRemoteDeltas = localDataChanged,
            deletedUserPaths = localDeletedUserFiles,
            deletedModulePaths = localDeletedModuleFiles,
        )
    }

    // Without a recorded root name, only metadata that already tracks files needs re-homing.
    private fun shouldRehomeAfterCloudRootChange(metadata: SyncMetadataDto): Boolean {
        // No stored root and no records gives false; no stored root but existing records gives
        // true; any stored name other than the fixed one gives true.
        val previousRoot = metadata.cloudRootName ?: return metadata.files.isNotEmpty()
        return previousRoot != "FenvoVan MP"
    }

    // Streams the local file to the cloud window by window, between a transfer session saved at 0
    // bytes and its removal after success; a failure leaves the session stored. Paragraph-merge
    // files then save the live content as the new merge base.
    private suspend fun upload(
        path: String,
        localModifiedAtMillis: Long,
        reason: String,
        remoteSizeBytes: Long? = null,
        remoteModifiedAtMillis: Long? = null,
    ) {
        reportPathOp(path, SyncPathOperation.UPLOAD)
        // Size read now, 0 when unknown. It drives the memory wait, the transfer session and the
        // size declared to the provider.
        val transferSizeBytes = fileSystem.sizeBytes(path) ?: 0L
        logSyncTransfer(
            operation = "upload",
            relativePath = path,
            reason = reason,
            localSizeBytes = transferSizeBytes,
            localModifiedAtMillis = localModifiedAtMillis,
            remoteSizeBytes = remoteSizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
        )
        awaitTransferMemoryHeadroom(transferSizeBytes)
        metadataStore.saveTransferSession(
            SyncTransferSessionDto(
                path = path,
                direction = "upload",
                sizeBytes = transferSizeBytes,
                totalBytes = transferSizeBytes,
                bytesTransferred = 0L,
            ),
        )
        // Mutable counter shared with the window callback, so transferred bytes add up across
        // calls.
        val transferredBytes = Ref.LongRef()
        runCloudCall {
            cloudStorageProvider.writeFileStreaming(
                path = path,
                sizeBytes = transferSizeBytes,
                modifiedAtMillis = localModifiedAtMillis,
            ) { offset, length ->
                // Each window read also records progress in the transfer session and paces chunks.
                readUploadWindow(path, transferredBytes, transferSizeBytes, offset, length)
            }
        }
        if (SyncDataCatalog.strategyFor(path) == SyncStrategy.PARAGRAPH_MERGE) {
            metadataStore.saveBaseContent(path, fileSystem.read(path))
        }
        metadataStore.clearTransferSession(path)
    }

    // Returns how the staged result was applied, and the caller picks the values to record from
    // it.
    private suspend fun download(
        path: String,
        remoteModifiedAtMillis: Long,
        expectedSizeBytes: Long,
        reason: String,
        localSizeBytes: Long? = null,
        localModifiedAtMillis: Long? = null,
    ): InboundApplyOutcome {
        reportPathOp(path, SyncPathOperation.DOWNLOAD)
        logSyncTransfer(
            operation = "download",
            relativePath = path,
            reason = reason,
            localSizeBytes = localSizeBytes,
            localModifiedAtMillis = localModifiedAtMillis,
            remoteSizeBytes = expectedSizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
        )
        awaitTransferMemoryHeadroom(expectedSizeBytes)
        // Stream the remote bytes into a fresh, empty staging file.
        val stagingPath = metadataStore.stagingPath(path)
        // Leftover staging from an earlier attempt is deleted and replaced by an empty file, so
        // appended chunks start from zero bytes.
        if (cacheFileSystem.exists(stagingPath)) {
            cacheFileSystem.delete(stagingPath)
        }
        cacheFileSystem.writeAtomically(stagingPath, ByteArray(0))
        val bytesWritten = Ref.LongRef()
        metadataStore.saveTransferSession(
            SyncTransferSessionDto(
                path = path,
                direction = "download",
                sizeBytes = expectedSizeBytes,
                totalBytes = expectedSizeBytes,
                bytesTransferred = 0L,
            ),
        )
        val downloadMetadata = runCloudCall {
            // Each window is appended to the staging file at its offset; the helper also records
            // progress in the transfer session and paces chunks.
            cloudStorageProvider.readFileStreaming(path) { offset: Long, bytes: ByteArray ->
                appendDownloadChunk(stagingPath, bytesWritten, path, expectedSizeBytes, offset, bytes)
            }
        }
        // A non-positive reported size falls back to the bytes actually written.
        val actualSizeBytes = if (downloadMetadata.sizeBytes > 0L) {
            downloadMetadata.sizeBytes
        } else {
            bytesWritten.element
        }
        // A download never uploads back, so uploadMergedToCloud is false and no merged base is
        // passed.
        return stageOrApplyInboundFromStaging(
            path = path,
            sizeBytes = actualSizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
            uploadMergedToCloud = false,
            mergedBytesForParagraphBase = null,
        )
    }

    // Returns false when the merge result equals both sides, true once the merged content has been staged.
    private suspend fun mergeParagraphFile(
        path: String,
        localModifiedAtMillis: Long,
        remoteModifiedAtMillis: Long,
        localSizeBytes: Long,
        remoteSizeBytes: Long,
        reason: String,
    ): Boolean {
        // Both sides are read whole into memory and decoded as UTF-8 strings; the stored base is
        // null when none has been saved for the path.
        reportPathOp(path, SyncPathOperation.MERGE)
        val localBytes = fileSystem.read(path)
        val remoteBytes = runCloudCall { cloudStorageProvider.readFile(path) }
        val baseBytes = metadataStore.loadBaseContent(path)
        val localString = localBytes.decodeToString()
        val remoteString = remoteBytes.decodeToString()
        val baseString = baseBytes?.decodeToString()
        // .html or .htm in any letter case uses the HTML merger; every other path uses the
        // plain-text merger.
        val merged = if (path.endsWith(".html", ignoreCase = true) ||
            path.endsWith(".htm", ignoreCase = true)
        ) {
            HtmlParagraphMerger.merge(
                base = baseString,
                local = localString,
                remote = remoteString,
                localModifiedAtMillis = localModifiedAtMillis,
                remoteModifiedAtMillis = remoteModifiedAtMillis,
            )
        } else {
            PlainTextParagraphMerger.merge(
                base = baseString,
                local = localString,
                remote = remoteString,
                localModifiedAtMillis = localModifiedAtMillis,
                remoteModifiedAtMillis = remoteModifiedAtMillis,
            )
        }
        val mergedBytes = merged.encodeToByteArray()
        // Only a result identical to both sides is a no-op. A result equal to just one side is
        // still staged; for example, merged equal to local but not to remote is staged and
        // uploaded.
        if (mergedBytes.contentEquals(localBytes) && mergedBytes.contentEquals(remoteBytes)) {
            return false
        }
        logSyncTransfer(
            operation = "merge",
            relativePath = path,
            reason = reason,
            localSizeBytes = localSizeBytes,
            localModifiedAtMillis = localModifiedAtMillis,
            remoteSizeBytes = remoteSizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
        )
        val stagingPath = metadataStore.stagingPath(path)
        cacheFileSystem.writeAtomically(stagingPath, mergedBytes)
        // The merged content is stamped with the newer of the two mtimes and uploaded only when it
        // differs from the remote bytes.
        stageOrApplyInboundFromStaging(
            path = path,
            sizeBytes = mergedBytes.size.toLong(),
            remoteModifiedAtMillis = maxOf(localModifiedAtMillis, remoteModifiedAtMillis),
            uploadMergedToCloud = !mergedBytes.contentEquals(remoteBytes),
            mergedBytesForParagraphBase = mergedBytes,
        )
        return true
    }

    /**
     * Download always stages first. Promotes to live content only when [path] is not held.
     * An active profile update received while the app is in the foreground waits for user confirmation.
     * Returns how the staged content was handled.
     */
    private suspend fun stageOrApplyInboundFromStaging(
        path: String,
        sizeBytes: Long,
        remoteModifiedAtMillis: Long,
        uploadMergedToCloud: Boolean,
        mergedBytesForParagraphBase: ByteArray?
    ): InboundApplyOutcome {
        // Confirmation is needed only for the active profile file that already exists locally, and
        // only while the app is in the foreground. The background case is applied silently below.
        val requiresConfirmationTransient =
            requiresActiveProfileUserConfirmation(path) && appInForeground.value
        val entry = SyncPendingApplyEntryDto(
            path = path,
            sizeBytes = sizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
            awaitsUserConfirmation = requiresConfirmationTransient
        )
        // Any older entry for the path is replaced, so each path has one pending entry. The
        // transfer session ends here because the bytes are fully staged.
        val pending = metadataStore.loadPendingApplies().toMutableList()
        pending.removeAll { it.path == path }
        pending.add(entry)
        metadataStore.savePendingApplies(pending)
        metadataStore.clearTransferSession(path)

        if (requiresConfirmationTransient) {
            ensureActiveProfileConfirmHold(path)
            logger?.log(
                "Sync staged (awaiting user confirmation): $path @$remoteModifiedAtMillis ($sizeBytes bytes)"
            )
            // A failing listener must not undo the staged state.
            runCatching {
                onActiveProfileCloudUpdateReady(ActiveProfileCloudUpdate(path, remoteModifiedAtMillis))
            }
            return InboundApplyOutcome.AWAITING_USER_CONFIRMATION
        }

        // A background update to the active profile goes through the same apply as any other path;
        // only this log line differs.
        if (requiresActiveProfileUserConfirmation(path) && !appInForeground.value) {
            logger?.log(
                "Sync applying active profile silently (background): $path @$remoteModifiedAtMillis ($sizeBytes bytes)"
            )
        }
        preparePathForApply(path)

        // A refused gate leaves the entry pending. If the merge changed the content relative to
        // the cloud, that content is uploaded from staging right away and saved as the base,
        // without waiting for the local apply.
        if (!applyGate.tryBeginApplying(path)) {
            logger?.log("Sync staged (apply hold): $path @$remoteModifiedAtMillis ($sizeBytes bytes)")
            requestModuleReadQuiesceIfBlockedOnlyByReaders(path)
            if (uploadMergedToCloud) {
                val uploadSource = metadataStore.stagingPath(path)
                runCloudCall {
                    cloudStorageProvider.writeFileStreaming(
                        path = path,
                        sizeBytes = sizeBytes,
                        modifiedAtMillis = remoteModifiedAtMillis,
                    ) { offset, length ->
                        // The staging file lives in the cache file system.
                        cacheFileSystem.readRange(uploadSource, offset, length)
                    }
                }
                if (mergedBytesForParagraphBase != null) {
                    metadataStore.saveBaseContent(path, mergedBytesForParagraphBase)
                }
            }
            return InboundApplyOutcome.STAGED_HELD
        }

        // After promotion, the pending entry is removed and the apply callbacks fire; the gate is
        // released even on failure.
        try {
            promoteStagingToLive(
                path = path,
                sizeBytes = sizeBytes,
                remoteModifiedAtMillis = remoteModifiedAtMillis,
                uploadMergedToCloud = uploadMergedToCloud,
                mergedBytesForParagraphBase = mergedBytesForParagraphBase
            )
            val remaining = metadataStore.loadPendingApplies().filterNot { it.path == path }
            metadataStore.savePendingApplies(remaining)
            notifyPathsApplied(setOf(path))
        } finally {
            applyGate.endApplying(path)
        }
        return InboundApplyOutcome.PROMOTED_LIVE
    }

    /**
     * Makes a staged [path] the live `fileSystem` copy via moveFrom(cacheFs, staging, path).
     * [uploadMergedToCloud] true → also upload the just-moved bytes via `writeFileStreaming`;
     * false → live copy only, no upload. In both cases [remoteModifiedAtMillis] is
     * stamped and, for MERGE files, the merged content saved as the new paragraph-merge base.
     */
    private suspend fun promoteStagingToLive(
        path: String,
        sizeBytes: Long,
        remoteModifiedAtMillis: Long,
        uploadMergedToCloud: Boolean,
        mergedBytesForParagraphBase: ByteArray?,
    ) {
        // The staged bytes become the live copy.
        fileSystem.moveFrom(cacheFileSystem, metadataStore.stagingPath(path), path)
        // `file_modified_at` follows the cloud timestamp.
        fileSystem.setLastModifiedMillis(path, remoteModifiedAtMillis)
        // The merged content is the NEW shared base: future edits on either side diff against it.
        // Without explicit merged bytes, the just-promoted live copy is used.
        if (SyncDataCatalog.strategyFor(path) == SyncStrategy.PARAGRAPH_MERGE) {
            val basePayload = mergedBytesForParagraphBase ?: fileSystem.read(path)
            metadataStore.saveBaseContent(path, basePayload)
        }
        metadataStore.clearStaging(path)
        if (!uploadMergedToCloud) return
        // Stream the just-promoted content straight to the cloud instead of loading it into memory.
        runCloudCall {
            cloudStorageProvider.writeFileStreaming(path, sizeBytes, remoteModifiedAtMillis) { offset, length ->
                fileSystem.readRange(path, offset, length)
            }
        }
    }

    // Walks pending entries in apply order. Entries awaiting confirmation or refused by the gate
    // are kept. Entries whose staging is gone, or whose live file changed after staging, are
    // dropped. The rest move to live with the remote mtime. The kept list replaces the stored one,
    // and callbacks fire for the applied paths.
    private suspend fun applyPendingLocked(): Set<String> {
        val pending = metadataStore.loadPendingApplies()
        if (pending.isEmpty()) return emptySet()
        val pendingByPath = pending.associateBy { it.path }
        val orderedPaths =
            SyncPathApplyOrder.sorted(pendingByPath.keys, resolvedActiveProfilePath())
        val applied = linkedSetOf<String>()
        val remainingPending = mutableListOf<SyncPendingApplyEntryDto>()

        for (pendingPath in orderedPaths) {
            val entry = pendingByPath[pendingPath] ?: continue
            if (entry.awaitsUserConfirmation) {
                ensureActiveProfileConfirmHold(entry.path)
                remainingPending += entry
                continue
            }
            preparePathForApply(entry.path)
            // Hold the path for the whole apply of this entry.
            if (!applyGate.tryBeginApplying(entry.path)) {
                // Skip the move this cycle; the entry stays in the pending-apply list.
                requestModuleReadQuiesceIfBlockedOnlyByReaders(entry.path)
                remainingPending += entry
                continue
            }
            try {
                val stagingPath = metadataStore.stagingPath(entry.path)
                // Here continue skips adding the entry to remainingPending, so it is dropped,
                // while the finally still ends the apply.
                if (!cacheFileSystem.exists(stagingPath)) continue
                val sizeBytes = cacheFileSystem.sizeBytes(stagingPath) ?: entry.sizeBytes
                // If the active file differs in size and is newer than the remote version,
                // keep it and drop the staged copy.
                if (fileSystem.exists(entry.path)) {
                    val currentSize = fileSystem.sizeBytes(entry.path)
                    val currentActiveModifiedAt = fileSystem.lastModifiedMillis(entry.path) ?: 0L
                    // For example, a staged entry of 200 bytes @1000 against a live file now 250
                    // bytes @1200 keeps the live file and discards the staged copy. An equal size,
                    // or a live mtime at or before 1000, lets the staged copy replace it.
                    val activeChangedAfterStage = currentSize != null
                        && currentSize != entry.sizeBytes
                        && currentActiveModifiedAt > entry.remoteModifiedAtMillis
                    if (activeChangedAfterStage) {
                        metadataStore.clearStaging(entry.path); continue
                    }
                }
                fileSystem.moveFrom(cacheFileSystem, stagingPath, entry.path)
                fileSystem.setLastModifiedMillis(entry.path, entry.remoteModifiedAtMillis)
                val strategy = SyncDataCatalog.strategyFor(entry.path)
                if (strategy == SyncStrategy.PARAGRAPH_MERGE) {
                    // Base for the next merge — the content we just wrote.
                    metadataStore.saveBaseContent(entry.path, fileSystem.read(entry.path))
                }
                metadataStore.clearStaging(entry.path)
                applied += entry.path
                logger?.log("Sync apply pending: ${entry.path} (${sizeBytes} bytes)")
            } finally {
                applyGate.endApplying(entry.path)
            }
        }
        // Keep only the entries that are still waiting to be applied.
        metadataStore.savePendingApplies(remainingPending)
        notifyPathsApplied(applied)
        return applied
    }

    // Asks for module readers to be released only for modules/ paths whose sole covering reason is
    // "module_read"; any other or additional reason gets no request.
    private fun requestModuleReadQuiesceIfBlockedOnlyByReaders(path: String) {
        if (!path.startsWith("modules/")) return
        val reasons = applyGate.coveringHoldReasonIds(path)
        if (reasons.size == 1 && reasons.single() == "module_read") {
            onModuleReadHoldBlockingApply(path)
        }
    }

    /** Fires the apply callbacks for the given paths, split into module and user paths; failures are ignored. */
    private suspend fun notifyPathsApplied(paths: Set<String>) {
        if (paths.isEmpty()) return
        val moduleScoped = paths.filter { it.startsWith("modules/") }
        // User paths are notified before module paths, each in its own runCatching.
        val userScoped = paths.filterNot { it.startsWith("modules/") }
        if (userScoped.isNotEmpty()) {
            runCatching { onUserPathsApplied(userScoped.toSet()) }
        }
        if (moduleScoped.isEmpty()) return
        runCatching { onModulesMayHaveChanged(moduleScoped.toSet()) }
    }

    /**
     * Cooperative pause between chunks. Always yields; transfers over 1 MiB additionally
     * wait longer the higher the current memory level is.
     */
    internal suspend fun awaitBetweenChunks(transferSizeBytes: Long) {
        yield()
        val level = processMemoryMonitor.currentSample().level
        // For example, a 5 MiB transfer waits 40 ms per chunk at WATCH, 80 ms at PRESSURE and 20
        // ms at other levels, while a 512 KiB transfer only yields.
        val extraMs = when (level) {
            ProcessMemoryLevel.WATCH    -> 40L
            ProcessMemoryLevel.PRESSURE -> 80L
            else                        -> INTER_CHUNK_DELAY_MS
        }
        if (extraMs <= 0L || transferSizeBytes <= 1L * 1024 * 1024) return
        delay(extraMs)
    }

    /** Between fully completed files. */
    private suspend fun awaitBetweenFiles() {
        // There is no pass check here, so an abort is noticed at the next checkPassActive after
        // the pause.
        yield()
        delay(INTER_FILE_DELAY_MS)
    }

    /**
     * Before copying more than 1 MiB, waits while the process is at [ProcessMemoryLevel.PRESSURE],
     * checking that the pass is still active before each pause.
     */
    private suspend fun awaitTransferMemoryHeadroom(sizeBytes: Long) {
        // Transfers of exactly 1 MiB or less never wait. Larger ones wait with no upper bound
        // until the level leaves PRESSURE or the pass is stopped.
        if (sizeBytes <= 1L * 1024 * 1024) return
        while (processMemoryMonitor.currentSample().level == ProcessMemoryLevel.PRESSURE) {
            checkPassActive()
            delay(MEMORY_PRESSURE_POLL_MS)
        }
    }

    // Falls back to the staged copy, then the live file, when no size was reported.
    private suspend fun recordAfterSync(
        path: String,
        localModifiedAtMillis: Long,
        remoteModifiedAtMillis: Long,
        sizeBytes: Long,
        discardedRemoteModifiedAtMillis: Long? = null
    ): SyncFileRecordDto {
        val stagingPath = metadataStore.stagingPath(path)
        // For example, sizeBytes 0 with a 4 096-byte staging file records 4 096. Without staging
        // the live file's size is used, and 0 otherwise; negative sizes take the same fallbacks.
        val resolvedSize = when {
            sizeBytes > 0L -> sizeBytes
            cacheFileSystem.exists(stagingPath) -> cacheFileSystem.sizeBytes(stagingPath) ?: 0L
            fileSystem.exists(path) -> fileSystem.sizeBytes(path) ?: 0L
            else -> 0L
        }
        return SyncFileRecordDto(
            localModifiedAtMillis = localModifiedAtMillis,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
            sizeBytes = resolvedSize,
            discardedRemoteModifiedAtMillis = discardedRemoteModifiedAtMillis
        )
    }

    private fun resolvedActiveProfilePath(): String {
        val provided = activeProfilePath().trim().trimStart('/')
        // A blank provider value falls back to the default profile path; otherwise leading slashes
        // and surrounding whitespace are stripped.
        if (!provided.isNullOrEmpty()) return provided
        return "user/profiles/default.profile.json"
    }

    // True only for a user profile file that is the resolved active profile and already exists
    // locally, so the first download of a profile never waits for confirmation.
    private suspend fun requiresActiveProfileUserConfirmation(path: String): Boolean {
        val normalized = path.trim().trimStart('/')
        if (!ProfilePaths.isUserProfileFile(normalized)) return false
        if (normalized != resolvedActiveProfilePath()) return false
        return fileSystem.exists(normalized)
    }

    // Matches only the exact remote mtime that was staged, and only while the staging file exists.
    // A newer remote version returns false and is downloaded again, replacing the entry.
    private suspend fun isAwaitingUserConfirmation(path: String, remoteModifiedAtMillis: Long): Boolean {
        val entry = metadataStore.loadPendingApplies().firstOrNull {
            it.path == path && it.awaitsUserConfirmation
        } ?: return false
        if (entry.remoteModifiedAtMillis != remoteModifiedAtMillis) return false
        return cacheFileSystem.exists(metadataStore.stagingPath(path))
    }

    // Keeps a single hold: asking again for the same path does nothing, and asking for another
    // path clears the old hold first.
    private fun ensureActiveProfileConfirmHold(path: String) {
        val normalized = SyncDataCatalog.normalizePath(path)
        val current = activeProfileConfirmHold
        if (current != null && current.path == normalized) return
        if (current != null) {
            applyGate.clearSyncApplyHold(current)
        }
        activeProfileConfirmHold = applyGate.markSyncApplyHold(
            path = normalized,
            reasonId = "profile.cloud_update_pending"
        )
    }

    // Does nothing to the gate when no hold is kept.
    private fun clearActiveProfileConfirmHold() {
        activeProfileConfirmHold?.let { applyGate.clearSyncApplyHold(it) }
        activeProfileConfirmHold = null
    }

    // Per-pass summary. modulesChanged is set only by deletions under modules/,
    // observedRemoteDeltas by local data changes, and the locally deleted paths are split by scope
    // for the callbacks.
    private data class ReconcileResult(
        val modulesChanged: Boolean,
        val observedRemoteDeltas: Boolean,
        val deletedUserPaths: Set<String> = emptySet(),
        val deletedModulePaths: Set<String> = emptySet()
    )
}
