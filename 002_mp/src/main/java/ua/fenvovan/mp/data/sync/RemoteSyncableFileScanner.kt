package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.CloudFileMetadata
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.domain.sync.SyncDataCatalog

/**
 * Enumerates the remote files that are eligible for synchronization, honouring
 * [SyncDataCatalog]. Lists the known syncable roots and the storage root and keeps
 * only the paths the catalog reports as syncable.
 */
class RemoteSyncableFileScanner(
    private val cloudStorageProvider: CloudStorageProvider,
) {

    /**
     * Lists [SyncDataCatalog.syncableRoots] and the storage root and returns the metadata
     * for every syncable remote file, keyed by its normalized relative path.
     */
    suspend fun listRemoteSyncableFiles(): Map<String, CloudFileMetadata> {
        // Keys are normalized paths, so a file reached both under a syncable root and in the
        // storage-root listing is stored once; the later listing overwrites the earlier entry.
        val collected = mutableMapOf<String, CloudFileMetadata>()
        for (root in SyncDataCatalog.syncableRoots) {
            for (file in cloudStorageProvider.listFiles(root)) {
                val normalized = SyncDataCatalog.normalizePath(file.path)
                if (SyncDataCatalog.isSyncable(normalized)) {
                    // The stored metadata carries the normalized path, so each entry's path always
                    // equals its map key.
                    collected[normalized] = file.copy(path = normalized)
                }
            }
        }
        // Also sweep the storage root, where syncable files can be stored directly at
        // the top level.
        for (file in cloudStorageProvider.listFiles("")) {
            val normalized = SyncDataCatalog.normalizePath(file.path)
            if (SyncDataCatalog.isSyncable(normalized)) {
                collected[normalized] = file.copy(path = normalized)
            }
        }
        // Empty when no listing yields a syncable path.
        return collected
    }
}
