/*
 * Four states of the registry refresh control, hidden through failed.
 */
package ua.fenvovan.mp.feature.module

enum class ModuleManagementRegistryRefreshControl {
    HIDDEN,
    PROGRESSING,
    READY,
    FAILED,
}
