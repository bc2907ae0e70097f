/*
 * Runs one pointer gesture that lets the user drag either visible edge of the text column to
 * change its maximum width. Boundary positions come from the width in effect at press time, and a
 * drag starts only near one of them. While the pointer moves, candidate widths go into
 * previewMaxWidthDp. On release or cancellation the `finally` block commits a clamped width if the
 * pointer moved, then clears the preview, resets `dragging` and `activeBoundary`, and calls the
 * dismissal callback.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.awaitBoundaryDrag(
    latestPreviewMaxWidthDp: State<Float>,
    latestAvailableWidthDp: State<Dp>,
    layout: WideWindowTextContentWidthLayout,
    touchStripWidthPx: Float,
    latestOnMaxWidthChanged: State<(Float) -> Unit>,
    latestOnPreviewMaxWidthChanged: State<(Float?) -> Unit>,
    latestOnDismissedAfterDrag: State<() -> Unit>,
    dragging: MutableState<Boolean>,
    activeBoundary: MutableState<BoundarySide?>,
    previewMaxWidthDp: MutableFloatState,
) {
    // Requiring an unconsumed down means a press already handled elsewhere never starts a boundary
    // drag.
    val down = awaitFirstDown(requireUnconsumed = true)
    val startWidthDp = resolvedDragWidthDp(
        savedMaxWidthDp = latestPreviewMaxWidthDp.value,
        availableWidthDp = latestAvailableWidthDp.value,
    )
    val startLayout = WideWindowTextContentWidthPolicy.layout(
        availableWidthPx = layout.availableWidthPx,
        density = this,
        savedMaxWidthDp = startWidthDp,
    )
    val leftBoundaryX = WideWindowTextContentWidthDimensions.visibleBoundaryXPx(
        startLayout.contentOffsetXPx,
        layout.availableWidthPx,
        this,
    )
    val rightBoundaryX = WideWindowTextContentWidthDimensions.visibleBoundaryXPx(
        startLayout.contentOffsetXPx + startLayout.contentWidthPx,
        layout.availableWidthPx,
        this,
    )
    // Half the strip on each side centres the hit zone on the boundary; for example, a 48 px strip
    // accepts presses within ±24 px.
    val strip = touchStripWidthPx / 2f

    // Only a press within the touch strip around a visible boundary starts a drag.
    val side = when {
        // LEFT is tested first, so when the two zones overlap on a narrow column, the left
        // boundary wins.
        down.position.x in (leftBoundaryX - strip)..(leftBoundaryX + strip) -> BoundarySide.LEFT
        down.position.x in (rightBoundaryX - strip)..(rightBoundaryX + strip) -> BoundarySide.RIGHT
        else -> return
    }

    dragging.value = true
    activeBoundary.value = side
    previewMaxWidthDp.value = startWidthDp
    var previousX = down.position.x
    var moved = false

    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // Lifting or losing the tracked pointer ends the loop, and cancellation also reaches
            // `finally`.
            if (change == null || !change.pressed) break
            val dragDelta = change.position.x - previousX
            previousX = change.position.x
            // Events with no horizontal movement are not consumed and do not count as a move.
            if (dragDelta == 0f) continue
            change.consume()
            moved = true
            // The pixel delta becomes dp through this scope's density, and `fromRightBoundary`
            // tells the policy which edge is moving.
            val candidateWidthDp = WideWindowTextContentWidthPolicy.adjustedMaxWidthDp(
                currentMaxWidthDp = latestPreviewMaxWidthDp.value,
                availableWidthDp = latestAvailableWidthDp.value,
                dragDeltaDp = dragDelta.toDp().value,
                fromRightBoundary = side == BoundarySide.RIGHT,
            )
            previewMaxWidthDp.value = candidateWidthDp
        }
    } finally {
        // A press that never moved commits nothing but still resets the shared state.
        if (moved) {
            val committedWidthDp = WideWindowTextContentWidthPolicy.clampMaxWidthDp(
                requestedWidthDp = latestPreviewMaxWidthDp.value.dp,
                availableWidthDp = latestAvailableWidthDp.value,
                dragStartedFromWidthDp = startWidthDp,
            )
            previewMaxWidthDp.value = resolvedDragWidthDp(
                savedMaxWidthDp = committedWidthDp,
                availableWidthDp = latestAvailableWidthDp.value,
            )
            latestOnMaxWidthChanged.value(committedWidthDp)
        }
        latestOnPreviewMaxWidthChanged.value(null)
        activeBoundary.value = null
        dragging.value = false
        // Called after every drag that started, whether or not a width was committed.
        latestOnDismissedAfterDrag.value()
    }
}
