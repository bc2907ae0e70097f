package ua.fenvovan.mp.domain.profile.moduleselection

import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Modules of one kind that should be hidden.
 */
data class HiddenModules(
    val kind: ModuleKind,
    val moduleAbbreviations: List<String>,
)
