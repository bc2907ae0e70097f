/*
 * Lets the rows of a vertical list be reordered by dragging. A shared state object records which
 * row in which group is being dragged. The visual modifier reads that state to shift, raise and
 * shadow rows, and the gesture modifier feeds it drag deltas. The caller's onMove runs only when
 * the finger lifts, with the net step count taken from the state. The combined modifier sizes each
 * step from the row's measured height.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Used as graphicsLayer shadowElevation, which is in pixels, so this shadow is not scaled by
 * screen density.
 */
private const val ReorderDragShadowElevation = 6f

/**
 * Remembered once per call site, so all rows of one list should get this same instance for their
 * drag and offset checks to agree.
 */
@Composable
fun rememberVerticalReorderListState(): VerticalReorderListState = remember { VerticalReorderListState() }

/** Зсув вставки, тінь і z-index перетягуваного рядка (без жесту). */
fun Modifier.verticalReorderItemVisual(
    state: VerticalReorderListState,
    key: String,
    index: Int,
    groupId: String,
): Modifier = this
    .layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // A z-index of 1 draws the dragged row above the neighbours it slides over, while all
        // other rows stay at 0.
        val zIndex = if (state.isDragging(key, groupId)) 1f else 0f
        layout(placeable.width, placeable.height) {
            placeable.placeRelative(0, 0, zIndex)
        }
    }
    .graphicsLayer {
        translationY = state.visualOffsetPx(key, index, groupId)
        // Не обрізати перетягуваний рядок рамкою LazyColumn (зсув поза межами сусідів).
        clip = false
        shadowElevation =
            if (state.isDragging(key, groupId)) ReorderDragShadowElevation else 0f
    }

/**
 * Колонковий drag (PointerInput у платформному шарі).
 * Під час drag лише оновлюємо [VerticalReorderListState]; [onMove] викликається один раз на відпусканні.
 */
fun Modifier.verticalReorderDragGesture(
    state: VerticalReorderListState,
    key: String,
    index: Int,
    itemCount: Int,
    groupId: String,
    stepHeightPx: () -> Float,
    listState: LazyListState? = null,
    symmetricNeighbor: Boolean = true,
    onMove: (Int) -> Unit,
): Modifier = composed {
    val gestures = LocalPlatformPointerGestures.current
    // These holders let the pointerInput block, which restarts only on state, key, groupId or
    // gestures, read the newest index, count, callbacks and step height without cancelling a drag
    // in progress.
    val latestIndex = rememberUpdatedState(index)
    val latestItemCount = rememberUpdatedState(itemCount)
    val latestOnMove = rememberUpdatedState(onMove)
    val latestStepHeight = rememberUpdatedState(stepHeightPx)
    val latestSymmetric = rememberUpdatedState(symmetricNeighbor)
    val latestListState = rememberUpdatedState(listState)
    this.pointerInput(state, key, groupId, gestures) {
        with(gestures) { platformDetectReorderDrag(
            onPointerDown = { state.lockParentScroll() },
            onDragStart = { drag ->
                state.start(key, latestIndex.value, groupId, latestStepHeight.value().coerceAtLeast(1f), latestSymmetric.value)
                state.applyDragDelta(drag, latestItemCount.value)
            },
            onDrag = { drag ->
                val sh = latestStepHeight.value().coerceAtLeast(1f)
                if (state.stepPx != sh) state.stepPx = sh
                state.applyDragDelta(drag, latestItemCount.value)
            },
            onComplete = {
                val liveLs = latestListState.value
                val anchorFirst = liveLs?.firstVisibleItemIndex
                val anchorOffset = liveLs?.firstVisibleItemScrollOffset ?: 0
                val n = state.moveDelta()
                Snapshot.withMutableSnapshot {
                    // The scroll anchor was read before onMove, so it holds the pre-move position.
                    // Inside one mutable snapshot, the move, the scroll request and the end of the
                    // drag are applied together, so no frame shows the moved list with the old
                    // drag offset still on it.
                    if (n != 0) {
                        latestOnMove.value(n)
                        // Зберігаємо позицію скролу після переміщення рядка.
                        if (liveLs != null && anchorFirst != null) {
                            liveLs.requestScrollToItem(anchorFirst, anchorOffset)
                        }
                    }
                    // This runs even when the net move is zero, so a short drag still resets the
                    // state, and a cancel ends the drag without calling onMove.
                    state.end()
                }
            },
            onCancel = { state.end() },
        ) }
    }
}

/**
 * Повний drag-and-drop рядка в колонці: [verticalReorderItemVisual] + [verticalReorderDragGesture].
 */
fun Modifier.reorderByVerticalDrag(
    state: VerticalReorderListState,
    key: String,
    index: Int,
    itemCount: Int,
    groupId: String = "default",
    enabled: Boolean = true,
    stepHeightFallback: Dp = 48.dp,
    listState: LazyListState? = null,
    symmetricNeighbor: Boolean = true,
    onMove: (Int) -> Unit,
): Modifier = if (!enabled) this else composed {
    // The height stays 0 until the first size report, so steps use stepHeightFallback until then:
    // for example, 48.dp at density 2 gives 96 px.
    val measuredHeightPx = remember { mutableFloatStateOf(0f) }
    val fallbackStepPx = with(LocalDensity.current) { stepHeightFallback.toPx() }
    val onRowSizeChanged = remember {
        { size: IntSize -> measuredHeightPx.floatValue = size.height.toFloat() }
    }
    // The height is read each time the gesture calls the lambda, so a row that is resized mid-drag
    // changes the step, and the lambda is rebuilt only when the fallback in pixels changes.
    val stepHeightPx = remember(fallbackStepPx) {
        {
            val measured = measuredHeightPx.floatValue
            if (measured > 0f) measured else fallbackStepPx
        }
    }
    this
        .onSizeChanged(onRowSizeChanged)
        .verticalReorderItemVisual(state, key, index, groupId)
        .verticalReorderDragGesture(state, key, index, itemCount, groupId, stepHeightPx, listState, symmetricNeighbor, onMove)
}
