/*
 * Applies a pending delete: app files go first, then cache files, then the manifest, and only
 * after that are installed-module listeners notified.
 */
package ua.fenvovan.mp.data.module.download

internal suspend fun DefaultModulePendingOperationApplier.deleteInstalledModule(
    manifest: PendingModuleOperationManifest,
    manifestPath: String,
) {
    manifest.appPaths.forEach { fileSystem.delete(it) }
    if (manifest.appPaths.isNotEmpty()) {
        onDeviceAppPathsDeleted(manifest.appPaths)
    }
    manifest.cachePaths.forEach { cacheFileSystem.delete(it) }
    cacheFileSystem.delete(manifestPath)
    onInstalledModulesChanged()
}
