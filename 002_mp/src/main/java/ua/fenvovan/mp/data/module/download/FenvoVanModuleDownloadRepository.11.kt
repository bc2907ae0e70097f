/*
 * Downloads the module registry by trying each active registry source in order until one yields a
 * parsed registry. Progress is passed on only when the fraction changes, and a download older than
 * the cached registry is dropped in favour of the cache. On success the raw JSON, info version,
 * source list and parsed registry are written under a mutex. Failures and timeouts move on to the
 * next source, other cancellations propagate, and if nothing succeeds a ModuleDownloadException
 * carries the last error.
 */
package ua.fenvovan.mp.data.module.download

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.module.registry.ModuleRegistryCache
import ua.fenvovan.mp.data.module.registry.FenvoVanRegistryParser
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

// This file shows part of the class FenvoVanModuleDownloadRepository. This part tries the configured
// registry sources in turn, downloads the registry, caches it and reports the failures.
// Members used here, declared in other parts:
//   private suspend fun cacheRegistryInfoVersion(version: Long)
//   private suspend fun resolveActiveRegistrySources(): List<ModuleRegistrySource>
//   private suspend fun persistRegistrySources(version: Long, sources: List<ModuleRegistrySource>)
//   private suspend fun downloadRegistryBytes(url: String, onProgress: suspend (UrlDownloadProgress) -> Unit): ByteArray
//   private fun clearMemoryRegistryCache()
//   private fun decodeRegistryPayload(data: ByteArray): String
class FenvoVanModuleDownloadRepository(
    private val registrySources: List<ModuleRegistrySource>,
    private val registryParser: FenvoVanRegistryParser,
    private val logger: Logger? = null,
    private val cacheFileSystem: FileSystem = PlatformFileSystem(),
    private val registryCacheUiLanguage: () -> String = { "" },
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {
    private val registryCache = ModuleRegistryCache(
        fileSystem = cacheFileSystem,
        registryParser = registryParser,
        cacheDirectory = MODULE_REGISTRY_CACHE_DIRECTORY,
        registryFileName = MODULE_REGISTRY_CACHE_FILE,
        registrySourcesFileName = MODULE_REGISTRY_SOURCES_CACHE_FILE,
        infoFileName = MODULE_REGISTRY_INFO_CACHE_FILE,
        infoFormatVersion = MODULE_REGISTRY_INFO_FORMAT_VERSION,
        logger = logger,
    )
    // Guards the group of cache writes below, so that the raw file, info version, sources and
    // parsed cache are updated as one step.
    private val registryCacheMutex = Mutex()

    private suspend fun downloadRegistryFromSources(
        cachedModuleRegistry: ModuleRegistry?,
        onProgress: suspend (Float?) -> Unit,
    ): ModuleRegistry {
        // Separates a list with no usable URL from one where every source failed: a list whose
        // only URL is "  " ends with "No module registry source is defined."
        var attempted = false
        var lastError: Throwable? = null
        resolveActiveRegistrySources().forEach { source ->
            val registryUrl = source.url.trim()
            // Blank URLs are skipped without counting as an attempt.
            if (registryUrl.isBlank()) return@forEach
            attempted = true
            try {
                logger?.log("Module registry download source trying: $registryUrl")
                // Reports indeterminate progress at the start of each source, replacing any
                // partial fraction left by an earlier failed source.
                onProgress(null)
                // Each source keeps its own last reported progress value.
                var lastReportedFraction: Float? = null
                val downloadedRegistry = downloadRegistryBytes(
                    url = registryUrl,
                    onProgress = { progress ->
                        val fraction = progress.fraction
                        if (fraction != lastReportedFraction) {
                            // Drops repeated values: the fractions 0.5, 0.5, 0.6 are forwarded as
                            // 0.5 and 0.6.
                            lastReportedFraction = fraction
                            onProgress(fraction)
                        }
                    },
                )
                val registryJson = decodeRegistryPayload(downloadedRegistry)
                val registry = registryParser.parse(registryJson)
                // Only a strictly lower version is rejected; an equal version is accepted and
                // written again. A download of version 41 against cached version 42 returns the
                // cache.
                if (cachedModuleRegistry != null && registry.version < cachedModuleRegistry.version) {
                    logger?.log(
                        "Module registry download ignored older version from $registryUrl: " +
                            "downloaded=${registry.version}, cached=${cachedModuleRegistry.version}",
                    )
                    // Returns from the whole function, so no later source is tried after an older
                    // registry is found.
                    return@downloadRegistryFromSources cachedModuleRegistry
                }
                registryCacheMutex.withLock {
                    // Steps run in this order: raw JSON, info version, sources, clearing the
                    // in-memory copy, then saving the parsed registry for the current UI language.
                    cacheFileSystem.writeAtomically("module-registry/registry.json", registryJson.encodeToByteArray())
                    cacheRegistryInfoVersion(registry.version)
                    persistRegistrySources(registry.version, registry.registrySources)
                    clearMemoryRegistryCache()
                    registryCache.save(registry, registryCacheUiLanguage())
                }
                logger?.log("Module registry download source succeeded: $registryUrl, version=${registry.version}")
                // This non-local return leaves forEach at the first success.
                return registry
            } catch (error: CancellationException) {
                // A timeout is a CancellationException, but it counts as a failure of this source;
                // any other cancellation is rethrown so the coroutine can still be cancelled.
                if (error is TimeoutCancellationException) {
                    lastError = error
                    logger?.log("Module registry source failed: $registryUrl: ${error.withCauses()}")
                } else {
                    throw error
                }
            } catch (error: Throwable) {
                // Any other Throwable, including Errors, is recorded and the loop goes on to the
                // next source.
                lastError = error
                logger?.log("Module registry source failed: $registryUrl: ${error.withCauses()}")
            }
        }
        // Only the most recent failure is attached as the cause; earlier failures appear only in
        // the log.
        throw ModuleDownloadException(
            if (!attempted) "No module registry source is defined." else "No module registry source succeeded.",
            lastError,
        )
    }
}
