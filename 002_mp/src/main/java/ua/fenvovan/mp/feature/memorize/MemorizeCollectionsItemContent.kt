/*
 * Renders one row of the memorize collections list as a composable item-content function. It looks
 * up the entry by index, derives its title and its two selection flags from the shared state, and
 * wires the row's gestures to UI events carrying the item id.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.dialog.ManagedListItem
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.memorize_collection_file_details

private class MemorizeCollectionsItemContent(
    private val items: List<Any>,
    private val state: MemorizeCollectionsState,
    private val onEvent: (MemorizeCollectionsUiEvent) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        itemIndex: Int,
    ) {
        // Every entry in items must be a MemorizeCollectionListItem, or this cast throws
        // ClassCastException.
        val item = items[itemIndex] as MemorizeCollectionListItem
        // A blank name such as "  " falls back to the id as the title. The two flags never both
        // hold: the draft highlight needs selectionMode false, the checked mark needs it true.
        ManagedListItem(
            item.name.ifBlank { item.id },
            !state.selectionMode && state.draftSelectedId == item.id,
            state.selectionMode && state.mutateSelectedIds.contains(item.id),
            Modifier.managedListItemGestures(
                state.selectionMode,
                { onEvent(MemorizeCollectionsUiEvent.SelectForApply(item.id)) },
                { onEvent(MemorizeCollectionsUiEvent.ToggleInSelection(item.id)) },
                { onEvent(MemorizeCollectionsUiEvent.EnterSelection(item.id)) },
                { onEvent(MemorizeCollectionsUiEvent.DoubleTapItem(item.id)) },
            ),
            stringResource(Res.string.memorize_collection_file_details, item.passageCount),
        )
    }
}
