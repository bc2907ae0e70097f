/*
 * Names the module set editor's two pages: editing a set and picking modules to add.
 */
package ua.fenvovan.mp.feature.module.selection

enum class ModuleSetEditorScreen {
    EDIT_SET,
    ADD_MODULES,
}
