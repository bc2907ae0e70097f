/*
 * Renders one lazy-list row by taking the entry at index as an AnnotationsListItem and passing its
 * fields, plus shared state such as selectedIds and showTimestamps, to AnnotationBrowseListItem. A
 * click sends ItemClicked through onEvent, and a long click sends ToggleItemSelection.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.AnnotationItemContent(
    items: List<Any?>,
    state: AnnotationsState,
    showCategoryChip: Boolean,
    filterActive: Boolean,
    filterQuery: String,
    formatTimestamp: (String) -> String,
    onEvent: (AnnotationsUiEvent) -> Unit,
    index: Int,
) {
    // The cast throws if the entry at index is not an AnnotationsListItem.
    val item = items[index] as AnnotationsListItem
    AnnotationBrowseListItem(
        annotation = item.annotation,
        category = item.category,
        referenceLabel = item.referenceLabel,
        verseText = item.verseText,
        listInfoType = state.listInfoType,
        showCategoryChip = showCategoryChip,
        showTimestamps = state.showTimestamps,
        filterQuery = if (filterActive) filterQuery else "",
        selected = item.annotation.id in state.selectedIds,
        onClick = { onEvent(AnnotationsUiEvent.ItemClicked(item)) },
        onLongClick = { onEvent(AnnotationsUiEvent.ToggleItemSelection(item.annotation.id)) },
        formatTimestamp = formatTimestamp,
    )
}
