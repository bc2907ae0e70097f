/*
 * Draws a vertical scroll bar over a lazy grid inside a Box, and shows nothing when the grid
 * cannot scroll either way. On each composition, the grid's current layout info is turned into
 * track and thumb metrics by an estimate, and these are passed to VerticalScrollBar together with
 * whether a scroll is in progress. Drags come back as pixel deltas, and each one launches a
 * scrollBy on the grid state.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.ui.style.UiDimensions

@Composable
fun BoxScope.LazyGridScrollBar(
    state: LazyGridState,
    modifier: Modifier = Modifier
) {
    val layoutInfo = state.layoutInfo
    if (!state.canScrollForward && !state.canScrollBackward) {
        return
    }

    val density = LocalDensity.current
    val minThumbHeightPx = with(density) { UiDimensions.scrollBarThumbMinLength.toPx() }
    val scope = rememberCoroutineScope()

    val trackHeightPx = layoutInfo.viewportSize.height.toFloat()
    val metrics = computeScrollBarMetrics(state, trackHeightPx, minThumbHeightPx)
    val isScrolling = state.isScrollInProgress
    // Keyed on scope and state, so the same lambda instance is reused across recompositions.
    val onDragBy = remember(scope, state) {
        { deltaPx: Float ->
            scope.launch { state.scroll { scrollBy(deltaPx) } }
            Unit
        }
    }

    VerticalScrollBar(metrics, isScrolling, modifier, onDragBy)
}

// Estimates the content height from the average height of the visible items,
// assuming rows of maxSpan items each.
private fun computeScrollBarMetrics(
    state: LazyGridState,
    trackHeightPx: Float,
    minThumbHeightPx: Float
): VerticalScrollBarMetrics {
    val layoutInfo = state.layoutInfo
    val viewportHeight = layoutInfo.viewportSize.height.toFloat()
    // A zero-height track or viewport, or an empty grid, yields hidden metrics instead of dividing
    // by an empty item list.
    if (trackHeightPx <= 0f || viewportHeight <= 0f || layoutInfo.totalItemsCount == 0) {
        return VerticalScrollBarMetrics.Hidden
    }

    val visibleItems = layoutInfo.visibleItemsInfo
    if (visibleItems.isEmpty()) {
        return VerticalScrollBarMetrics.Hidden
    }

    val averageItemSize = visibleItems.sumOf { it.size.height }.toFloat() / visibleItems.size
    val span = layoutInfo.maxSpan.coerceAtLeast(1)
    // Ceiling division, so a partial last row still counts: 10 items with span 3 give 4 rows.
    val totalRows = (layoutInfo.totalItemsCount + span - 1) / span
    val estimatedContentSize = totalRows * averageItemSize +
        layoutInfo.beforeContentPadding +
        layoutInfo.afterContentPadding
    // For example, with first index 7, span 3, an average of 100px, an item offset of 30 and
    // leading padding of 8, the offset is 2*100+30+8 = 238px.
    val startRow = (state.firstVisibleItemIndex / span).coerceAtLeast(0)
    val visibleOffset = startRow * averageItemSize +
        state.firstVisibleItemScrollOffset +
        layoutInfo.beforeContentPadding

    return VerticalScrollBarMetrics.fromEstimatedContent(
        trackHeightPx = trackHeightPx,
        viewportHeightPx = viewportHeight,
        totalContentSizePx = estimatedContentSize,
        scrollOffsetPx = visibleOffset,
        minThumbHeightPx = minThumbHeightPx
    )
}
