/*
 * Lists three module management directions, with directionChooserOptions giving all three in
 * declaration order for a chooser.
 */
package ua.fenvovan.mp.feature.module

enum class ModuleManagementDirection {
    MODULES,
    EXTRA_REGISTRIES,
    COMPOSITE_BIBLE,

    ;

    companion object {
        val directionChooserOptions: List<ModuleManagementDirection> =
            listOf(
                MODULES,
                EXTRA_REGISTRIES,
                COMPOSITE_BIBLE,
            )
    }
}
