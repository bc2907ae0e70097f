/*
 * Serves module registry data from a cache layer, keeping lists it has already loaded in an
 * in-memory map keyed by list filter. Each load runs on the io dispatcher. The list loader checks
 * the map first, then reads the registry cache, and stores the result for later calls. A mutex
 * guards every map access. refreshModuleRegistry streams progress updates and then a single
 * Available event carrying the registry chosen after resolution.
 */
package ua.fenvovan.mp.data.module.download

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.Pair
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.data.module.registry.ModuleRegistryCache
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryListFilter
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRefresh
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

@StabilityInferred(parameters = 0)
class FenvoVanModuleDownloadRepository(
    private val dispatcherProvider: DispatcherProvider,
    private val registryCache: ModuleRegistryCache,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {
    /**
     * Guards memoryModulesByListKey; each access takes the lock separately, so other callers can
     * run between a lookup and the later store.
     */
    private val registryCacheMutex = Mutex()
    /**
     * A plain map that is only read or written while registryCacheMutex is held.
     */
    private val memoryModulesByListKey = mutableMapOf<String, List<DownloadableModule>>()

    override suspend fun loadCachedListedDownloadableModules(
        listFilter: ModuleRegistryListFilter,
    ): List<DownloadableModule> = withContext(dispatcherProvider.io) {
        // A null language makes this key stand for the filter-only list, apart from per-language
        // lists.
        val cacheKey = listCacheKey(language = null, listFilter = listFilter)
        registryCacheMutex.withLock {
            memoryModulesByListKey[cacheKey]
        }?.let { return@withContext it }

        // The map is checked again under the lock before the cache read, and the cache read runs
        // while the lock is held, so other map users wait for it.
        val sqliteModules = registryCacheMutex.withLock {
            memoryModulesByListKey[cacheKey] ?: registryCache.loadModules(listFilter)
        }
        // Another caller may have filled the cache while the modules were loading.
        registryCacheMutex.withLock {
            memoryModulesByListKey[cacheKey]
        }?.let { return@withContext it }
        registryCacheMutex.withLock {
            memoryModulesByListKey[cacheKey] = sqliteModules
        }
        sqliteModules
    }

    override suspend fun loadCachedDownloadableModulesForLanguage(
        language: String,
        listFilter: ModuleRegistryListFilter,
    ): List<DownloadableModule> = withContext(dispatcherProvider.io) {
        loadCachedDownloadableModulesForLanguageInternal(
            language = language,
            listFilter = listFilter,
        )
    }

    override suspend fun loadCachedDownloadableModulesMatching(
        keys: Collection<Pair<ModuleKind, String>>,
    ): List<DownloadableModule> = withContext(dispatcherProvider.io) {
        loadCachedDownloadableModulesMatchingInternal(keys)
    }

    override suspend fun withInstalledModuleState(
        modules: List<DownloadableModule>,
    ): List<DownloadableModule> = withContext(dispatcherProvider.io) {
        // The public entry point always asks for a rescan of installed files, running on the io
        // dispatcher.
        withInstalledModuleState(modules, rescanInstalledFiles = true)
    }

    override fun refreshModuleRegistry(
        force: Boolean,
        loadFullCachedModuleRegistry: Boolean,
    ): Flow<ModuleRegistryRefresh> = channelFlow {
        // The cached registry is read before resolution so resolveRegistry can start from it.
        val cachedModuleRegistry = withContext(dispatcherProvider.io) {
            loadCachedModuleRegistry(loadFullCachedModuleRegistry)
        }

        val (registry, registryUpdated) = resolveRegistry(
            cachedModuleRegistry,
            forceRefresh = force,
            onProgress = { progress -> send(progress) },
        )
        // Example: with a full load requested and the cache returning null, it falls back to
        // registry, which is passed through remember() only if registryUpdated is true.
        val moduleRegistry = withContext(dispatcherProvider.io) {
            if (loadFullCachedModuleRegistry) {
                loadCachedModuleRegistry(loadAllModules = true)
            } else {
                null
            } ?: if (registryUpdated) {
                registry.remember()
            } else {
                registry
            }
        }

        // Sent once, after all progress updates, as the last event of the flow.
        send(
            ModuleRegistryRefresh.Available(
                moduleRegistry = moduleRegistry,
                registryUpdated = registryUpdated,
            ),
        )
    }

}
