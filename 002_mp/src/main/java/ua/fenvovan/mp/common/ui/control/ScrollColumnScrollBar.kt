/*
 * Draws a vertical scroll bar inside a box for a scrolled column. It computes thumb metrics from a
 * ScrollState, using the viewport height for both the track and the viewport. It also passes a
 * callback that scrolls the state by a pixel delta in a coroutine scope tied to this composition.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.ui.style.UiDimensions

@Composable
fun BoxScope.ScrollColumnScrollBar(
    state: ScrollState,
    modifier: Modifier = Modifier,
) {
    // Reading the scroll values subscribes this composable to their changes.
    state.value
    state.maxValue
    // Nothing is drawn when the content fits the viewport, because there is no range to scroll.
    if (state.maxValue <= 0) return

    val density = LocalDensity.current
    val minThumbHeightPx = with(density) { UiDimensions.scrollBarThumbMinLength.toPx() }
    val scrollScope = rememberCoroutineScope()
    val viewportHeight = state.viewportSize.toFloat()
    val normalizedScrollPosition = VerticalScrollBarMetrics.fromScrollRange(
        trackHeightPx = viewportHeight,
        viewportHeightPx = viewportHeight,
        maxScrollPx = state.maxValue.toFloat(),
        scrollOffsetPx = state.value.toFloat(),
        minThumbHeightPx = minThumbHeightPx,
    )
    val isScrollInProgress = state.isScrollInProgress
    // Remembered so the callback keeps its identity across recompositions; each delta launches its
    // own scroll on the state.
    val onScrollDelta: (Float) -> Unit = remember(scrollScope, state) {
        { delta: Float ->
            scrollScope.launch {
                state.scroll { scrollBy(delta) }
            }
        }
    }
    VerticalScrollBar(
        metrics = normalizedScrollPosition,
        isScrollInProgress = isScrollInProgress,
        modifier = modifier,
        onDragDeltaPx = onScrollDelta,
    )
}
