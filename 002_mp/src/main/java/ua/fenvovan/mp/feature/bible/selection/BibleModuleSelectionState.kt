/*
 * Immutable snapshot of the module picker, starting in the loading state with no modules.
 */
package ua.fenvovan.mp.feature.bible.selection

import ua.fenvovan.mp.domain.module.InstalledModule

data class BibleModuleSelectionState(
    val modules: List<InstalledModule> = emptyList(),
    val loading: Boolean = true,
    val showModuleManagementDialog: Boolean = false,
    val reloadModulesRequest: Int = 0
)
