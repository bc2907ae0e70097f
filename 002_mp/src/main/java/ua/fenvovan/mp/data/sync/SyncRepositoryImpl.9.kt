/*
 * Records a local deletion in the sync metadata under a shared mutex, so concurrent calls cannot
 * interleave the pending-set, dirty-flag and cleanup updates.
 */
package ua.fenvovan.mp.data.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStrategy

class SyncRepositoryImpl(
    internal val metadataStore: SyncMetadataStore,
    private val mutex: Mutex
) : SyncRepository {

    // Moves the path from the pending uploads to the pending deletes and marks the metadata dirty.
    override suspend fun recordLocalDelete(path: String) = mutex.withLock {
        // Trimming makes " /notes/a.txt" and "notes/a.txt" the same entry.
        val normalized = path.trim().trimStart('/')
        // Paths whose strategy is NEVER leave all metadata untouched.
        if (SyncDataCatalog.strategyFor(normalized) == SyncStrategy.NEVER) return@withLock
        val pending = metadataStore.loadPendingPaths().toMutableSet()
        val deletes = metadataStore.loadPendingDeletes().toMutableSet()
        pending.remove(normalized)
        deletes.add(normalized)
        metadataStore.savePendingOps(pending, deletes)
        val metadata = metadataStore.loadMetadata()
        metadataStore.saveMetadata(metadata.copy(dirty = true))
        // Once the delete is queued, the stored base content and any transfer session for that
        // path are dropped.
        metadataStore.deleteBaseContent(normalized)
        metadataStore.clearTransferSession(normalized)
    }
}
