/*
 * A registry cache that keeps nothing. Languages, the registry and its version load as null, and
 * every module query returns an empty list whatever the language, filter or keys. Save discards
 * what it is given.
 */
package ua.fenvovan.mp.data.module.registry

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryListFilter

/**
 * Registry cache that stores nothing: loads yield no data and saves are ignored.
 */
object UnavailableModuleRegistryCache : ModuleRegistryCache {
    override suspend fun loadRegistryLanguages(): List<String>? = null

    override suspend fun loadModulesForLanguage(
        language: String,
        listFilter: ModuleRegistryListFilter
    ): List<DownloadableModule> = emptyList()

    override suspend fun loadModules(
        listFilter: ModuleRegistryListFilter
    ): List<DownloadableModule> = emptyList()

    /**
     * Returns an empty list for any keys, an empty collection included.
     */
    override suspend fun loadModulesMatching(keys: Collection<Pair<ModuleKind, String>>): List<DownloadableModule> = emptyList()

    override suspend fun load(): ModuleRegistry? = null

    override suspend fun loadVersion(): Long? = null

    /**
     * Drops both the registry and the UI language, so a later load or loadVersion still returns
     * null.
     */
    override suspend fun save(
        moduleRegistry: ModuleRegistry,
        uiLanguage: String,
    ) = Unit
}
