package ua.fenvovan.mp.data.module.registry

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryListFilter

interface ModuleRegistryCache {
    /** Null when there is no usable cache. */
    suspend fun loadVersion(): Long?

    /** Null when there is no usable cache, so "no cache" differs from "no languages". */
    suspend fun loadRegistryLanguages(): List<String>?

    suspend fun loadModulesForLanguage(
        language: String,
        listFilter: ModuleRegistryListFilter = ModuleRegistryListFilter.VISIBLE,
    ): List<DownloadableModule>

    /**
     * Without a filter argument, the VISIBLE filter applies here.
     */
    suspend fun loadModules(
        listFilter: ModuleRegistryListFilter = ModuleRegistryListFilter.VISIBLE,
    ): List<DownloadableModule>

    suspend fun loadModulesMatching(keys: Collection<Pair<ModuleKind, String>>): List<DownloadableModule>

    /**
     * Nullable result, so callers must handle having no registry to return.
     */
    suspend fun load(): ModuleRegistry?

    suspend fun save(
        moduleRegistry: ModuleRegistry,
        uiLanguage: String = "",
    )
}
