/*
 * Renders one favorite row per list index, deriving its selected, expanded and tap-enabled flags
 * from the shared UI state and turning the row's gestures into id-keyed events passed to onEvent.
 */
package ua.fenvovan.mp.feature.favorite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * The per-item slot for [androidx.compose.foundation.lazy.LazyListScope.items]: renders one favorite item row and forwards its click, long-click and preview-toggle events.
 */
class FavoriteItemContent(
    private val items: List<FavoriteItemUi>,
    private val state: FavoriteItemsUiState,
    private val onEvent: (FavoriteItemsUiEvent) -> Unit,
    private val listHeightPx: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, so the lazy list's item count has to come from this
        // same list.
        val item = items[index]
        // A row shows as selected only while selection mode is on, and taps are enabled when
        // either copyingOnClick is set or selection mode is active; reading intValue here makes
        // the row recompose whenever the measured list height changes.
        FavoriteItemRow(
            item = item,
            filter = state.filter,
            selected = state.selectionMode && item.id in state.selectedIds,
            expanded = item.id in state.expandedPreviewIds,
            listHeightPx = listHeightPx.intValue,
            tapEnabled = state.copyingOnClick != null || state.selectionMode,
            onClick = { onEvent(FavoriteItemsUiEvent.ItemClicked(item.id)) },
            onLongClick = { onEvent(FavoriteItemsUiEvent.ItemLongClicked(item.id)) },
            onTogglePreview = { onEvent(FavoriteItemsUiEvent.TogglePreview(item.id)) },
        )
    }
}
