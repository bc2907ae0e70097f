package ua.fenvovan.mp.domain.module.download

import kotlinx.coroutines.flow.Flow
import ua.fenvovan.mp.domain.module.registry.DownloadableModule

/**
 * Unlike ModuleUninstaller, "nothing to ignore" is expressed here as null rather than an empty
 * set.
 */
interface ModuleInstaller {
    /**
     * Installs the given catalog [module], reporting progress. [relativePathsToIgnore] lists
     * relative paths to leave alone, or is null when there are none.
     */
    fun install(
        module: DownloadableModule,
        relativePathsToIgnore: Set<String>? = null,
    ): Flow<ModuleDownloadProgress>
}
