package ua.fenvovan.mp.data.sync

import java.util.concurrent.CancellationException
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.NetworkMonitor
import ua.fenvovan.mp.domain.sync.SyncActivity
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.sync.SyncPassResult
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStatus

class SyncRepositoryImpl(
    private val cloudStorageProvider: CloudStorageProvider,
    private val networkMonitor: NetworkMonitor,
    internal val metadataStore: SyncMetadataStore,
    private val logger: Logger? = null,
    private val onModulesMayHaveChanged: suspend (deletedRemotePaths: Set<String>) -> Unit = {},
    private val onUserPathsApplied: suspend (Set<String>) -> Unit = { _ -> },
    private val nowMillis: () -> Long,
) : SyncRepository {

    companion object

    private val mutex = Mutex()
    private val statusFlow = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    private val lastSuccessfulSyncAtMillisFlow = MutableStateFlow<Long?>(null)
    private val syncPassEpoch = atomic(0)
    private var runningPassEpoch: Int = 0
    /** Direction of the currently running [requestSync] pass. */
    internal lateinit var currentPassDirection: SyncDirection
        private set

    override suspend fun requestSync(direction: SyncDirection): SyncPassResult =
        mutex.withLock {
            // The epoch is captured under the lock. Any later change to syncPassEpoch marks this
            // pass as superseded, so it then publishes neither Synced nor an error.
            val passEpoch = syncPassEpoch.value
            runningPassEpoch = passEpoch
            val account = cloudStorageProvider.accountState.first()
            if (account !is CloudAccountState.Connected) {
                statusFlow.value = SyncStatus.LocalOnly
                return@withLock SyncPassResult()
            }
            // Until the first two-way restore has completed, an upload-only pass is
            // upgraded to two-way.
            val priorMetadata = metadataStore.loadMetadata()
            val effectiveDirection =
                if (direction == SyncDirection.UPLOAD_ONLY &&
                    !priorMetadata.hasCompletedTwoWaySync()
                ) {
                    logger?.log("Upload-only upgraded to two-way until first cloud restore completes")
                    SyncDirection.TWO_WAY
                } else {
                    direction
                }
            // This is set only after the account check, so a pass that returns LocalOnly leaves
            // the previous value. Reading it before the first connected pass throws, because it is
            // lateinit.
            currentPassDirection = effectiveDirection
            try {
                if (!networkMonitor.online.first()) {
                    // Record local changes made while waiting for connectivity.
                    enqueueDirtyLocalPaths()
                    awaitOnline()
                }
                // Checked after the possibly long wait for connectivity and again after reconcile,
                // before any pending ops are cleared.
                checkPassActive()
                reportSyncing(SyncActivity.Preparing)
                logger?.log("Sync start: $effectiveDirection")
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
                    hasPendingDeletes = pendingDeletes.isNotEmpty(),
                )
                metadataStore.saveMetadata(metadata)
                // The epoch check keeps a stopped or superseded pass from publishing Synced.
                if (syncPassEpoch.value == passEpoch) {
                    // The timestamp advances only together with Synced, never on a superseded or
                    // failed pass.
                    lastSuccessfulSyncAtMillisFlow.value = nowMillis()
                    statusFlow.value = SyncStatus.Synced
                }
                // A failed post-sync refresh is only logged, not reported as a sync error.
                runCatching {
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
                SyncPassResult(reconcileResult.observedRemoteDeltas)
            } catch (e: CancellationException) {
                // Don't leave the status stuck on Syncing when the pass is cancelled.
                if (statusFlow.value is SyncStatus.Syncing) {
                    statusFlow.value = idleStatusAfterInterrupt()
                }
                // The exception is rethrown so that cancellation still reaches the caller.
                throw e
            } catch (e: Exception) {
                // A superseded pass leaves the status and metadata untouched.
                if (syncPassEpoch.value != passEpoch) return@withLock SyncPassResult()
                logger?.log("Sync failed: ${e.message}")
                // A disconnect during the pass can surface as a provider error;
                // report LocalOnly instead of an error then.
                if (cloudStorageProvider.currentAccountState() !is CloudAccountState.Connected) {
                    statusFlow.value = SyncStatus.LocalOnly
                    return@withLock SyncPassResult()
                }
                statusFlow.value = SyncStatus.Error(e.message ?: "Sync failed")
                // Flag the stored metadata after a failed pass.
                val metadata = metadataStore.loadMetadata()
                // The flag is set to true even when the failed pass had no deletes queued.
                metadataStore.saveMetadata(metadata.copy(hasPendingDeletes = true))
                SyncPassResult()
            }
        }
}
