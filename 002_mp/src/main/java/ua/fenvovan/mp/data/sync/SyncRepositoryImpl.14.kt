/*
 * Downloads one remote file into a per-path staging file, then passes the staged bytes to the
 * inbound apply step and returns its outcome. Before streaming, it records a transfer session in
 * the metadata store, then updates the written-byte count after every appended chunk.
 */
package ua.fenvovan.mp.data.sync

import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.sync.SyncPathOperation
import ua.fenvovan.mp.domain.sync.SyncRepository

class SyncRepositoryImpl(
    private val cloudStorageProvider: CloudStorageProvider,
    private val cacheFileSystem: FileSystem,
    private val metadataStore: SyncMetadataStore,
) : SyncRepository {

    /**
     * Result of handing a staged download to the inbound apply step, returned unchanged by
     * download.
     */
    private enum class InboundApplyOutcome {
        PROMOTED_LIVE,
        AWAITING_USER_CONFIRMATION,
        STAGED_HELD,
    }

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
            path = path,
            reason = reason,
            localSizeBytes = localSizeBytes,
            localModifiedAtMillis = localModifiedAtMillis,
            remoteSizeBytes = expectedSizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
        )
        awaitTransferMemoryHeadroom(expectedSizeBytes)
        // Stream the remote bytes into a fresh, empty staging file.
        val stagingPath = metadataStore.stagingPath(path)
        // Chunks are appended below, so any leftover staging file is replaced with an empty one;
        // otherwise stale bytes would precede the new data.
        if (cacheFileSystem.exists(stagingPath)) {
            cacheFileSystem.delete(stagingPath)
        }
        cacheFileSystem.writeAtomically(stagingPath, ByteArray(0))
        // A mutable holder lets the streaming callback keep a running byte count across chunks.
        val bytesWritten = Ref.LongRef()
        metadataStore.saveTransferSession(
            SyncTransferSessionDto(
                pathRelative = path,
                action = "download",
                bytesTotal = expectedSizeBytes,
                bytesTransferred = expectedSizeBytes,
                bytesWritten = 0L,
            ),
        )
        val downloadMetadata = runCloudCall {
            // Each chunk is trimmed to its first length bytes before appending, since the buffer
            // can hold more than the valid data.
            cloudStorageProvider.readFileStreaming(path) { bytes: ByteArray, length: Int ->
                cacheFileSystem.appendLogFileBytes(
                    relativePath = stagingPath,
                    data = bytes.copyOf(length),
                )
                bytesWritten.element += length
                metadataStore.updateTransferSession(
                    bytesTransferred = expectedSizeBytes,
                    bytesWritten = bytesWritten.element,
                )
            }
        }
        // A non-positive reported size falls back to the bytes actually written.
        val actualSizeBytes = if (downloadMetadata.sizeBytes > 0L) {
            downloadMetadata.sizeBytes
        } else {
            // For example, a reported size of 0 after three 4096-byte chunks gives 12288.
            bytesWritten.element
        }
        // Conflict auto-open is off and there is no auto-restore result.
        return stageOrApplyInboundFromStaging(
            path = path,
            downloadedSize = actualSizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
            autoOpenConflicts = false,
            autoRestoreResult = null,
        )
    }

}
