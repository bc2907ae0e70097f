/*
 * Recovers the version of the locally cached module registry by trying three sources in turn. The
 * registry cache is asked first, then the cached info JSON is parsed, then the full cached
 * registry JSON, each file read through the cache file system. A failed read or parse is logged
 * when a logger is given and yields null, so the next source is tried.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.module.registry.ModuleRegistryCache
import ua.fenvovan.mp.data.module.registry.FenvoVanRegistryParser
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

class FenvoVanModuleDownloadRepository(
    private val registryParser: FenvoVanRegistryParser = FenvoVanRegistryParser(),
    private val cacheFileSystem: FileSystem,
    private val registryCache: ModuleRegistryCache,
    private val logger: Logger? = null,
) : ModuleRegistryRepository,
    ModuleInstaller,
    ModuleUninstaller {
    private companion object {
        private const val cachedModuleRegistryInfoPath = "module-registry/registry_info.json"
        private const val cachedModuleRegistryPath = "module-registry/registry.json"
    }

    private suspend fun loadCachedModuleRegistryInfoVersion(): Long? {
        return runCatching {
            if (!cacheFileSystem.exists(cachedModuleRegistryInfoPath)) {
                // Because runCatching is inline, this return leaves the whole function with null,
                // so a missing file is not logged as a failure.
                return null
            }

            registryParser.parseInfo(cacheFileSystem.read(cachedModuleRegistryInfoPath).decodeToString())
        }.onFailure { error ->
                logger?.log("Cached module registry info could not be loaded: ${error.withCauses()}")
            }
            .getOrNull()
    }

    // Falls back from the registry cache to the cached info file, then to the cached registry JSON.
    private suspend fun resolveCachedModuleRegistryVersion(): Long? {
        // The Elvis chain stops at the first non-null value, so a version of 0 from the cache is
        // still used and only null moves on.
        return registryCache.loadVersion()
            ?: loadCachedModuleRegistryInfoVersion()
            ?: loadCachedRegistryJsonVersion()
    }

    private suspend fun loadCachedRegistryJsonVersion(): Long? {
        return runCatching {
            if (!cacheFileSystem.exists(cachedModuleRegistryPath)) {
                return null
            }

            // Parses the whole registry document only to read its version field.
            registryParser.parse(cacheFileSystem.read(cachedModuleRegistryPath).decodeToString()).version
        }.onFailure { error ->
                logger?.log("Cached module registry json version could not be loaded: ${error.withCauses()}")
            }
            .getOrNull()
    }
}
