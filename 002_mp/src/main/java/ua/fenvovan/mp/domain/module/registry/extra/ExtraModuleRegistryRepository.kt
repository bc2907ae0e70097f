package ua.fenvovan.mp.domain.module.registry.extra

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

/**
 * Every member suspends, so it must be called from a coroutine. Registries are addressed by their
 * fileName, both for deletion and for excluding one from the duplicate-URL check.
 */
interface ExtraModuleRegistryRepository {
    /** Known registries. */
    suspend fun listRegistries(): List<ExtraModuleRegistry>

    /** Flat list of downloadable modules across all known registries. */
    suspend fun listDownloadableModules(): List<DownloadableModule>

    /** Re-fetch all known registries. */
    suspend fun refreshAllRegistries(): List<ExtraModuleRegistry>

    /** Fetch a registry by URL. */
    suspend fun fetchRegistry(url: String): ExtraModuleRegistry

    /** Save a registry and return the saved one. */
    suspend fun saveRegistry(registry: ExtraModuleRegistry): ExtraModuleRegistry

    /** Remove a registry by its registry fileName. */
    suspend fun deleteRegistry(fileName: String)

    /** Whether the URL is already added, optionally ignoring the registry with [exceptFileName]. */
    suspend fun isUrlAlreadyAdded(url: String, exceptFileName: String? = null): Boolean
}
