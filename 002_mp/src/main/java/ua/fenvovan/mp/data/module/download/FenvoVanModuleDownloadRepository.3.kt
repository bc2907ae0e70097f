/*
 * Serves the module registry, install and uninstall contracts from one object that keeps an
 * in-memory copy of the registry, its cache time and its language list next to the disk cache in
 * registryCache. Each registry read shown here switches to the IO dispatcher and takes
 * registryCacheMutex before touching that state. The remote registry, archive downloader and
 * manifest sources are built from bibleRepositoryUrl unless overrides are passed in. Download
 * progress is tracked in mutable fields for the active id, a cancellation deferred and the
 * cancelling id.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.data.module.registry.ModuleRegistryCache
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

class FenvoVanModuleDownloadRepository(
    private val dispatcherProvider: DispatcherProvider,
    private val appDirectories: AppDirectories,
    private val registryCache: ModuleRegistryCache,
    private val moduleDownloadSettingsRepository: ModuleDownloadSettingsRepository,
    private val initialMemoryRegistry: ModuleRegistry? = null,
    private val initialMemoryCachedAtEpochMillis: Long? = null,
    private val initialMemoryRefreshedInProcess: Boolean = false,
    private val bibleRepositoryUrl: String = XiphosModuleRepositories.biblesSetUrl,
    private val registryCacheMutex: Mutex = Mutex(),
    remoteRegistryDataSourceOverride: RemoteModuleRegistryDataSource? = null,
    moduleArchiveDownloaderOverride: ModuleArchiveDownloader? = null,
    moduleManifestDataSourceOverride: ModuleManifestDataSource? = null,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    private val remoteRegistryDataSource = remoteRegistryDataSourceOverride ?: RemoteModuleRegistryDataSource(
        sourceUrl = bibleRepositoryUrl,
    )
    private val moduleArchiveDownloader = moduleArchiveDownloaderOverride ?: ModuleArchiveDownloader()
    private val moduleManifestDataSource = moduleManifestDataSourceOverride ?: ModuleManifestDataSource(
        sourceUrl = bibleRepositoryUrl,
    )
    private var activeDownloadId: String? = null
    /**
     * Starts as a fresh deferred that has not completed.
     */
    private var activeDownloadCancellation = CompletableDeferred<Unit>()
    private var cancellingDownloadId: String? = null

    /**
     * The memory fields start from the constructor's initial values, so a null
     * initialMemoryRegistry means nothing is preloaded.
     */
    private var memoryRegistry: ModuleRegistry? = initialMemoryRegistry
    private var memoryRegistryCachedAtEpochMillis: Long? = initialMemoryCachedAtEpochMillis
    private var memoryRegistryRefreshedInProcess: Boolean = initialMemoryRefreshedInProcess
    /**
     * Always starts null, so the first language lookup reads from registryCache.
     */
    private var memoryRegistryLanguages: List<String>? = null

    override suspend fun loadCachedModuleRegistry(): ModuleRegistry? = withContext(dispatcherProvider.io) {
        val registry = registryCacheMutex.withLock {
            // A null result returns null at once and skips the installed-state step.
            loadCachedModuleRegistryOrNull()
        } ?: return@withContext null
        // Marking installed modules runs after the lock is released.
        registry.withInstalledModuleState()
    }

    override suspend fun loadCachedModuleRegistryVersion(): Long? = withContext(dispatcherProvider.io) {
        registryCacheMutex.withLock {
            resolveCachedModuleRegistryVersion()
        }
    }

    override suspend fun loadCachedModuleRegistryLanguages(): List<String> = withContext(dispatcherProvider.io) {
        registryCacheMutex.withLock {
            // An empty in-memory list is treated like a missing one and falls through to the disk
            // cache.
            memoryRegistryLanguages?.takeIf { values -> values.isNotEmpty() }?.let { values ->
                return@withContext values
            }

            // Blank entries are dropped; if nothing is left, or nothing is stored, the result is
            // null and the next step runs.
            registryCache.loadRegistryLanguages()
                ?.filter { value -> value.isNotBlank() }
                ?.takeIf { values -> values.isNotEmpty() }
                ?.let { values ->
                    memoryRegistryLanguages = values
                    return@withLock values
                }

            // Load the full registry, then read the cached languages again.
            loadCachedModuleRegistryOrNull()
            registryCache.loadRegistryLanguages()
                ?.filter { value -> value.isNotBlank() }
                ?.takeIf { values -> values.isNotEmpty() }
                ?.let { values ->
                    memoryRegistryLanguages = values
                    return@withLock values
                }

            // memoryRegistryLanguages stays as it was, so the next call tries the disk cache
            // again.
            emptyList()
        }
    }

}
