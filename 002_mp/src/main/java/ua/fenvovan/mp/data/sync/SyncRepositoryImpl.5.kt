package ua.fenvovan.mp.data.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.sync.ActiveProfileCloudUpdate
import ua.fenvovan.mp.domain.sync.SyncActivity
import ua.fenvovan.mp.domain.sync.SyncPathOperation
import ua.fenvovan.mp.domain.sync.SyncRepository

class SyncRepositoryImpl(
    private val connectionStore: SyncConnectionStore,
    private val transport: SyncTransport,
    private val remoteSource: RemoteSource,
    private val cacheFileSystem: FileSystem,
    private val metadataStore: SyncMetadataStore,
    private val reconciler: SyncReconciler,
    private val passTrigger: SyncPassTrigger,
    private val postPassRefresh: AppSettingsRefresh? = null,
) : SyncRepository {
    /**
     * One lock serializes applying, peeking, confirming and discarding, so they never interleave
     * on the metadata store or staging files. Kotlin's Mutex is not reentrant, so the *Locked
     * helpers must not take it again.
     */
    private val mutex = Mutex()

    // Reports an operation on [path], but only while a sync pass is still active.
    private suspend fun reportPathOp(path: String, operation: SyncPathOperation) {
        checkPassActive()
        reportSyncing(SyncActivity.PathOp(path, operation))
    }

    // ---------- Applier phase ----------

    override suspend fun tryApplyPending(): Set<String> = mutex.withLock {
        applyPendingLocked()
    }

    // Returns the first pending apply awaiting user confirmation as an active-profile
    // cloud update, or null if there is none.
    override suspend fun peekPendingActiveProfileCloudUpdate(): ActiveProfileCloudUpdate? =
        mutex.withLock {
            // Only the first entry awaiting confirmation is offered; any others wait for later
            // calls.
            val pending = metadataStore.loadPendingApplies()
                .firstOrNull { it.awaitsUserConfirmation } ?: return@withLock null
            // A pending entry whose staging file is gone has nothing to confirm, so report
            // "nothing to ask".
            if (!cacheFileSystem.exists(metadataStore.stagingPath(pending.path))) {
                return@withLock null
            }
            // Reached only after the staging file is known to exist, so no hold is set for an
            // entry with nothing to confirm.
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

}
