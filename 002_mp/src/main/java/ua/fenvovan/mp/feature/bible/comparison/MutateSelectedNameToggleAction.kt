/*
 * Toggles the captured module set's name in the state's mutateSelectedNames and sends the
 * resulting collection to onEvent as a MutateSelectedNamesChanged event, without changing the
 * state here.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

internal class MutateSelectedNameToggleAction(
    private val onEvent: (BibleModuleSetForComparisonUiEvent) -> Unit,
    private val state: BibleModuleSetForComparisonState,
    private val moduleSet: ModuleSet,
) : (() -> Unit) {
    override fun invoke() {
        onEvent(
            BibleModuleSetForComparisonUiEvent.MutateSelectedNamesChanged(
                if (state.mutateSelectedNames.contains(moduleSet.name)) {
                    state.mutateSelectedNames - moduleSet.name
                } else {
                    state.mutateSelectedNames + moduleSet.name
                },
            ),
        )
    }
}
