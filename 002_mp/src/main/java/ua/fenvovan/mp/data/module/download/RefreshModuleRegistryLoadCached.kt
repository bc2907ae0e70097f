/*
 * Loads the cached module registry while holding the registry cache mutex, so callers sharing that
 * mutex never read the cache concurrently.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.sync.withLock

import ua.fenvovan.mp.domain.module.registry.ModuleRegistry

internal suspend fun FenvoVanModuleDownloadRepository.loadCachedModuleRegistryLocked(
    loadFullCachedModuleRegistry: Boolean,
): ModuleRegistry? = registryCacheMutex.withLock {
    loadCachedModuleRegistryForRefresh(loadFullCachedModuleRegistry)
}
