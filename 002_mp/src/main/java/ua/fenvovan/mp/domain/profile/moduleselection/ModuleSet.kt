package ua.fenvovan.mp.domain.profile.moduleselection

import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * A named collection of modules of one kind.
 */
data class ModuleSet(
    val kind: ModuleKind,
    val name: String,
    /** Abbreviations of the modules in the set. */
    val moduleAbbreviations: List<String>,
)
