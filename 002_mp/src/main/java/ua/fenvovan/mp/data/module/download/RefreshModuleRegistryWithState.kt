/*
 * Chooses the registry passed on by a refresh: either merged with installed-module state or
 * stripped of its modules.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.registry.ModuleRegistry

internal suspend fun FenvoVanModuleDownloadRepository.moduleRegistryForRefresh(
    loadFullCachedModuleRegistry: Boolean,
    registryUpdated: Boolean,
    registry: ModuleRegistry,
): ModuleRegistry = if (
    loadFullCachedModuleRegistry &&
    (registryUpdated || registry.modules.isNotEmpty())
) {
    withInstalledModuleState(registry)
} else {
    registry.copy(modules = emptyList())
}
