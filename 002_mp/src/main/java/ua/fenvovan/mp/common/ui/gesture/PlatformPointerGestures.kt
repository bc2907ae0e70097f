/*
 * Turns raw pointer input into drag callbacks for controls, reordering and scrolling. The
 * interface leaves plain drag detection and the scroll, scrim and pull-tab modifiers to each
 * implementation, but its chrome-drag and reorder methods default to the two shared detectors
 * below. Both detectors run one pass of awaitEachGesture per gesture: wait for a down, wait until
 * the pointer passes a slop, then forward each move until the pointer lifts or the drag is
 * consumed. They differ in slop size, in what the first delta holds, and in when a cancel is
 * reported.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

/**
 * Platform-specific pointer gesture handling. A mouse counts as a precise pointing device.
 */
interface PlatformPointerGestures {
    /**
     * Only PointerType.Mouse yields true by default, so touch and stylus count as imprecise unless
     * an implementation overrides this.
     */
    fun isPrecisePointingDevice(pointerType: PointerType): Boolean = pointerType == PointerType.Mouse

    suspend fun PointerInputScope.platformDetectDragGestures(
        onDragStart: (Offset) -> Unit = {},
        onDragEnd: () -> Unit = {},
        onDragCancel: () -> Unit = {},
        onDrag: (PointerInputChange, Offset) -> Unit,
    )

    suspend fun PointerInputScope.platformDetectControlChromeDragGestures(
        onDragStart: (Offset) -> Unit = {},
        onDragEnd: () -> Unit = {},
        onDragCancel: () -> Unit = {},
        onDrag: (PointerInputChange, Offset) -> Unit,
    ) = detectControlChromeDragGestures(
        onDragStart = onDragStart,
        onDragEnd = onDragEnd,
        onDragCancel = onDragCancel,
        onDrag = onDrag,
    )

    /**
     * Reorder callbacks get only the vertical component, so horizontal movement affects the slop
     * check but is never reported.
     */
    suspend fun PointerInputScope.platformDetectReorderDrag(
        onPointerDown: () -> Unit,
        onDragStart: (Float) -> Unit,
        onDrag: (Float) -> Unit,
        onComplete: () -> Unit,
        onCancel: () -> Unit,
    ) = detectReorderDragAfterTouchSlop(
        onPointerDown = onPointerDown,
        onDragStart = onDragStart,
        onDrag = onDrag,
        onComplete = onComplete,
        onCancel = onCancel,
    )

    fun Modifier.applyScrollDrag(
        scrollState: ScrollState,
        handlers: PlatformScrollDragHandlers = PlatformScrollDragHandlers(),
    ): Modifier

    fun Modifier.applyLazyScrollDrag(state: LazyListState): Modifier

    fun Modifier.applyBibleWindowScrollDragOverlay(onDragDeltaY: (Float) -> Unit): Modifier

    fun Modifier.applyDrawerScrimDismiss(onDismiss: () -> Unit): Modifier

    fun Modifier.applyMenuPullTabGestures(
        onOpen: () -> Unit,
        onVerticalDrag: (Float) -> Unit,
    ): Modifier
}

/**
 * A fixed slop in dp, converted to pixels with the current density, so it does not follow the
 * platform touch slop.
 */
private val ControlChromeDragSlop = 32.dp

internal suspend fun PointerInputScope.detectReorderDragAfterTouchSlop(
    onPointerDown: () -> Unit,
    onDragStart: (initialDeltaY: Float) -> Unit,
    onDrag: (deltaY: Float) -> Unit,
    onComplete: () -> Unit,
    onCancel: () -> Unit,
) {
    awaitEachGesture {
        var completed = false
        try {
            // Passing requireUnconsumed = false lets a down that a child already consumed still
            // start a reorder.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            onPointerDown()

            // Holds the overshoot that awaitTouchSlopOrCancellation reports once the slop is
            // crossed, so the first delta is only the part past the slop.
            var touchSlopOver = Offset.Zero
            val initialChange = awaitTouchSlopOrCancellation(down.id) { change, over ->
                change.consume()
                touchSlopOver = over
            }

            // A null result means the pointer lifted or was consumed before the slop, so the
            // caller sees onPointerDown and then onCancel from the finally block.
            if (initialChange != null) {
                onDragStart(touchSlopOver.y)
                // drag returns true on a normal lift and false when the change is consumed
                // elsewhere; only true reaches onComplete.
                val dragCompleted = drag(initialChange.id) { change ->
                    val dragDelta = change.positionChange()
                    change.consume()
                    onDrag(dragDelta.y)
                }
                if (dragCompleted) {
                    onComplete()
                    completed = true
                }
            }
        } finally {
            // Any gesture that did not reach onComplete is reported as cancelled.
            if (!completed) {
                onCancel()
            }
        }
    }
}

internal suspend fun PointerInputScope.detectControlChromeDragGestures(
    onDragStart: (position: Offset) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
    onDrag: (change: PointerInputChange, dragAmount: Offset) -> Unit,
) {
    // Read once per call, so at density 2 the slop is 64 px for every gesture handled by this
    // call.
    val touchSlop = ControlChromeDragSlop.toPx()
    awaitEachGesture {
        var pastSlopChange: PointerInputChange? = null
        var overSlop = Offset.Zero
        var started = false
        try {
            val down = awaitFirstDown(requireUnconsumed = false)
            do {
                val current = awaitPointerEvent()
                // If the down pointer vanishes, is lifted or is consumed before the slop, the
                // gesture ends with no callback at all.
                val change = current.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                if (!change.pressed || change.isConsumed) {
                    return@awaitEachGesture
                }
                // The slop test uses straight-line distance from the down point: moving by (40,
                // 50) gives about 64.03 px and starts a drag against a 64 px slop.
                val travel = change.position - down.position
                if (travel.getDistance() >= touchSlop) {
                    pastSlopChange = change
                    // Unlike the reorder detector, this keeps the whole travel since down rather
                    // than only the overshoot.
                    overSlop = travel
                    break
                }
            } while (true)

            val activeDrag = pastSlopChange
            activeDrag.consume()
            started = true
            onDragStart(activeDrag.position)
            // The first onDrag therefore reports all movement since the press, so the caller loses
            // none of it.
            onDrag(activeDrag, overSlop)
            val completed = drag(activeDrag.id) { change ->
                onDrag(change, change.positionChange())
                change.consume()
            }
            if (completed) {
                onDragEnd()
            } else {
                onDragCancel()
            }
        } catch (cancellation: CancellationException) {
            if (started) {
                onDragCancel()
            }
            throw cancellation
        }
    }
}
