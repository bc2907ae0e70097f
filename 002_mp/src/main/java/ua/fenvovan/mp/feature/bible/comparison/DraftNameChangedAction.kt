/*
 * Forwards a DraftSelectedNameChanged event carrying the captured module set's name to onEvent
 * each time this no-argument action is invoked.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

internal class DraftNameChangedAction(
    private val onEvent: (BibleModuleSetForComparisonUiEvent) -> Unit,
    private val moduleSet: ModuleSet,
) : (() -> Unit) {
    override fun invoke() {
        onEvent(BibleModuleSetForComparisonUiEvent.DraftSelectedNameChanged(moduleSet.name))
    }
}
