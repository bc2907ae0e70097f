/*
 * Draws a vertical scroll bar over a lazy list, but only while the list can scroll in some
 * direction. The thumb's size and position come from an estimate based on the average height of
 * the visible items, which is passed to VerticalScrollBarMetrics.fromEstimatedContent. Thumb drags
 * are fed back to the list as scroll deltas.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.ui.style.UiDimensions

@Composable
fun BoxScope.LazyListScrollBar(
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    val layoutInfo = state.layoutInfo
    // Nothing is drawn when the content fits and the list cannot scroll either way.
    val canScroll = state.canScrollForward || state.canScrollBackward
    if (!canScroll) {
        return
    }

    val density = LocalDensity.current
    val minThumbHeightPx = with(density) { UiDimensions.scrollBarThumbMinLength.toPx() }
    val scope = rememberCoroutineScope()

    // The track spans the full viewport height.
    val trackLengthPx = layoutInfo.viewportSize.height.toFloat()
    val metrics = computeScrollBarMetrics(
        state = state,
        trackLengthPx = trackLengthPx,
        minThumbHeightPx = minThumbHeightPx,
    )
    val isScrollInProgress = state.isScrollInProgress
    // Remembered per scope and state so recompositions reuse one lambda; each drag delta launches
    // its own scroll coroutine.
    val onTrackDrag = remember(scope, state) {
        { scroll: Float ->
            scope.launch {
                state.scroll {
                    scrollBy(scroll)
                }
            }
            // Makes the lambda return Unit instead of the Job that launch returns.
            Unit
        }
    }

    VerticalScrollBar(
        metrics = metrics,
        isScrollInProgress = isScrollInProgress,
        modifier = modifier,
        onDragDeltaPx = onTrackDrag,
    )
}

private fun computeScrollBarMetrics(
    state: LazyListState,
    trackLengthPx: Float,
    minThumbHeightPx: Float,
): VerticalScrollBarMetrics {
    val layoutInfo = state.layoutInfo
    val viewportHeightPx = layoutInfo.viewportSize.height.toFloat()
    // A zero-size track or viewport yields hidden metrics.
    if (trackLengthPx <= 0f || viewportHeightPx <= 0f) {
        return VerticalScrollBarMetrics.Hidden
    }

    val totalItems = layoutInfo.totalItemsCount
    if (totalItems == 0) {
        return VerticalScrollBarMetrics.Hidden
    }

    val visibleItems = layoutInfo.visibleItemsInfo
    if (visibleItems.isEmpty()) {
        return VerticalScrollBarMetrics.Hidden
    }

    // Example: visible sizes 40, 50 and 60 give an average of 50. With 100 items and 8px padding
    // on each side, content is 5016px. First index 10 with offset 20 gives a scroll offset of
    // 528px.
    val averageItemSize = visibleItems.sumOf { it.size }.toFloat() / visibleItems.size
    val contentHeightPx = totalItems * averageItemSize +
        layoutInfo.beforeContentPadding +
        layoutInfo.afterContentPadding
    val scrollOffsetPx = state.firstVisibleItemIndex * averageItemSize +
        state.firstVisibleItemScrollOffset +
        layoutInfo.beforeContentPadding

    return VerticalScrollBarMetrics.fromEstimatedContent(
        trackHeightPx = trackLengthPx,
        viewportHeightPx = viewportHeightPx,
        totalContentSizePx = contentHeightPx,
        scrollOffsetPx = scrollOffsetPx,
        minThumbHeightPx = minThumbHeightPx,
    )
}
