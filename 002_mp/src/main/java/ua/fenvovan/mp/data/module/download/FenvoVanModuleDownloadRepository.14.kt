/*
 * Supplies the module registry and the list of installed modules from several sources. A registry
 * is read from the registry cache first, or else parsed from a file in the cache file system and
 * then saved back into the registry cache. Each reload from that file empties the in-memory
 * language and per-list module caches. Downloaded registry payloads may be plain JSON or a ZIP
 * archive holding it. Installed modules merge database records with a file scan, and database
 * records win on duplicates.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.ZipArchiveExtractor
import ua.fenvovan.mp.data.module.catalog.InstalledModuleFileScanner
import ua.fenvovan.mp.data.module.registry.ModuleRegistryCache
import ua.fenvovan.mp.data.module.registry.FenvoVanRegistryParser
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryListFilter
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository

class FenvoVanModuleDownloadRepository(
    private val registryParser: FenvoVanRegistryParser,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val registryCache: ModuleRegistryCache,
    private val registryCacheUiLanguage: () -> String,
    private val cacheFileSystem: FileSystem,
    private val installedModuleFileScanner: InstalledModuleFileScanner,
    private val zipArchiveExtractor: ZipArchiveExtractor,
    private val logger: Logger? = null,
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {
    private var memoryRegistryLanguages: List<String>? = null
    /**
     * Module lists keyed by listCacheKey, so each filter and language pair is held apart.
     */
    private val memoryModulesByListKey = mutableMapOf<String, List<DownloadableModule>>()

    /**
     * Returns null when neither source has a registry, or when reading, parsing or saving fails;
     * the error is only logged.
     */
    private suspend fun loadCachedModuleRegistryOrNull(): ModuleRegistry? {
        registryCache.load()?.let { return it }
        if (!cacheFileSystem.exists(REGISTRY_RELATIVE_PATH)) return null
        return runCatching {
            val payload = cacheFileSystem.read(REGISTRY_RELATIVE_PATH).decodeToString()
            registryParser.parse(payload).also { registry ->
                clearMemoryRegistryCache()
                registryCache.save(registry, registryCacheUiLanguage())
            }
        }.onFailure { error ->
            logger?.log("Cached module registry could not be loaded: ${error.withCauses()}")
        }.getOrNull()
    }

    private fun clearMemoryRegistryCache() {
        memoryRegistryLanguages = null
        memoryModulesByListKey.clear()
    }

    /**
     * A language of " EN " yields the filter name followed by ":en"; a null language leaves only
     * the trailing colon.
     */
    private fun listCacheKey(language: String?, listFilter: ModuleRegistryListFilter): String =
        "${listFilter.name}:${language?.trim()?.lowercase().orEmpty()}"

    // The payload is either plain JSON or a ZIP archive holding the JSON registry.
    private fun decodeRegistryPayload(data: ByteArray): String {
        val decoded = data.decodeToString()
        // Only a leading brace, after whitespace, counts as JSON; any other payload goes to the
        // ZIP extractor.
        if (decoded.trimStart().startsWith("{")) return decoded
        val zipEntry = zipArchiveExtractor.extract(data)
            .filterNot { it.directory }
            .firstOrNull { entry ->
                val name = entry.path.replace('\\', '/').substringAfterLast('/').lowercase()
                // Picks the first file entry whose name matches; backslashes are normalised, so
                // "data\Registry.JSON" becomes "registry.json" and is accepted.
                name == "registry.json" || name == "registry" || name.endsWith(".json")
            } ?: throw ModuleDownloadException("Downloaded registry ZIP does not contain a JSON registry.")
        return zipEntry.data.decodeToString()
    }

    private suspend fun listInstalledModules(): List<InstalledModule> {
        val databaseInstalledModules = ModuleKind.entries
            .flatMap { kind -> moduleCatalogRepository.listInstalledModules(kind) }
        val databaseKeys = databaseInstalledModules
            .map { module -> module.kind to module.abbreviation.lowercase() }
            .toSet()
        val fileInstalledModules = installedModuleFileScanner.listInstalledModules()
            .filter { module ->
                module.kind != ModuleKind.BIBLE && (module.kind to module.abbreviation.lowercase()) !in databaseKeys
            }
        return databaseInstalledModules + fileInstalledModules
    }

    private companion object {
        /**
         * Relative to cacheFileSystem, used for both the existence check and the read.
         */
        private const val REGISTRY_RELATIVE_PATH = "module-registry/registry.json"
    }
}
