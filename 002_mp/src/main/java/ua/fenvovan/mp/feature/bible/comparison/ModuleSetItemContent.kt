/*
 * Renders one module set row of a lazy list, chosen by index, and turns its gestures into UI
 * events sent through onEvent. How the row is highlighted depends on the shared state: outside
 * selection mode a row matches the draft selected name, and in selection mode it is one of the
 * names chosen for mutation. Toggling builds a new name set from the current state and passes it
 * in an event; nothing is changed in place.
 */
package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.dialog.ManagedListItem
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

internal class ModuleSetItemContent(
    private val items: List<ModuleSet>,
    private val state: BibleModuleSetForComparisonState,
    private val onEvent: (BibleModuleSetForComparisonUiEvent) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {

    /**
     * Returns a copy of the mutate selection with the name flipped: from {"A","B"}, toggling "B"
     * gives {"A"} and toggling "C" gives {"A","B","C"}.
     */
    private fun toggledMutateNames(name: String): Set<String> {
        val names = state.mutateSelectedNames.toSet()
        return if (name in names) names - name else names + name
    }

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val moduleSet = items[index]
        // The two flags cannot both be true, because this one needs selectionMode off and the next
        // needs it on.
        val selectedForApply = !state.selectionMode && moduleSet.name == state.draftSelectedName
        val selectedForMutate = state.selectionMode && state.mutateSelectedNames.contains(moduleSet.name)
        ManagedListItem(
            title = moduleSet.name,
            selectedForApply = selectedForApply,
            selectedForMutate = selectedForMutate,
            modifier = managedListItemGestures(
                modifier = Modifier,
                selectionMode = state.selectionMode,
                onLongPress = { onEvent(BibleModuleSetForComparisonUiEvent.ShowActions(moduleSet.name)) },
                onClick = { onEvent(BibleModuleSetForComparisonUiEvent.ShowActions(moduleSet.name)) },
                onCheckedChange = {
                    onEvent(BibleModuleSetForComparisonUiEvent.MutateSelectedNamesChanged(toggledMutateNames(moduleSet.name)))
                },
                // In selection mode a tap toggles the set; otherwise it selects and applies it at once.
                onClickAction = {
                    if (state.selectionMode) {
                        onEvent(BibleModuleSetForComparisonUiEvent.MutateSelectedNamesChanged(toggledMutateNames(moduleSet.name)))
                    } else {
                        // The draft name is updated first, then the apply event is sent for the
                        // same name.
                        onEvent(BibleModuleSetForComparisonUiEvent.DraftSelectedNameChanged(moduleSet.name))
                        onEvent(BibleModuleSetForComparisonUiEvent.ApplySetSelection(moduleSet.name))
                    }
                },
            ),
            supportingText = moduleSet.moduleAbbreviations.takeIf { it.isNotEmpty() }?.joinToString(", "),
        )
    }
}
