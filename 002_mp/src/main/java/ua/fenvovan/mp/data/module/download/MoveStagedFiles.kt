package ua.fenvovan.mp.data.module.download

/**
 * Moves each staged file from the cache file system to its target path.
 */
private suspend fun moveStagedFiles(
    applier: DefaultModulePendingOperationApplier,
    manifest: PendingModuleOperationManifest,
) {
    // Moves run in manifest order. A throwing move stops the rest, and earlier moves stay done.
    for (file in manifest.stagedFiles) {
        applier.fileSystem.moveFrom(
            applier.cacheFileSystem,
            file.stagingPath,
            file.targetPath,
        )
    }
}
