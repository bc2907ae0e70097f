/*
 * Chooses which module registry sources to use, and saves and reloads the source list taken from a
 * downloaded registry. resolveActiveRegistrySources checks four places in turn: the persisted
 * file, the cached registry JSON, the legacy Classic file, and finally the built-in sources. Each
 * candidate list is first filtered to the test or production mode fixed by useTestRegistry.
 * persistRegistrySources writes the same cache path that loadPersistedRegistrySources reads, so
 * after a successful write later resolutions prefer those sources. Read and write failures are
 * logged and treated as no data rather than thrown.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.module.registry.FenvoVanRegistryParser
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

class FenvoVanModuleDownloadRepository(
    registryUrl: String = DefaultRegistryUrl,
    database: FenvovanDatabase? = null,
    cacheFileSystem: FileSystem? = null,
    private val logger: Logger? = null,
    private val registrySources: List<ModuleRegistrySource> = listOf(
        ModuleRegistrySource(
            url = registryUrl,
        priority = DefaultRegistrySourcePriority,
        test = (registryUrl != DefaultRegistryUrl && registryUrl != ProductionRegistryUrl) || registryUrl.startsWith("http://127.0.0.1:")
        ),
    ),
    private val httpGet: suspend (String) -> HttpResponse = { url ->
        HttpGateway().use { gateway -> gateway.get(url) }
    },
    private val zipExtractor: ZipExtractor = MultiFormatArchiveExtractor(),
    private val registryParser: FenvoVanRegistryParser = FenvoVanRegistryParser(),
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {
    private val moduleDatabase = LazyModuleDatabase(database)
    private val cacheFileSystem: FileSystem = cacheFileSystem ?: defaultFileSystem()
    // Unknown keys are ignored, so persisted files containing extra fields still decode, and
    // default values are written out in full.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    // True if any built-in source is a test source, which puts every lookup in test mode,
    // including persisted and cached ones.
    private val useTestRegistry = registrySources.any { it.test }

    // Returns the first non-empty tier, sorted ascending by priority; for example, priorities 3
    // and 1 come back as 1, 3.
    private suspend fun resolveActiveRegistrySources(): List<ModuleRegistrySource> {
        // Priority 1: persisted URLs from the most recent downloaded registry.
        val persisted = forActiveRegistryMode(loadPersistedRegistrySources())
        if (persisted.isNotEmpty()) {
            return persisted
                .sortedBy { it.priority }
        }
        // Priority 1.5: URLs from the cached registry JSON.
        val fromCachedJson = forActiveRegistryMode(loadRegistrySourcesFromCachedRegistryJson())
        if (fromCachedJson.isNotEmpty()) {
            return fromCachedJson
                .sortedBy { it.priority }
        }
        // Priority 1.6: URLs from the legacy Classic file.
        val fromLegacyFile = forActiveRegistryMode(loadRegistrySourcesFromLegacyClassicFile())
        if (fromLegacyFile.isNotEmpty()) {
            return fromLegacyFile
                .sortedBy { it.priority }
        }
        // Priority 2: built-in sources; all of them when none matches the active registry mode.
        val builtIn = forActiveRegistryMode(registrySources)
        return builtIn.ifEmpty { registrySources }
            .sortedBy { it.priority }
    }

    // Keeps a source only if its test flag matches the active mode and it has a url or infoUrl; a
    // test source with both blank is dropped.
    private fun forActiveRegistryMode(sources: List<ModuleRegistrySource>): List<ModuleRegistrySource> =
        sources.filter { source ->
            source.test == useTestRegistry && (source.url.isNotBlank() || source.infoUrl.isNotBlank())
        }

    private suspend fun persistRegistrySources(version: Long, sources: List<ModuleRegistrySource>) {
        // An empty list leaves any earlier persisted file untouched.
        if (sources.isEmpty()) return
        runCatching {
            val dto = PersistedRegistryDto(
                version = version,
                sources = sources.map { source ->
                    PersistedRegistrySourceDto(
                        url = source.url,
                        infoUrl = source.infoUrl,
                        test = source.test,
                        priority = source.priority,
                    )
                },
            )
            cacheFileSystem.writeAtomically(
                path = "module-registry/persisted_registry.json",
                bytes = json.encodeToString(PersistedRegistryDto.serializer(), dto).encodeToByteArray(),
            )
            logger?.log("Persisted ${sources.size} module registry source(s) from downloaded registry version=$version")
        }.onFailure { throwable ->
            logger?.log("Module registry sources could not be persisted: ${throwable.withCauses()}")
        }
    }

    private suspend fun loadPersistedRegistrySources(): List<ModuleRegistrySource> {
        return runCatching {
            // A missing file gives an empty list, so resolution falls through to the cached JSON
            // tier.
            if (!cacheFileSystem.exists("module-registry/persisted_registry.json")) return@runCatching emptyList()
            registryParser.parsePersistedRegistrySources(
                cacheFileSystem.read("module-registry/persisted_registry.json").decodeToString(),
            )
        }.getOrElse { throwable ->
            logger?.log("Persisted module registry sources could not be loaded: ${throwable.withCauses()}")
            emptyList()
        }
    }

}
