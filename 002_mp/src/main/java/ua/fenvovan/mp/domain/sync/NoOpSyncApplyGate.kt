package ua.fenvovan.mp.domain.sync

/**
 * No-op [SyncApplyGate]: never holds or blocks applies.
 */
object NoOpSyncApplyGate : SyncApplyGate {
    override fun markSyncApplyHold(path: String, reasonId: String): SyncApplyHoldHandle =
        SyncApplyHoldHandle(path, 0L)

    override fun clearSyncApplyHold(handle: SyncApplyHoldHandle) {
        // Nothing to clear in the no-op implementation.
    }

    override fun canApply(path: String): Boolean = true
    /**
     * Always true and tracks nothing, so applies on one path never exclude each other.
     */
    override fun tryBeginApplying(path: String): Boolean = true
    override fun endApplying(path: String) {
        // Nothing to end in the no-op implementation.
    }

    override suspend fun awaitNotApplying(path: String) {
        // Nothing is ever applying in the no-op implementation; proceed immediately.
    }

    /**
     * The listener is dropped and never called.
     */
    override fun setBecameIdleListener(listener: (() -> Unit)?) {
        // Never becomes busy, so there is nothing to notify.
    }

    override suspend fun acquireSyncApplyHold(path: String, reasonId: String): SyncApplyHoldHandle =
        markSyncApplyHold(path, reasonId)

    /**
     * Runs block directly, taking no hold.
     */
    override suspend fun <T> withSyncApplyHold(path: String, reasonId: String, block: suspend () -> T): T = block()
}
