/*
 * Declares how the module registry is loaded and how cached copies are queried, with default
 * methods built on loadCachedModuleRegistry. Listing filters modules by their hidden flag through
 * a ModuleRegistryListFilter, and key matching builds on the unfiltered listing.
 * refreshModuleRegistry returns a Flow of refresh states rather than a single result.
 */
package ua.fenvovan.mp.domain.module.registry

import kotlinx.coroutines.flow.Flow

import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Loads the remote module registry and exposes cached registry queries.
 *
 * [refreshModuleRegistry] emits:
 * - [ModuleRegistryRefresh.Downloading] with the download progress
 * - [ModuleRegistryRefresh.Available] with the registry data
 */
interface ModuleRegistryRepository {
    suspend fun loadModuleRegistry(): ModuleRegistry?
    suspend fun hasCachedModuleRegistry(): Boolean
    suspend fun loadCachedModuleRegistry(): ModuleRegistry?
    suspend fun loadCachedModuleRegistryVersion(): Long?
    suspend fun loadCachedModuleRegistryLanguages(): List<String>?
    suspend fun loadCachedDownloadableModulesForLanguage(
        language: String,
        listFilter: ModuleRegistryListFilter = ModuleRegistryListFilter.VISIBLE,
    ): List<DownloadableModule>
    /**
     * Returns an empty list when no registry is cached; otherwise it keeps the modules whose
     * hidden flag the filter accepts.
     */
    suspend fun loadCachedListedDownloadableModules(
        listFilter: ModuleRegistryListFilter = ModuleRegistryListFilter.VISIBLE,
    ): List<DownloadableModule> =
        loadCachedModuleRegistry()
            ?.modules
            ?.filter { listFilter.matches(it.hidden) }
            .orEmpty()

    suspend fun loadCachedDownloadableModulesMatching(
        keys: Collection<Pair<ModuleKind, String>>,
    ): List<DownloadableModule> {
        if (keys.isEmpty()) return emptyList()
        // Abbreviations are trimmed and lowercased, so (kind, " Abc ") matches a module
        // abbreviated "abc". Blank ones are dropped, and duplicates collapse in the set.
        val wanted = keys
            .map { (kind, abbreviation) -> kind to abbreviation.trim().lowercase() }
            .filter { (_, abbreviation) -> abbreviation.isNotEmpty() }
            .toSet()
        if (wanted.isEmpty()) return emptyList()
        // Hidden modules are searched too. Module abbreviations are lowercased but not trimmed
        // before the lookup.
        return loadCachedListedDownloadableModules(ModuleRegistryListFilter.ALL)
            .filter { module ->
                wanted.contains(module.kind to module.abbreviation.lowercase())
            }
    }

    /**
     * The default returns the list unchanged; implementations can override it.
     */
    suspend fun withInstalledModuleState(
        modules: List<DownloadableModule>,
    ): List<DownloadableModule> = modules

    fun refreshModuleRegistry(
        force: Boolean = false,
        loadFullCachedModuleRegistry: Boolean = false,
    ): Flow<ModuleRegistryRefresh>
}
