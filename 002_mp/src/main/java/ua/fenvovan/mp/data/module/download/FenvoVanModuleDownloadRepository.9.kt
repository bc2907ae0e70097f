/*
 * Decides whether a cached module registry is still current by fetching a small version record,
 * and downloads the full registry when it is not. resolveRegistry is the entry point. Unless a
 * full download is forced, it asks fetchRemoteRegistryVersion, which tries each source's info URL
 * in order, returns the first parsed version and stores it in a cache file. When every source
 * fails, that function falls back to the previously stored version. Cancellation is passed on, and
 * other failures are logged.
 */
package ua.fenvovan.mp.data.module.download

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.module.registry.FenvoVanRegistryParser
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

/**
 * Implements the registry repository, installer and uninstaller roles; cacheFileSystem holds the
 * stored info version, and every log call is skipped when logger is null.
 */
class FenvoVanModuleDownloadRepository(
    private val cacheFileSystem: FileSystem,
    private val logger: Logger? = null,
    private val registryParser: FenvoVanRegistryParser = FenvoVanRegistryParser(),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    },
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    private companion object {
        const val REGISTRY_INFO_CACHE_PATH = "module-registry/registry_info.json"
    }

    private suspend fun resolveRegistry(
        cachedModuleRegistry: ModuleRegistry?,
        forceFullDownload: Boolean,
        onProgress: suspend (Float) -> Unit = {},
    ): ResolvedRegistry {
        // An equal version counts as current, so remote 7 against cached 7 returns the cache
        // unchanged. A null remote version falls through to a full download.
        if (!forceFullDownload && cachedModuleRegistry != null) {
            val remoteVersion = fetchRemoteRegistryVersion()
            if (remoteVersion != null && remoteVersion <= cachedModuleRegistry.version) {
                return ResolvedRegistry(
                    registry = cachedModuleRegistry,
                    updated = false,
                )
            }
        }

        logger?.log(
            "Module registry full download started." +
                (if (forceFullDownload) " (forced)" else "") +
                cachedModuleRegistry?.let { cached -> " cachedVersion=${cached.version}" }.orEmpty(),
        )
        val registry = downloadRegistryFromSources(cachedModuleRegistry, onProgress)
        // Compared with the cache, so a full download that returns version 5 over a cached 5
        // reports updated=false.
        val updated = cachedModuleRegistry == null || registry.version > cachedModuleRegistry.version
        logger?.log("Module registry full download finished: version=${registry.version}, updated=$updated")
        return ResolvedRegistry(
            registry = registry,
            updated = updated,
        )
    }

    private suspend fun fetchRemoteRegistryVersion(): Long? {
        var lastError: Throwable? = null
        resolveActiveRegistrySources().forEach { source ->
            val url = source.infoUrl.trim()
            // Sources with a blank info URL are skipped and don't set lastError.
            if (url.isBlank()) return@forEach

            try {
                val body = downloadRegistryBytes(url) {}.decodeToString()
                val version = registryParser.parseInfo(body)
                // Stored so a later run with every source down can still compare against this
                // version.
                cacheRegistryInfoVersion(version)
                return version
            } catch (error: Throwable) {
                // Timeouts count as a failed source; any other cancellation propagates.
                if (error is CancellationException && error !is TimeoutCancellationException) {
                    throw error
                }
                // Only the most recent failure is kept, for the log below.
                lastError = error
                logger?.log(
                    "Module registry info source failed: $url: ${error.withCauses()}",
                )
            }
        }

        // The version saved by an earlier successful fetch stands in for the remote one, which can
        // skip the full download.
        val cachedVersion = loadCachedModuleRegistryInfoVersion()
        if (cachedVersion != null) {
            return cachedVersion
        }

        lastError?.let { error ->
            logger?.log(
                "Module registry info could not be fetched; falling back to full registry download. " +
                    "Last failure: ${error.withCauses()}",
            )
        }
        return null
    }

    private suspend fun cacheRegistryInfoVersion(version: Long) {
        try {
            val payload = json.encodeToString(
                RegistryInfoCacheDto.serializer(),
                RegistryInfoCacheDto(version = version),
            ).encodeToByteArray()
            cacheFileSystem.writeAtomically(REGISTRY_INFO_CACHE_PATH, payload)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger?.log("Module registry info cache could not be saved: ${error.withCauses()}")
        }
    }
}
