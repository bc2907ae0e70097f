/*
 * Builds a path-keyed map of local files eligible for sync by walking each root that
 * SyncDataCatalog lists. Paths are normalized and files with the NEVER strategy are dropped. Each
 * entry records size, modification time and strategy, without reading file contents.
 */
package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncStrategy

/** Scans the local filesystem for syncable files (no hashing). */
class SyncableFileScanner(private val fileSystem: FileSystem) {

    suspend fun listLocalSyncableFiles(): Map<String, LocalFileInfo> {
        val out = mutableMapOf<String, LocalFileInfo>()
        for (root in SyncDataCatalog.syncableRoots) {
            for (meta in fileSystem.listFiles(root)) {
                val path = SyncDataCatalog.normalizePath(meta.path)
                val strategy = SyncDataCatalog.strategyFor(path)
                if (strategy == SyncStrategy.NEVER) continue
                // A later file that normalizes to the same path replaces the earlier entry, and a
                // missing modification time is stored as 0.
                out[path] = LocalFileInfo(
                    path = path,
                    sizeBytes = meta.sizeBytes,
                    modifiedAtMillis = fileSystem.lastModifiedMillis(path) ?: 0L,
                    strategy = strategy,
                )
            }
        }
        return out
    }
}
