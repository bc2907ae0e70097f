/*
 * Lists the pending operation manifests in the cache's module-operations directory, keeping only
 * .json files.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileMetadata

internal suspend fun DefaultModulePendingOperationApplier.listManifestFiles(): List<FileMetadata> =
    cacheFileSystem
        .listFiles("module-operations")
        .filter { it.path.endsWith(".json") }
        .sortedBy { it.path }
