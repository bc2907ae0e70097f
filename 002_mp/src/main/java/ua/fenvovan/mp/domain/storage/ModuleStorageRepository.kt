/*
 * Declares one suspend operation that refreshes installed modules.
 */
package ua.fenvovan.mp.domain.storage

interface ModuleStorageRepository {
    suspend fun refreshInstalledModules()
}
