/*
 * Picks the first pending apply that awaits user confirmation and confirms it under a mutex,
 * unless the app is in the foreground.
 */
package ua.fenvovan.mp.data.sync

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.sync.ActiveProfileCloudUpdate
import ua.fenvovan.mp.domain.sync.SyncRepository

class SyncRepositoryImpl(
    internal val metadataStore: SyncMetadataStore,
    /** Prevents overlapping sync work. */
    private val mutex: Mutex,
    /** When `true`, the app is in the foreground — defer silent apply. */
    private val appInForeground: AtomicBoolean,
) : SyncRepository {

    override suspend fun trySilentApplyActiveProfileCloudUpdateIfSafe(): ActiveProfileCloudUpdate? =
        mutex.withLock {
            // The foreground check comes before any store read, so nothing is confirmed while the
            // app is in the foreground.
            if (appInForeground.value) return@withLock null

            val e = metadataStore.loadPendingApplies().firstOrNull { it.awaitsUserConfirmation }
                ?: return@withLock null
            val pending = ActiveProfileCloudUpdate(e.path, e.remoteModifiedAtMillis)
            // The update is returned only when confirmation succeeds; a false result yields null
            // even though a matching entry existed.
            if (!confirmApplyActiveProfileCloudUpdateLocked(e.path)) return@withLock null
            pending
        }

}
