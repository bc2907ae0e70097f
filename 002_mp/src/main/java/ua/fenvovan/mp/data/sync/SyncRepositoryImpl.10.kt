/*
 * Finds local sync files that need uploading or deleting by comparing a fresh scan of local files
 * with the metadata saved at the last sync. The enqueue step reads the scan, the stored metadata
 * and both pending sets, moves each path it touches into exactly one of the upload or delete sets,
 * and saves the sets before the metadata with its needs-sync flag. The helpers decide dirtiness
 * from sizes and timestamps, leaving timestamp equality to WholeFileLatestWins, and build one-line
 * transfer messages for the optional logger.
 */
package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.CloudFileMetadata
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStrategy
import ua.fenvovan.mp.domain.sync.resolution.WholeFileLatestWins

class SyncRepositoryImpl(
    private val metadataStore: SyncMetadataStore,
    private val localScanner: SyncableFileScanner,
    private val logger: Logger? = null,
) : SyncRepository {

    /**
     * Queues changed local files for upload and files missing locally for deletion,
     * then stores the queues and the resulting dirty flag.
     */
    private suspend fun enqueueDirtyLocalPaths() {
        val localFiles = localScanner.listLocalSyncableFiles()
        val previousMetadata = metadataStore.loadMetadata()
        // Saved queues are extended rather than rebuilt, so paths queued by earlier runs stay
        // queued until something removes them.
        val queue = metadataStore.loadPendingPaths().toMutableSet()
        val deletes = metadataStore.loadPendingDeletes().toMutableSet()
        localFiles.forEach { (path, fileInfo) ->
            val previous = previousMetadata.files[path]
            if (isLocalDirty(fileInfo, previous)) {
                queue += path
                // A file that is present and changed locally cancels any earlier pending delete
                // for the same path.
                deletes -= path
            }
        }
        previousMetadata.files.keys.forEach { path ->
            if (path !in localFiles && SyncDataCatalog.strategyFor(path) != SyncStrategy.NEVER) {
                deletes += path
                queue -= path
            }
        }
        // The flag below is recomputed from the sets just saved, so it is true only when at least
        // one set is non-empty.
        metadataStore.savePendingOps(queue, deletes)
        metadataStore.saveMetadata(
            previousMetadata.copy(needsSync = queue.isNotEmpty() || deletes.isNotEmpty()),
        )
    }

    private fun isLocalDirty(local: LocalFileInfo, previous: SyncFileRecordDto?): Boolean {
        if (previous == null) return true
        // A record with no stored size counts as dirty; for example, a recorded 100 bytes against
        // a scanned 120 bytes is dirty whatever the timestamps say.
        if (previous.sizeBytes == null || previous.sizeBytes != local.sizeBytes) return true
        val recordedMtime = previous.localModifiedAtMillis ?: return true
        return !WholeFileLatestWins.timestampsMatch(local.modifiedAtMillis, recordedMtime)
    }

    private fun sizesMatchAlreadySynced(
        local: LocalFileInfo,
        remote: CloudFileMetadata?,
        previous: SyncFileRecordDto?,
    ): Boolean {
        // The remote size wins over the recorded one; with neither known the file is not treated
        // as synced, e.g. remote null, recorded 200, local 200 gives true.
        val referenceSize = remote?.sizeBytes ?: previous?.sizeBytes ?: return false
        return referenceSize == local.sizeBytes
    }

    /** True when both sides still match the sizes and timestamps recorded at the last sync. */
    private fun paragraphMergeUnchangedVsPrevious(
        local: LocalFileInfo,
        remote: CloudFileMetadata,
        previous: SyncFileRecordDto?,
    ): Boolean {
        val basePrev = previous ?: return false
        val prevLocalSize = basePrev.sizeBytes ?: return false
        val prevLocalMtime = basePrev.localModifiedAtMillis ?: return false
        val prevRemoteCheckpoint = basePrev.remoteModifiedAtMillis ?: return false
        // Sizes are checked before timestamps: both the recorded size and the current remote size
        // must equal the local size.
        if (prevLocalSize != local.sizeBytes || remote.sizeBytes != local.sizeBytes) return false
        return WholeFileLatestWins.timestampsMatch(local.modifiedAtMillis, prevLocalMtime) &&
            WholeFileLatestWins.timestampsMatch(remote.modifiedAtMillis, prevRemoteCheckpoint)
    }

    private fun uploadOnlyDirtyReason(local: LocalFileInfo, previous: SyncFileRecordDto?): String =
        when {
            previous == null -> "not yet synced"
            // Only sizes are compared here, so when they are equal the change is put down to the
            // modification time.
            previous.sizeBytes == local.sizeBytes -> "local mtime changed"
            else -> "local size changed"
        }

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
                // A null reason is written as the text null.
                append(reason)
                append(')')
                // Each side is added only when at least one of its values is known.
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

    /**
     * Unknown values print as a question mark; for example, 512 bytes with no timestamp gives
     * 512B@?.
     */
    private fun formatSyncSide(sizeBytes: Long?, modifiedAtMillis: Long?): String =
        "${sizeBytes?.toString() ?: "?"}B@${modifiedAtMillis?.toString() ?: "?"}"

}
