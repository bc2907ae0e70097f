/*
 * A transform applied to a set that moves the abbreviation at fromFull to toFull using moved, and
 * returns a copy holding that list.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

internal class ModuleSetMoveLambda(
    private val fromFull: Int,
    private val toFull: Int,
) : (ModuleSet) -> ModuleSet {

    override fun invoke(set: ModuleSet): ModuleSet =
        set.copy(moduleAbbreviations = set.moduleAbbreviations.moved(fromFull, toFull))
}
