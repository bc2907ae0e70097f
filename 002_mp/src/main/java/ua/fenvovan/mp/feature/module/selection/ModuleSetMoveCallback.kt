/*
 * Turns one drag step on a visible row into a reorder of the selected set. The target row is
 * clamped to the visible list, both rows are mapped to full-list positions, and a move transform
 * goes to onUpdateSet.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

internal class ModuleSetMoveCallback(
    private val index: Int,
    private val visibleModules: List<ModuleSetRowModule>,
    private val selectedSet: ModuleSet,
    private val module: InstalledModule,
    private val onUpdateSet: (ModuleSet, (ModuleSet) -> ModuleSet) -> Unit,
) : (Int) -> Unit {

    override fun invoke(direction: Int) {
        // Visible row positions are translated to positions in the set's full module list
        // by looking up the module abbreviations.
        val toVisible = (index + direction).coerceIn(0, visibleModules.lastIndex)
        // No move happens for a zero step or for a step clamped back onto the same row; for
        // example, index 2 of three rows with direction +1 gives toVisible 2.
        if (direction == 0 || toVisible == index) return
        val from = selectedSet.moduleAbbreviations.indexOf(module.abbreviation)
        val to = selectedSet.moduleAbbreviations.indexOf(visibleModules[toVisible].module.abbreviation)
        // Skips the update when either abbreviation is missing from the set or both map to one
        // position.
        if (from >= 0 && to >= 0 && from != to) {
            onUpdateSet(
                selectedSet,
                ModuleSetMoveLambda(from, to),
            )
        }
    }
}
