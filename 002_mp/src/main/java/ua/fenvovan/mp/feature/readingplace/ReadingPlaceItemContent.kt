/*
 * Builds one row from items[index]: two highlight flags come from the shared ReadingPlacesState,
 * and four remembered click objects turn gestures into ReadingPlacesUiEvent values carrying the
 * place id, handed with selectionMode to managedListItemGestures.
 */
package ua.fenvovan.mp.feature.readingplace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures

// Renders one reading place row of the list, with its selection state and gestures.
class ReadingPlaceItemContent(
    private val items: List<ReadingPlaceListItem>,
    private val state: ReadingPlacesState,
    private val onEvent: (ReadingPlacesUiEvent) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this throws.
        val item = items[index]
        // Only outside selection mode can a row be highlighted as the draft to apply.
        val selectedForApply = !state.selectionMode && item.place.id == state.draftSelectedId
        // selectionMode decides which flag can be true, so both are never set; e.g. selectionMode
        // true with the id in selectedIds gives false, true.
        val selectedInActionMode = state.selectionMode && state.selectedIds.contains(item.place.id)
        // Keyed on onEvent and item, so each click object survives recomposition until either
        // changes.
        val onSelectForApply = remember(onEvent, item) { SelectForApplyClick(onEvent, item) }
        val onToggleItemSelection = remember(onEvent, item) { ToggleItemSelectionClick(onEvent, item) }
        val onEnterSelection = remember(onEvent, item) { EnterSelectionClick(onEvent, item) }
        val onDoubleTapItem = remember(onEvent, item) { DoubleTapItemClick(onEvent, item) }
        ReadingPlaceFilledRow(
            place = item.place,
            referenceLabel = item.referenceLabel,
            moduleMissing = item.moduleMissing,
            selectedForApply = selectedForApply,
            selectedInActionMode = selectedInActionMode,
            searchQuery = state.filter,
            updatedAtLabel = item.updatedAtLabel,
            modifier =
                Modifier.managedListItemGestures(
                    selectionMode = state.selectionMode,
                    onSelectForApply = onSelectForApply,
                    onToggleInSelection = onToggleItemSelection,
                    onEnterSelection = onEnterSelection,
                    onDoubleTap = onDoubleTapItem,
                ),
        )
    }
}
