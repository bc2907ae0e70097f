package ua.fenvovan.mp.domain.profile.moduleselection

import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Module-selection preferences for one kind.
 */
data class ModuleSelectionPreferences(
    val kind: ModuleKind,
    val mode: ModuleSelectionTab = ModuleSelectionTab.LIST,
    val language: String? = null,
    val selectedSetName: String? = null,
)
