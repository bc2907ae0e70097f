package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStrategy

// This file shows part of the SyncRepositoryImpl class. This part applies the pending sync
// entries: it moves each staged file to the active location, and keeps the entries
// that cannot be applied yet. It uses these members declared elsewhere in the class:
//   private fun requestModuleReadQuiesceIfBlockedOnlyByReaders(path: String)
//   private suspend fun notifyPathsApplied(paths: Set<String>)
//   private fun resolvedActiveProfilePath(): String
//   private fun ensureActiveProfileConfirmHold(path: String)
class SyncRepositoryImpl(
    private val fileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val metadataStore: SyncMetadataStore,
    private val applyGate: SyncApplyGate,
    private val logger: Logger?,
    private val preparePathForApply: suspend (String) -> Unit,
) : SyncRepository {

    private suspend fun applyPendingLocked(): Set<String> {
        val pending = metadataStore.loadPendingApplies()
        if (pending.isEmpty()) return emptySet()
        // associateBy keeps the last entry per path, so duplicate pending entries collapse into
        // one.
        val pendingByPath = pending.associateBy { it.path }
        val orderedPaths =
            SyncPathApplyOrder.sorted(pendingByPath.keys, resolvedActiveProfilePath())
        val applied = linkedSetOf<String>()
        val remainingPending = mutableListOf<SyncPendingApplyEntryDto>()

        for (pendingPath in orderedPaths) {
            // Confirmation entries stay pending untouched and never reach the gate.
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
                // If the staged file is gone, the entry is dropped from the pending list. It is
                // not applied, and the finally block still releases the gate.
                if (!cacheFileSystem.exists(stagingPath)) continue
                // Used only for the log line.
                val sizeBytes = cacheFileSystem.sizeBytes(stagingPath) ?: entry.sizeBytes
                // If the active file differs in size and is newer than the remote version,
                // keep it and drop the staged copy.
                if (fileSystem.exists(entry.path)) {
                    val currentSize = fileSystem.sizeBytes(entry.path)
                    // A missing timestamp counts as 0, which never beats the remote time, so the
                    // staged copy wins.
                    val currentActiveModifiedAt = fileSystem.lastModifiedMillis(entry.path) ?: 0L
                    // An unknown current size also lets the staged copy overwrite the active file.
                    val activeChangedAfterStage = currentSize != null
                        && currentSize != entry.sizeBytes
                        && currentActiveModifiedAt > entry.remoteModifiedAtMillis
                    if (activeChangedAfterStage) {
                        // The entry is neither applied nor kept pending, so it is discarded for
                        // good once the list is saved.
                        metadataStore.clearStaging(entry.path); continue
                    }
                }
                fileSystem.moveFrom(cacheFileSystem, stagingPath, entry.path)
                // Stamp the active file with the remote time rather than the time of the move.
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
}
