/*
 * Serves as the extra registry repository when extra registries are not available: listing and
 * refresh calls return empty lists, and deletion does nothing.
 */
package ua.fenvovan.mp.domain.module.registry.extra

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

object EmptyExtraModuleRegistryRepository : ExtraModuleRegistryRepository {
    override suspend fun listRegistries(): List<ExtraModuleRegistry> = emptyList()

    override suspend fun listDownloadableModules(): List<DownloadableModule> = emptyList()

    override suspend fun refreshAllRegistries(): List<ExtraModuleRegistry> = emptyList()

    /**
     * Fetching and saving have no registry to return, so both throw ExtraModuleRegistryException
     * instead.
     */
    override suspend fun fetchRegistry(url: String): ExtraModuleRegistry {
        throw ExtraModuleRegistryException("Extra module registries are not available")
    }

    override suspend fun saveRegistry(registry: ExtraModuleRegistry): ExtraModuleRegistry {
        throw ExtraModuleRegistryException("Extra module registries are not available")
    }

    override suspend fun deleteRegistry(fileName: String) = Unit

    /**
     * No URL is ever stored here, so none can already be added.
     */
    override suspend fun isUrlAlreadyAdded(
        url: String,
        exceptFileName: String?,
    ): Boolean = false
}
