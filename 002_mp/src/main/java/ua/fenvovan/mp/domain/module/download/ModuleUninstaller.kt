package ua.fenvovan.mp.domain.module.download

import kotlinx.coroutines.flow.Flow
import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Reports with ModuleDownloadProgress, like the installer. The default empty relativePathsToKeep
 * leaves no paths in place.
 */
interface ModuleUninstaller {
    /**
     * Uninstalls the module, reporting progress. [relativePathsToKeep] lists relative paths to
     * leave in place.
     */
    fun uninstall(
        kind: ModuleKind,
        abbreviation: String,
        relativePathsToKeep: Set<String> = emptySet(),
    ): Flow<ModuleDownloadProgress>
}
