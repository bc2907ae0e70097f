package ua.fenvovan.mp.feature.bookset

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.dialog.ManagedListItem
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.domain.bookset.CustomBookSet

/**
 * The [ManagedListItem] body for one saved set row. Outside selection mode the row is marked when
 * it is the draft selection to apply; in selection mode it is marked when it is among the sets
 * selected for changes. Each gesture sends the matching [CustomBookSetsUiEvent] for the row's set.
 */
internal class ManagedSetItemContent(
    private val items: List<CustomBookSet>,
    private val state: CustomBookSetsState,
    private val onEvent: (CustomBookSetsUiEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val set = items[index]
        // Exactly one of these two flags can be true, because selectionMode decides which test
        // applies. A row therefore never shows both marks at once.
        val selectedForApply = !state.selectionMode && state.draftSelectedId == set.id
        val selectedForMutate = state.selectionMode && set.id in state.mutateSelectedIds
        // Each handler captures this row's set id. Every event then names the set that was
        // composed here, and the index is not looked up again.
        ManagedListItem(
            title = set.name,
            selectedForApply = selectedForApply,
            selectedInActionMode = selectedForMutate,
            modifier =
                Modifier.managedListItemGestures(
                    selectionMode = state.selectionMode,
                    onSelectForApply = { onEvent(CustomBookSetsUiEvent.SelectForApply(set.id)) },
                    onToggleInSelection = {
                        onEvent(CustomBookSetsUiEvent.ToggleInSelection(set.id))
                    },
                    onEnterSelection = { onEvent(CustomBookSetsUiEvent.EnterSelection(set.id)) },
                    onDoubleTap = { onEvent(CustomBookSetsUiEvent.DoubleTapSet(set.id)) },
                ),
        )
    }
}
