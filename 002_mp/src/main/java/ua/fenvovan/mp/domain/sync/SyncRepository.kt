package ua.fenvovan.mp.domain.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Only syncStatus and requestSync must be implemented; every other member defaults to doing
 * nothing or to an empty, null or false answer.
 */
interface SyncRepository {
    val syncStatus: Flow<SyncStatus>

    /** Epoch millis of the last successful sync, or null if there has been none. */
    val lastSuccessfulSyncAtMillis: Flow<Long?>
        get() = flowOf(null)

    // Returns what the pass did.
    suspend fun requestSync(
        direction: SyncDirection = SyncDirection.TWO_WAY,
    ): SyncPassResult

    /**
     * By default nothing is applied and the returned set is empty.
     */
    suspend fun tryApplyPending(): Set<String> = emptySet()

    // Records a local delete so it can be propagated. No-op by default.
    suspend fun recordLocalDelete(path: String) {
    }

    // Resets the sync status to LocalOnly.
    fun clearSyncStatusToLocalOnly() {
    }

    fun abortOngoingSync() {
    }

    // Clears the locally stored sync history.
    suspend fun clearLocalSyncHistory() {
    }

    // Moves a local sync scratch area forward if needed.
    suspend fun migrateLocalScratchIfNeeded() {
    }

    /**
     * No-op by default, so an implementation that ignores foreground changes need not override it.
     */
    fun setAppInForeground(foreground: Boolean) {
    }

    // Returns the pending update without applying it.
    suspend fun peekPendingActiveProfileCloudUpdate(): ActiveProfileCloudUpdate? = null

    // Returns false if nothing was applied.
    suspend fun confirmApplyActiveProfileCloudUpdate(path: String): Boolean = false

    // Drops the pending update without applying it.
    suspend fun discardActiveProfileCloudUpdate(path: String) {
    }

    // Applies the pending update when that is safe without user input; returns it, or null.
    suspend fun trySilentApplyActiveProfileCloudUpdateIfSafe(): ActiveProfileCloudUpdate? = null
}
