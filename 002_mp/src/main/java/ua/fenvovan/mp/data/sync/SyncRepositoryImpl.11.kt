package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncPathOperation
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStrategy

// Excerpt: part 11 of 20 of SyncRepositoryImpl. This part holds the upload-only
// reconciliation pass, which deletes remote files that were removed locally and
// uploads local changes, then saves the pending operations and metadata.
//
// Members used here, declared in other parts:
//   private suspend fun checkPassActive()
//   private suspend fun <T> runCloudCall(block: suspend () -> T): T
//   private suspend fun reportPathOp(path: String, operation: SyncPathOperation)
//   private suspend fun enqueueDirtyLocalPaths()
//   private fun isLocalDirty(local: LocalFileInfo, previous: SyncFileRecordDto?): Boolean
//   private suspend fun awaitBetweenFiles()
//   private suspend fun recordAfterSync(path: String, modifiedAtMillis: Long, remoteModifiedAtMillis: Long, sizeBytes: Long, remoteSizeBytes: Long? = null): SyncFileRecordDto
//   private class ReconcileResult(...)
//   by name only: upload, uploadOnlyDirtyReason
class SyncRepositoryImpl(
    private val cloudStorageProvider: CloudStorageProvider,
    internal val metadataStore: SyncMetadataStore,
    private val logger: Logger? = null,
    /**
     * Lists the local syncable files.
     */
    private val localScanner: SyncableFileScanner
) : SyncRepository {

    private suspend fun reconcileUploadOnly(): ReconcileResult {
        checkPassActive()
        enqueueDirtyLocalPaths()

        val localFiles = localScanner.listLocalSyncableFiles()
        val pending = metadataStore.loadPendingPaths()
        val pendingDeletes = metadataStore.loadPendingDeletes().toMutableSet()
        val metadata = metadataStore.loadMetadata()
        // Until the first two-way sync completes, remote deletes are skipped but stay in
        // pendingDeletes, so the final save keeps them and sets hasPendingOps.
        val allowRemoteDelete = metadata.hasCompletedTwoWaySync()
        val updated = metadata.files.toMutableMap()
        var modulesDirectoryCatalogUpdated = false

        // Iterates a sorted copy because pendingDeletes is changed inside the loop, which would
        // break direct iteration.
        for (path in pendingDeletes.toList().sorted()) {
            checkPassActive()
            if (SyncDataCatalog.strategyFor(path) == SyncStrategy.NEVER) {
                pendingDeletes.remove(path)
                continue
            }
            // The file exists locally again, so the delete is dropped and the upload loop below
            // handles the path instead.
            if (localFiles.containsKey(path)) {
                pendingDeletes.remove(path)
                continue
            }
            // Remote deletes wait until the first two-way sync has completed.
            if (!allowRemoteDelete) {
                logger?.log("Upload-only sync deferring remote delete until first two-way: $path")
                continue
            }
            reportPathOp(path, SyncPathOperation.DELETE_REMOTE)
            try {
                runCloudCall { cloudStorageProvider.deleteFile(path) }
            } catch (error: Exception) {
                logger?.log("Upload-only sync delete remote failed: ${path} (${error.message})")
                // Saves before rethrowing so deletes already done are recorded in updated, and the
                // failed path and later ones stay in pendingDeletes for the next pass.
                metadataStore.savePendingOps(pending, pendingDeletes)
                metadataStore.saveMetadata(
                    SyncMetadataDto(
                        hasPendingOps = true,
                        deviceName = "FenvoVan MP",
                        hasCompletedTwoWaySync = metadata.hasCompletedTwoWaySync(),
                        files = updated
                    )
                )
                throw error
            }
            updated.remove(path)
            metadataStore.deleteBaseContent(path)
            metadataStore.clearTransferSession(path)
            pendingDeletes.remove(path)
            // A delete under "modules/" is reported to the caller through the first
            // ReconcileResult flag.
            if (path.startsWith("modules/")) {
                modulesDirectoryCatalogUpdated = true
            }
            logger?.log("Upload-only sync delete remote: $path")
        }

        val paths = (pending + localFiles.keys).toSet()

        paths.sorted().forEach { relativePath ->
            checkPassActive()
            if (relativePath in pendingDeletes) {
                return@forEach
            }
            val strategy = SyncDataCatalog.strategyFor(relativePath)
            if (strategy == SyncStrategy.NEVER) {
                return@forEach
            }

            // Pending paths with no local file are skipped here.
            val local = localFiles[relativePath] ?: return@forEach
            val previous = updated[relativePath]
            // A pending path is uploaded even when isLocalDirty reports no change.
            val shouldUpload = relativePath in pending || isLocalDirty(local, previous)
            if (!shouldUpload) {
                return@forEach
            }

            upload(
                relativePath, local.modifiedAtMillis,
                uploadOnlyDirtyReason(local, previous), previous?.sizeBytes, previous?.remoteModifiedAtMillis
            )
            // The remote time is recorded as the local modification time.
            updated[relativePath] = recordAfterSync(
                path = relativePath,
                modifiedAtMillis = local.modifiedAtMillis,
                remoteModifiedAtMillis = local.modifiedAtMillis,
                sizeBytes = local.sizeBytes
            )
            awaitBetweenFiles()
        }

        // Pending upload paths are cleared, and only the remaining deletes are kept.
        metadataStore.savePendingOps(emptySet(), pendingDeletes)
        metadataStore.saveMetadata(
            SyncMetadataDto(
                hasPendingOps = pendingDeletes.isNotEmpty(),
                deviceName = "FenvoVan MP",
                hasCompletedTwoWaySync = metadata.hasCompletedTwoWaySync(),
                files = updated
            )
        )
        // The second flag is always false in upload-only mode.
        return ReconcileResult(modulesDirectoryCatalogUpdated, false)
    }

}
