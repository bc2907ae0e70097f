/*
 * Keeps the module registry and pending install operations on a cache file system. Pending
 * installs are JSON manifests under module-operations, each pointing at staged files and an
 * operation directory named by its id. removePendingInstallOperations deletes all three for one
 * module. loadRegistry reads the cached registry under a mutex, tries a fresh resolve, and falls
 * back to the cache before failing.
 */
package ua.fenvovan.mp.data.module.download

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

@Suppress("TooManyFunctions")
class FenvoVanModuleDownloadRepository(
    private val cacheFileSystem: FileSystem,
    private val logger: Logger? = null,
    private val json: Json = Json {
        /**
         * Manifests with extra fields still decode, and absent nullable fields are read as null.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
    }
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {

    // Serializes reads of the cached registry between concurrent loadRegistry calls.
    private val registryCacheMutex = Mutex()

    // Returns how many install manifests matched. The kind is compared to kind.name and the
    // abbreviation to the manifest's, both ignoring case, so two matching manifests for one module
    // return 2.
    suspend fun removePendingInstallOperations(
        kind: ModuleKind,
        abbreviation: String
    ): Int {
        return cacheFileSystem.listFiles("module-operations")
            .filter { metadata -> metadata.path.endsWith(".json") }
            .count { metadata ->
                val manifest = runCatching {
                    json.decodeFromString(
                        PendingModuleOperationManifest.serializer(),
                        cacheFileSystem.read(metadata.path).decodeToString()
                    )
                }.getOrElse { exception ->
                    logger?.log("Pending module operation could not be checked for cleanup: ${metadata.path}: ${exception.withCauses()}")
                    // An unreadable manifest is logged, not counted, and left in place together
                    // with its staged files.
                    return@count false
                }
                if (
                    manifest.operation != "install" ||
                    !manifest.kind.equals(kind.name, ignoreCase = true) ||
                    !manifest.abbreviation.equals(abbreviation, ignoreCase = true)
                ) {
                    return@count false
                }

                manifest.stagedFiles.forEach { file ->
                    cacheFileSystem.delete(file.stagingPath)
                }
                cacheFileSystem.delete("module-operations/${manifest.id}")
                // The manifest is deleted last, so it remains for a later scan if an earlier
                // delete throws.
                cacheFileSystem.delete(metadata.path)
                true
            }
    }

    private suspend fun loadRegistry(): ModuleRegistry {
        // Only reading the cached registry is guarded by the mutex; resolving runs outside it.
        val cached = registryCacheMutex.withLock { loadCachedModuleRegistryOrNull() }
        val fresh = runCatching {
            resolveRegistry(cached, false).registry
        }.onFailure { exception ->
            if (exception is CancellationException) {
                throw exception
            }
        }
        fresh.getOrNull()?.let { return it }

        if (cached != null) {
            logger?.log("Using cached module registry after all registry sources failed.")
            return cached
        }

        // Kept as the cause of the thrown exception so callers can see why resolving failed.
        val lastFailure = fresh.exceptionOrNull()
        val failureSuffix = lastFailure?.let { " Last failure: ${it.withCauses()}" }.orEmpty()
        logger?.log("Module registry could not be downloaded and no cached registry is available.$failureSuffix")
        throw ModuleDownloadException(
            "Module registry could not be downloaded.",
            lastFailure
        )
    }

    private companion object
}
