/*
 * Pairs a versioned module catalog with its registry sources, empty by default.
 */
package ua.fenvovan.mp.domain.module.registry

data class ModuleRegistry(
    val version: Long,
    val modules: List<DownloadableModule>,
    val registrySources: List<ModuleRegistrySource> = emptyList(),
)
