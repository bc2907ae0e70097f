/*
 * Models refresh progress: Downloading carries an optional fraction, and Available carries the
 * registry plus whether it was updated.
 */
package ua.fenvovan.mp.domain.module.registry

sealed interface ModuleRegistryRefresh {
    data class Downloading(
        val fraction: Float?,
    ) : ModuleRegistryRefresh

    data class Available(
        val moduleRegistry: ModuleRegistry,
        val registryUpdated: Boolean,
    ) : ModuleRegistryRefresh
}
