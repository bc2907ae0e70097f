package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.style.dialogContentPadding

// Non-lazy dialog content: the header followed by one configuration row per button, without reordering.
@Composable
private fun WindowControlButtonConfigurationDialogContent(
    header: @Composable () -> Unit,
    headerContent: (@Composable () -> Unit)?,
    draftArrangement: MutableState<WindowControlButtonArrangement>,
    buttonsById: Map<String, WindowControlButtonDescriptor>,
    selectedItemIds: Set<String>,
    resources: WindowControlButtonConfigurationResources,
    extraSettingsContent: @Composable (String) -> Unit,
) {
    Column {
        header()
        Column(modifier = Modifier.padding(dialogContentPadding())) {
            headerContent?.invoke()
            draftArrangement.value.itemIds.forEach { itemId ->
                // Ids without a known button are skipped.
                val buttonDescriptor = buttonsById[itemId] ?: return@forEach
                WindowControlButtonConfigurationRow(
                    buttonDescriptor,
                    itemId in selectedItemIds,
                    resources.dragContentDescription,
                    null,
                    remember { { _: Boolean -> } },
                    remember { { _: Int -> } },
                ) {
                    extraSettingsContent(itemId)
                }
            }
        }
    }
}

// Lazy dialog content: an optional header item followed by the reorderable button rows, keyed by item id.
private fun LazyListScope.windowControlButtonItems(
    headerContent: (@Composable () -> Unit)?,
    draftArrangement: MutableState<WindowControlButtonArrangement>,
    buttonsById: Map<String, WindowControlButtonDescriptor>,
    selectedItemIds: Set<String>,
    resources: WindowControlButtonConfigurationResources,
    reorderListState: VerticalReorderListState,
    reorderListScrollState: LazyListState,
    defaultItemIds: List<String>,
    defaultSelectedItemIds: List<String>,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    extraSettingsContent: @Composable (String) -> Unit,
) {
    if (headerContent != null) {
        // This fixed key shares the key space with the button ids below.
        item(key = "window_control_buttons_config_header") {
            headerContent()
        }
    }
    // This snapshot supplies the keys and the lastIndex bounds for the move actions built during
    // this composition.
    val itemIds = draftArrangement.value.itemIds
    // Keys must be unique across the whole list, so every id in itemIds must appear once and none
    // may equal the header key. Keying by id keeps each row's state with its button when rows
    // move. Ids without a known button render nothing but still count towards index, so index is a
    // position in the full id list.
    itemsIndexed(itemIds, key = { _, itemId -> itemId }) { index, itemId ->
        val buttonDescriptor = buttonsById[itemId] ?: return@itemsIndexed
        val selected = itemId in selectedItemIds
        WindowControlButtonConfigurationRow(
            buttonDescriptor = buttonDescriptor,
            selected = selected,
            dragContentDescription = resources.dragContentDescription,
            reorder =
                WindowControlButtonRowReorder(
                    enabled = true,
                    controlModifier = reorderListState.reorderableItem(index, reorderListScrollState),
                    onMoveToFirst =
                        if (index > 0) {
                            {
                                // The list is read again when clicked, not taken from the
                                // snapshot, while index is the position from the last composition.
                                onArrangementChanged(
                                    WindowControlButtonArrangement(
                                        itemIds = move(draftArrangement.value.itemIds, index, 0),
                                    ),
                                )
                            }
                        } else {
                            // The first row gets no move-to-first action.
                            null
                        },
                    onMoveToPrevious =
                        if (index > 0) {
                            {
                                onArrangementChanged(
                                    WindowControlButtonArrangement(
                                        itemIds = move(draftArrangement.value.itemIds, index, index - 1),
                                    ),
                                )
                            }
                        } else {
                            // The first row gets no move-to-previous action.
                            null
                        },
                    onMoveToNext =
                        if (index < itemIds.lastIndex) {
                            {
                                // With a single item, this and move-to-last are both null, like
                                // the upward moves.
                                onArrangementChanged(
                                    WindowControlButtonArrangement(
                                        itemIds = move(draftArrangement.value.itemIds, index, index + 1),
                                    ),
                                )
                            }
                        } else {
                            // The last row gets no move-to-next action.
                            null
                        },
                    onMoveToLast =
                        if (index < itemIds.lastIndex) {
                            {
                                onArrangementChanged(
                                    WindowControlButtonArrangement(
                                        itemIds = move(draftArrangement.value.itemIds, index, itemIds.lastIndex),
                                    ),
                                )
                            }
                        } else {
                            // The last row gets no move-to-last action.
                            null
                        },
                    onReset = {
                        onArrangementChanged(
                            createWindowControlButtonConfigurationDraftArrangement(
                                defaultArrangement =
                                    WindowControlButtonArrangement(
                                        itemIds = defaultItemIds,
                                        selectedItemIds = defaultSelectedItemIds,
                                    ),
                                itemIds = defaultItemIds,
                                selectedItemIds = defaultSelectedItemIds,
                            ),
                        )
                    },
                ),
        ) {
            extraSettingsContent(itemId)
        }
    }
}
