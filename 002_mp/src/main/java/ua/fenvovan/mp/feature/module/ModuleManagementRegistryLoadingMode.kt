/*
 * Two ways the module registry is loaded: cache or network.
 */
package ua.fenvovan.mp.feature.module

enum class ModuleManagementRegistryLoadingMode {
    CACHED_MODULE_REGISTRY,
    NETWORK_DOWNLOAD,
}
