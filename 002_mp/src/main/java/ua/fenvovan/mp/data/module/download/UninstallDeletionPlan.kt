/*
 * Prepares an uninstall by dropping the module's pending install operations, collecting its
 * related app and cache paths, and recording them in a delete manifest keyed by the operation id.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema

internal suspend fun FenvoVanModuleDownloadRepository.uninstallDeletionPlan(
    kind: ModuleKind,
    abbreviation: String,
    relativePathsToKeep: Set<String>,
    operationId: String,
): FenvoVanModuleDownloadRepository.ModuleDeletionPlan {
    val removedPendingUpdates = removePendingInstallOperations(kind, abbreviation)
    // Bundles take their paths from bundleRelatedFilePaths, which honours relativePathsToKeep;
    // other kinds ignore that set and read a fresh installed-file snapshot.
    val deletionPaths = if (kind != ModuleKind.BUNDLE) {
        ModuleInstalledFileSizeCalculator(
            fileSystem = fileSystem,
            cacheFileSystem = cacheFileSystem,
        ).snapshot().relatedFilePaths(kind, abbreviation)
    } else {
        bundleRelatedFilePaths(
            abbreviation = abbreviation,
            relativePathsToKeep = relativePathsToKeep,
        )
    }
    // Written atomically so readers see no manifest or a complete one; a delete has an empty
    // updateDate and no staged files.
    cacheFileSystem.writeAtomically(
        path = ModuleCacheSchema.moduleOperationManifestPath(operationId),
        data = json.encodeToString(
            PendingModuleOperationManifest.serializer(),
            PendingModuleOperationManifest(
                id = operationId,
                operation = "delete",
                abbreviation = abbreviation,
                kind = kind.name.lowercase(),
                updateDate = "",
                appPaths = deletionPaths.appPaths,
                cachePaths = deletionPaths.cachePaths,
                stagedFiles = emptyList(),
            ),
        ).encodeToByteArray(),
    )

    // Returns the collected paths together with the pending updates that were removed.
    return FenvoVanModuleDownloadRepository.ModuleDeletionPlan(
        relatedFiles = deletionPaths,
        removedPendingUpdates = removedPendingUpdates,
    )
}
