/*
 * Reads module registry sources from a cache file system or from a classic persisted file,
 * downloads registry bytes over HTTP under a timeout, and builds a version-only registry for
 * refresh. The cached registry JSON is read first. The classic file's sources are passed to
 * persistRegistrySources under the cached version, or 0 when none resolves. Load failures are
 * logged with their causes and become empty lists instead of exceptions. Downloads run on the IO
 * dispatcher and need httpDownloader to be set.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.UrlDownloadProgress
import ua.fenvovan.mp.data.module.registry.FenvoVanRegistryParser
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

internal class FenvoVanModuleDownloadRepository(
    private val fileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val httpDownloader: UrlDownloader? = null,
    private val registryFetcher: ModuleRegistryFetcher? = null,
    private val logger: Logger? = null,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    private val registryParser = FenvoVanRegistryParser()
    private val dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider()

    /**
     * Any exception from exists, read, decoding or parsing is logged and yields an empty list, and
     * a missing cache file also gives an empty list.
     */
    private suspend fun loadRegistrySourcesFromCachedRegistryJson(): List<ModuleRegistrySource> = runCatching {
        if (cacheFileSystem.exists("module-registry/registry.json")) {
            registryParser.parse(cacheFileSystem.read("module-registry/registry.json").decodeToString()).registrySources
        } else {
            emptyList()
        }
    }.onFailure { error ->
        logger?.log("Cached module registry json sources could not be loaded: ${error.withCauses()}")
    }.getOrDefault(emptyList())

    private suspend fun loadRegistrySourcesFromLegacyClassicFile(): List<ModuleRegistrySource> = runCatching {
        val legacyPath = "modules/persisted_registry.json"
        if (fileSystem.exists(legacyPath)) {
            val sources = registryParser.parsePersistedRegistrySources(
                fileSystem.read(legacyPath).decodeToString(),
            )
            // Only non-empty results are persisted and logged, so an empty classic file returns an
            // empty list and leaves the cache untouched.
            if (sources.isNotEmpty()) {
                // Copy the classic sources into the current cache under the cached registry version.
                persistRegistrySources(resolveCachedModuleRegistryVersion() ?: 0L, sources)
                logger?.log(
                    "Migrated ${sources.size} module registry source(s) from classic " + legacyPath,
                )
            }
            sources
        } else {
            emptyList()
        }
    }.onFailure { error ->
        logger?.log("Classic persisted registry sources could not be loaded: ${error.withCauses()}")
    }.getOrDefault(emptyList())

    private suspend fun downloadRegistryBytes(
        url: String,
        onProgress: suspend (UrlDownloadProgress) -> Unit,
    ): ByteArray {
        // The null check sits inside withTimeout, so a missing downloader throws
        // IllegalArgumentException to the caller. A download longer than the timeout throws
        // TimeoutCancellationException, and neither case is caught here.
        return withContext(dispatcherProvider.io) {
            withTimeout(registryDownloadTimeoutMs) {
                val downloader = requireNotNull(httpDownloader) { "Module registry downloader is not configured." }
                downloader.downloadWithProgress(url, onProgress = onProgress)
            }
        }
    }

    /**
     * Without the full flag no module data is read: a cached version of 42 gives
     * ModuleRegistry(version = 42, modules = empty), and null is returned when no version
     * resolves.
     */
    suspend fun loadCachedModuleRegistryForRefresh(
        loadFullCachedModuleRegistry: Boolean,
    ): ModuleRegistry? {
        if (loadFullCachedModuleRegistry) {
            return loadCachedModuleRegistryOrNull()
        }

        val version = resolveCachedModuleRegistryVersion()
        if (version != null) {
            logger?.log(
                "Module registry refresh: using cached version handle version=$version without loading all modules",
            )
            return ModuleRegistry(
                version = version,
                modules = emptyList(),
            )
        }

        return null
    }

    private companion object {
        /**
         * Milliseconds; one limit covers the whole download, progress callbacks included.
         */
        const val registryDownloadTimeoutMs = 30_000L
    }
}
