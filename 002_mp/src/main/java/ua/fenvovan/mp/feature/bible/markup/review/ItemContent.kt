/*
 * Draws one row of a lazily built remarks review list, as a composable function object called with
 * the item scope and an index. It marks the item selected when its reference key is in the state's
 * selected keys and passes it, with the debounced filter text, to RemarksReviewRow. A tap sends
 * ItemClicked, and a long press sends ToggleItemSelection.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ItemContent(
    private val items: List<RemarksReviewItem>,
    private val state: RemarksReviewState,
    private val onEvent: (RemarksReviewUiEvent) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or List indexing throws IndexOutOfBoundsException.
        val item = items[index]
        val isSelected = state.selectedKeys.contains(item.referenceKey)
        val debouncedFilterText = state.debouncedFilterText
        // Click handlers are kept across recompositions while onEvent and item stay the same.
        val foregroundClick = remember(onEvent, item) {
            { onEvent(RemarksReviewUiEvent.ItemClicked(item)) }
        }

        val secondaryClick = remember(onEvent, item) {
            { onEvent(RemarksReviewUiEvent.ToggleItemSelection(item.referenceKey)) }
        }

        RemarksReviewRow(
            item = item,
            filterQuery = debouncedFilterText,
            selected = isSelected,
            onClick = foregroundClick,
            onLongClick = secondaryClick
        )
    }
}
