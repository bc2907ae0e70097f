/*
 * Renders one row of the window control button configuration list from its index in items. It
 * resolves the id to a button descriptor, builds the drag-reorder helper, and connects the row's
 * select and move events to the shared draft arrangement. Each event computes a new arrangement
 * from the draft's current value and passes it to updateArrangement, together with the default ids
 * and onArrangementChanged.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState

internal class WindowControlButtonItemContent(
    private val items: List<String>,
    private val buttonsById: Map<String, WindowControlButtonDescriptor>,
    private val selectedItemIds: Set<String>,
    private val resources: WindowControlButtonConfigurationResources,
    private val reorderListState: VerticalReorderListState,
    private val reorderListScrollState: LazyListState,
    private val draftArrangement: MutableState<WindowControlButtonArrangement>,
    private val defaultItemIds: List<String>,
    private val defaultSelectedItemIds: List<String>,
    private val onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    private val extraSettingsContent: @Composable (itemId: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val itemId = items[index]
        // An id with no entry in buttonsById renders nothing for this index, but it still takes up
        // that position in items.
        val button = buttonsById[itemId] ?: return
        val itemSelected = selectedItemIds.contains(itemId)
        val rowDragContentDescription = resources.dragContentDescription
        // The item count comes from the draft arrangement, not from items. Reading
        // draftArrangement.value here also makes this item recompose whenever the draft changes.
        val rowReorder = WindowControlButtonRowReorder(
            reorderListState,
            reorderListScrollState,
            itemId,
            index,
            draftArrangement.value.itemIds.size,
        )
        // remember keeps the same lambda across recompositions until one of the keys changes. The
        // lambda reads draftArrangement.value when it runs, not when it is created, so two quick
        // toggles in a row each build on the latest draft.
        val onSelectedChange =
            remember(draftArrangement, defaultItemIds, defaultSelectedItemIds, onArrangementChanged, itemId) {
                { selected: Boolean ->
                    updateArrangement(
                        defaultItemIds = defaultItemIds,
                        defaultSelectedItemIds = defaultSelectedItemIds,
                        onArrangementChanged = onArrangementChanged,
                        draftArrangement = draftArrangement,
                        arrangement = draftArrangement.value.withWindowControlButtonSelection(
                            itemId = itemId,
                            selected = selected,
                            defaultItemIds = defaultItemIds,
                            defaultSelectedItemIds = defaultSelectedItemIds,
                        ),
                    )
                }
            }
        // Same pattern as selection. The integer direction is passed unchanged to
        // withWindowControlButtonMoved, which decides how far the item moves.
        val onMoved =
            remember(draftArrangement, defaultItemIds, defaultSelectedItemIds, onArrangementChanged, itemId) {
                { direction: Int ->
                    updateArrangement(
                        defaultItemIds = defaultItemIds,
                        defaultSelectedItemIds = defaultSelectedItemIds,
                        onArrangementChanged = onArrangementChanged,
                        draftArrangement = draftArrangement,
                        arrangement = draftArrangement.value.withWindowControlButtonMoved(
                            itemId = itemId,
                            direction = direction,
                            defaultItemIds = defaultItemIds,
                            defaultSelectedItemIds = defaultSelectedItemIds,
                        ),
                    )
                }
            }
        // Wraps extraSettingsContent so the row can call it without arguments while it still
        // receives this item's id.
        WindowControlButtonConfigurationRow(
            button = button,
            selected = itemSelected,
            dragContentDescription = rowDragContentDescription,
            reorder = rowReorder,
            onSelectedChange = onSelectedChange,
            onMoved = onMoved,
            extraSettingsContent = { extraSettingsContent(itemId) },
        )
    }
}
