/*
 * Applies a pending install by moving each staged file from the cache file system to its target
 * path, then deleting the operation's staging folder and manifest and signalling the change.
 */
package ua.fenvovan.mp.data.module.download

internal suspend fun DefaultModulePendingOperationApplier.installStagedModule(
    manifest: PendingModuleOperationManifest,
    manifestPath: String,
) {
    val targetPaths = manifest.stagedFiles.map(PendingModuleOperationFile::targetPath)
    if (targetPaths.isNotEmpty()) {
        // A failed preparation is only logged; the staged files are still moved into place.
        runCatching {
            prepareTargetPathsForApply(targetPaths)
        }.onFailure { error ->
            logger?.log("Pending module install prepare failed for ${manifest.abbreviation}: ${error.withCauses()}")
        }
    }
    manifest.stagedFiles.forEach { file ->
        fileSystem.moveFrom(
            cacheFileSystem,
            file.stagingPath,
            file.targetPath,
        )
    }
    // These deletions run only after every move returns, so a throwing move leaves the staging
    // folder and manifest in the cache.
    cacheFileSystem.delete("module-operations/${manifest.id}")
    cacheFileSystem.delete(manifestPath)
    onInstalledModulesChanged()
}
