package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStrategy

/**
 * Implements SyncRepository over the live file system, a staging cache, the cloud provider and the
 * sync metadata store.
 */
internal class SyncRepositoryImpl(
    private val fileSystem: FileSystem,
    private val cloudStorageProvider: CloudStorageProvider,
    // The staging cache. Candidates are moved from here into `fileSystem` via moveFrom.
    private val cacheFileSystem: FileSystem,
    private val metadataStore: SyncMetadataStore,
) : SyncRepository {

    /**
     * Makes a staged [path] the live `fileSystem` copy via moveFrom(cacheFs, staging, path).
     * [uploadMergedToCloud] true → also upload the just-moved bytes via `writeFileStreaming`;
     * false → live copy only, no upload. In both cases [remoteModifiedAtMillis] is
     * stamped and, for MERGE files, the merged content saved as the new paragraph-merge base.
     */
    private suspend fun promoteStagingToLive(
        path: String,
        sizeBytes: Long,
        remoteModifiedAtMillis: Long,
        uploadMergedToCloud: Boolean,
        mergedBytesForParagraphBase: ByteArray?,
    ) {
        // The staged bytes become the live copy.
        fileSystem.moveFrom(cacheFileSystem, metadataStore.stagingPath(path), path)
        // `file_modified_at` follows the cloud timestamp.
        fileSystem.setLastModifiedMillis(path, remoteModifiedAtMillis)
        // The merged content is the NEW shared base: future edits on either side diff against it.
        // Without explicit merged bytes, the just-promoted live copy is used.
        if (SyncDataCatalog.strategyFor(path) == SyncStrategy.PARAGRAPH_MERGE) {
            val basePayload = mergedBytesForParagraphBase ?: fileSystem.read(path)
            metadataStore.saveBaseContent(path, basePayload)
        }
        // Staging is cleared before any upload, so a failed upload still leaves the promoted live
        // copy and the new base in place.
        metadataStore.clearStaging(path)
        if (!uploadMergedToCloud) return
        // Stream the just-promoted content straight to the cloud instead of loading it into memory.
        runCloudCall {
            // The same remoteModifiedAtMillis used for the local stamp goes to the cloud.
            // sizeBytes comes from the caller and is not measured from the promoted file.
            cloudStorageProvider.writeFileStreaming(path, sizeBytes, remoteModifiedAtMillis) { sink ->
                fileSystem.stream(path) { chunk: ByteArray -> sink.write(chunk) }
            }
        }
    }
}
