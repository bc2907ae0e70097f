/*
 * Uploads local files to cloud storage as part of a sync repository. Before streaming, an upload
 * reports the operation, logs the local and remote sizes, waits for memory headroom and records a
 * transfer session. It then streams the file in fixed-size chunks and persists progress after each
 * chunk. Afterwards it may store a merge base and clears the session. A separate check decides
 * whether stored metadata needs re-homing after the cloud root changes.
 */
package ua.fenvovan.mp.data.sync

import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncPathOperation
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStrategy

class SyncRepositoryImpl(
    internal val fileSystem: FileSystem,
    private val cloudStorageProvider: CloudStorageProvider,
    internal val metadataStore: SyncMetadataStore,
) : SyncRepository {

    // Without a recorded root name, only metadata that already tracks files needs re-homing.
    private fun shouldRehomeAfterCloudRootChange(metadata: SyncMetadataDto): Boolean {
        val previousRoot = metadata.cloudRootName ?: return metadata.files.isNotEmpty()
        // Any recorded root other than the fixed name triggers re-homing, while a matching root
        // returns false.
        return previousRoot != "FenvoVan MP"
    }

    private suspend fun upload(
        path: String,
        localModifiedAtMillis: Long,
        reason: String,
        remoteSizeBytes: Long? = null,
        remoteModifiedAtMillis: Long? = null,
    ) {
        reportPathOp(path, SyncPathOperation.UPLOAD)
        // An unknown size falls back to 0, which becomes both the session total and the size
        // passed to the provider.
        val transferSizeBytes = fileSystem.sizeBytes(path) ?: 0L
        logSyncTransfer(
            operation = "upload",
            path = path,
            reason = reason,
            localSizeBytes = transferSizeBytes,
            localModifiedAtMillis = localModifiedAtMillis,
            remoteSizeBytes = remoteSizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
        )
        awaitTransferMemoryHeadroom(transferSizeBytes)
        // The session is saved before any bytes move, so an interrupted upload leaves a record
        // with zero progress.
        metadataStore.saveTransferSession(
            SyncTransferSessionDto(
                path = path,
                operation = "upload",
                totalBytes = transferSizeBytes,
                verifiedBytes = 0L,
                transferredBytes = 0L,
            ),
        )
        // A LongRef lets the nested chunk lambda keep a running total across reads.
        val verifiedBytes = Ref.LongRef()
        runCloudCall {
            cloudStorageProvider.writeFileStreaming(
                path = path,
                sizeBytes = transferSizeBytes,
                modifiedAtMillis = localModifiedAtMillis,
            ) { emit ->
                fileSystem.withTransferSession {
                    withReadStream(path) { stream ->
                        val buffer = ByteArray(SYNC_TRANSFER_CHUNK_BYTES)
                        while (true) {
                            val read = stream.read(buffer)
                            if (read == -1) break
                            emit(buffer, read)
                            verifiedBytes.element += read.toLong()
                            // The session is rewritten after every emitted chunk, so a file read
                            // in ten chunks produces ten updates.
                            metadataStore.saveTransferSession(
                                SyncTransferSessionDto(
                                    path = path,
                                    operation = "upload",
                                    totalBytes = transferSizeBytes,
                                    verifiedBytes = verifiedBytes.element,
                                ),
                            )
                        }
                    }
                }
            }
        }
        if (SyncDataCatalog.strategyFor(path) == SyncStrategy.PARAGRAPH_MERGE) {
            // Only paragraph-merge files store the just-uploaded content as their base.
            metadataStore.saveBaseContent(path, fileSystem.read(path))
        }
        // This line is reached only if the steps above finish without throwing, so a failed upload
        // leaves its session record in place.
        metadataStore.clearTransferSession(path)
    }

}
