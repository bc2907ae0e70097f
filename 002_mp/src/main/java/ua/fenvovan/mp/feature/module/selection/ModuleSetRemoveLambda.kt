/*
 * A transform that returns a copy of the set without this module's abbreviation; if the
 * abbreviation is absent, the list keeps the same entries.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

internal class ModuleSetRemoveLambda(
    private val module: InstalledModule,
) : (ModuleSet) -> ModuleSet {

    override fun invoke(set: ModuleSet): ModuleSet =
        set.copy(moduleAbbreviations = set.moduleAbbreviations - module.abbreviation)
}
