/*
 * Returns the downloadable modules for one language and list filter. It first checks the
 * repository's in-memory map, and otherwise loads from the registry cache and stores the result in
 * the map. Every read or write of that map happens under registryCacheMutex.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryListFilter

internal class CachedModulesForLanguageLoader(
    private val language: String,
    private val repository: FenvoVanModuleDownloadRepository,
    private val listFilter: ModuleRegistryListFilter
) {
    suspend operator fun invoke(): List<DownloadableModule> {
        val normalizedLanguage = language.trim()
        // A blank or whitespace-only language returns an empty list and never touches either
        // cache.
        if (normalizedLanguage.isEmpty()) return emptyList()
        val cacheKey = repository.listCacheKey(normalizedLanguage, listFilter)
        repository.registryCacheMutex.withLock {
            repository.memoryModulesByListKey[cacheKey]?.let { return it }
        }

        // The registry cache is read while holding the mutex.
        val sqliteModules = repository.registryCacheMutex.withLock {
            repository.memoryModulesByListKey[cacheKey]
                ?: repository.registryCache.loadModulesForLanguage(normalizedLanguage, listFilter)
        }
        // The lock was free after loading, so another caller may have filled this key meanwhile.
        // If it did, its list is returned and this one is dropped, keeping one list per key.
        repository.registryCacheMutex.withLock {
            repository.memoryModulesByListKey[cacheKey]
        }?.let { return it }
        repository.registryCacheMutex.withLock {
            repository.memoryModulesByListKey[cacheKey] = sqliteModules
        }
        return sqliteModules
    }
}
