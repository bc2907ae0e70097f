/*
 * Four pages the module management flow can show.
 */
package ua.fenvovan.mp.feature.module

enum class ModuleManagementPage {
    DIRECTION_CHOOSER,
    MODULES,
    EXTRA_REGISTRIES,
    COMPOSITE_BIBLE,
}
