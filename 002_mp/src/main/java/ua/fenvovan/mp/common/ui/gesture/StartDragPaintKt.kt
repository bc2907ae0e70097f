package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.diagnostics.agentDebugLog

/**
 * Default travel from the down position at which the drag direction is classified.
 */
internal const val DRAG_PAINT_DEFINING_DIRECTION_PX = 10f

/**
 * Default travel that marks a held pointer as moving, smaller than
 * [DRAG_PAINT_DEFINING_DIRECTION_PX]. It is also the floor of the entry long-press movement limit.
 */
internal const val DRAG_PAINT_MOVEMENT_DETECTION_PX = 7f

/**
 * Horizontal travel must lead vertical travel by this ratio to classify as drag paint when
 * horizontal dominance is required.
 */
internal const val DRAG_PAINT_HORIZONTAL_DOMINANCE_RATIO = 2f

/**
 * Which gesture raw pointer travel `(distanceX, distanceY)` has become: drag paint (`true`), not drag
 * paint (`false`), or not yet decidable (`null`, while both axes stay inside [definingDirectionPx]).
 * With [requireHorizontalDominance], horizontal travel wins only when it leads vertical travel by
 * [horizontalDominanceRatio]; without it, any travel past the distance commits to drag paint.
 */
internal fun classifyDragPaintDirection(
    distanceX: Float,
    distanceY: Float,
    definingDirectionPx: Float = DRAG_PAINT_DEFINING_DIRECTION_PX,
    horizontalDominanceRatio: Float = DRAG_PAINT_HORIZONTAL_DOMINANCE_RATIO,
    requireHorizontalDominance: Boolean,
): Boolean? {
    // For example, (9, -9) is undecided, while (10, 0) is decided.
    if (abs(distanceX) < definingDirectionPx && abs(distanceY) < definingDirectionPx) return null
    // The comparison is strict, so (12, 6) with ratio 2 is not drag paint. Without dominance, both
    // (0, 10) and (10, 0) commit.
    return if (requireHorizontalDominance) abs(distanceX) > abs(distanceY) * horizontalDominanceRatio else true
}

/**
 * How far a held pointer may move before the entry long press is abandoned: at least
 * [movementDetectionPx], widened to the platform touch slop.
 */
fun entryLongPressMovementLimitPx(movementDetectionPx: Float, touchSlopPx: Float): Float =
    maxOf(movementDetectionPx, touchSlopPx)

/**
 * Whether a pending entry long press must be abandoned: a change was consumed by another handler,
 * or at least two pointers are pressed.
 *
 * Once [dragPaintRecognized], the gesture is never abandoned.
 */
fun shouldAbortDragPaintEntryLongPress(
    dragPaintRecognized: Boolean,
    anyPointerConsumed: Boolean,
    pressedPointerCount: Int,
): Boolean {
    // After recognition, consumed changes and extra pointers are ignored.
    if (dragPaintRecognized) return false
    // For example, one pressed pointer with nothing consumed keeps the entry pending.
    return anyPointerConsumed || pressedPointerCount >= 2
}

/**
 * Watches each gesture in the [PointerEventPass.Initial] pass for an entry long press and drag paint.
 *
 * - A down is rejected for secondary-button presses, mouse presses without the primary button, or
 *   when [acceptsGesture] refuses its pointer type; [onDragPaintStart] may refuse it as well. Its
 *   shift flag is only set for pointer types where [reportsShift] holds.
 * - With [longPressDelayMs], a hold fires [onLongPress] at the down position after that delay unless
 *   the entry was aborted. Moving past the hold limit before that aborts the entry, unless
 *   [allowDragBeforeLongPress] lets the drag go on without it.
 * - Once the pointer moved past [movementDetectionPx], the direction is classified with
 *   [classifyDragPaintDirection]. Accepted drag paint reports [onDragPaintRecognized] once, then
 *   [onDragPaintMove] for every move, and [onDragPaintEnd] when all pointers are released.
 * - A consumed change, a second pointer, or (with horizontal dominance) a change of
 *   [userScrollGeneration] before drag paint is recognized aborts the entry; an already fired entry
 *   without accepted drag paint is then reported through [onLongPressEntryAnnulled].
 */
@OptIn(ExperimentalComposeUiApi::class)
suspend fun PointerInputScope.detectStartDragPaint(
    definingDirectionPx: Float = DRAG_PAINT_DEFINING_DIRECTION_PX,
    movementDetectionPx: Float = DRAG_PAINT_MOVEMENT_DETECTION_PX,
    horizontalDominanceRatio: Float = DRAG_PAINT_HORIZONTAL_DOMINANCE_RATIO,
    acceptsGesture: (PointerType) -> Boolean = { true },
    requireHorizontalDominance: (PointerType) -> Boolean = { true },
    allowDragBeforeLongPress: (PointerType) -> Boolean = { false },
    longPressDelayMs: ((PointerType) -> Long?)? = null,
    onLongPress: ((Offset) -> Unit)? = null,
    userScrollGeneration: (() -> Int)? = null,
    onLongPressEntryAnnulled: (() -> Unit)? = null,
    reportsShift: (PointerType) -> Boolean = { false },
    onDragPaintStart: (Offset, Boolean) -> Boolean = { _, _ -> true },
    /**
     * Fired exactly once with the down position when drag paint is recognized, before its first
     * [onDragPaintMove].
     */
    onDragPaintRecognized: ((Offset) -> Unit)? = null,
    onDragPaintMove: (Offset, Boolean) -> Unit,
    onDragPaintEnd: () -> Unit = {},
) {
    coroutineScope {
        awaitEachGesture {
            // A down that another handler already consumed still starts a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Secondary-button presses and mouse presses without the primary button never start drag paint.
            val primaryMouseDown = down.type != PointerType.Mouse || currentEvent.buttons.isPrimaryPressed
            if (currentEvent.buttons.isSecondaryPressed || !primaryMouseDown || !acceptsGesture(down.type)) {
                agentDebugLog("dragPaint", "down rejected", mapOf("type" to "${down.type}", "accepts" to "${acceptsGesture(down.type)}"), "LP")
                return@awaitEachGesture
            }
            val pointerId = down.id
            val start = down.position
            val shiftReported = reportsShift(down.type)
            // The shift flag is false for pointer types whose reportsShift is false, even when
            // shift is held.
            if (!onDragPaintStart(start, shiftReported && currentEvent.keyboardModifiers.isShiftPressed)) {
                agentDebugLog("dragPaint", "onDragPaintStart false", hypothesisId = "LP")
                return@awaitEachGesture
            }
            val horizontalOnly = requireHorizontalDominance(down.type)
            val dragBeforeLongPress = allowDragBeforeLongPress(down.type)
            var pathStarted = false
            var dragPaintDirectionAccepted: Boolean? = null
            var dragPaintStarted = false
            // The entry long press races the movement: a still hold past the delay fires [onLongPress],
            // movement past the hold limit first aborts the entry. Without a delay no entry press exists.
            val longPressDelay = longPressDelayMs?.invoke(down.type)
            // Without a delay the hold counts as already triggered, so movement goes straight on to
            // direction detection.
            var longPressTriggered = longPressDelay == null
            var longPressEntryActivated = false
            var entryLongPressAborted = false
            val startScrollGeneration = userScrollGeneration?.invoke()
            // For example, 7 px with an 8 px touch slop gives a limit of 8 px.
            val holdMovementLimitPx = entryLongPressMovementLimitPx(movementDetectionPx, viewConfiguration.touchSlop)
            val longPressJob: Job? = longPressDelay?.let { delayMs ->
                this@coroutineScope.launch {
                    delay(delayMs)
                    // A timer that expires after the entry was aborted must not fire.
                    if (entryLongPressAborted) {
                        agentDebugLog("dragPaint", "timer fired but aborted", hypothesisId = "LP")
                        return@launch
                    }
                    agentDebugLog("dragPaint", "long press fired", hypothesisId = "LP")
                    longPressTriggered = true
                    longPressEntryActivated = true
                    onLongPress?.invoke(start)
                }
            }
            agentDebugLog("dragPaint", "down accepted", mapOf("delay" to "$longPressDelay", "gen" to "$startScrollGeneration"), "LP")
            // Stops the entry long press and reports an already fired entry that drag paint did not take over.
            fun abortEntryLongPressIfNeeded() {
                // The flag is set before cancelling so that a timer which has already resumed
                // returns without firing.
                entryLongPressAborted = true
                longPressJob?.cancel()
                // Annulment is reported only for an entry that fired and was not taken over by
                // accepted drag paint.
                if (longPressEntryActivated && dragPaintDirectionAccepted != true) onLongPressEntryAnnulled?.invoke()
            }
            try {
                while (true) {
                    // With horizontal dominance, a user scroll before drag paint is recognized abandons the entry.
                    if (horizontalOnly && userScrollGeneration != null) {
                        // The generation is compared with its value at the down before each event.
                        // Once drag paint is recognized, scrolling no longer aborts the gesture.
                        val scrolledWhileUndecided = userScrollGeneration() != startScrollGeneration &&
                            !dragPaintStarted
                        if (scrolledWhileUndecided) {
                            agentDebugLog("dragPaint", "abort: scroll generation", mapOf("start" to "$startScrollGeneration", "now" to "${userScrollGeneration()}", "fired" to "$longPressEntryActivated"), "LP")
                            abortEntryLongPressIfNeeded()
                            return@awaitEachGesture
                        }
                    }
                    // Listening in the Initial pass means moves are seen and consumed here before
                    // children and scrolling ancestors can react to them.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (shouldAbortDragPaintEntryLongPress(
                            dragPaintRecognized = dragPaintStarted,
                            anyPointerConsumed = event.changes.any { it.isConsumed },
                            pressedPointerCount = event.changes.count { it.pressed },
                        )
                    ) {
                        agentDebugLog("dragPaint", "abort: consumed or multi-finger", mapOf("consumed" to "${event.changes.any { it.isConsumed }}", "pressed" to "${event.changes.count { it.pressed }}", "fired" to "$longPressEntryActivated"), "LP")
                        abortEntryLongPressIfNeeded()
                        return@awaitEachGesture
                    }
                    // Only the pointer from the down is tracked; other pointers matter only for
                    // the abort count.
                    val change = event.changes.firstOrNull { it.id == pointerId }
                    if (change != null && change.pressed && change.positionChanged()) {
                        val current = change.position
                        val distanceX = current.x - start.x
                        val distanceY = current.y - start.y
                        // Before the long press triggers, movement past the hold limit either aborts the
                        // entry or, when drag before long press is allowed, only stops its timer.
                        if (longPressTriggered || abs(distanceX) >= holdMovementLimitPx || abs(distanceY) >= holdMovementLimitPx) {
                            if (!longPressTriggered) {
                                if (!dragBeforeLongPress) {
                                    agentDebugLog("dragPaint", "abort: moved before long press", mapOf("dx" to "$distanceX", "dy" to "$distanceY"), "LP")
                                    abortEntryLongPressIfNeeded()
                                    return@awaitEachGesture
                                }
                                // Moving early stops the timer without reporting annulment,
                                // because the entry has not fired yet. Marking it triggered skips
                                // the hold-limit check on later moves.
                                entryLongPressAborted = true
                                longPressJob?.cancel()
                                longPressTriggered = true
                            }
                            if (pathStarted) {
                                if (dragPaintDirectionAccepted == null) {
                                    dragPaintDirectionAccepted = classifyDragPaintDirection(
                                        distanceX = distanceX,
                                        distanceY = distanceY,
                                        definingDirectionPx = definingDirectionPx,
                                        horizontalDominanceRatio = horizontalDominanceRatio,
                                        requireHorizontalDominance = horizontalOnly,
                                    )
                                    // A rejected direction ends the gesture only when the entry
                                    // long press already fired. Otherwise the pointer keeps going
                                    // with the direction fixed at false. With horizontal dominance
                                    // it is then never consumed here.
                                    if (longPressEntryActivated && dragPaintDirectionAccepted == false) {
                                        abortEntryLongPressIfNeeded()
                                        return@awaitEachGesture
                                    }
                                }
                                if (dragPaintDirectionAccepted == true) {
                                    if (!dragPaintStarted) {
                                        dragPaintStarted = true
                                        // This receives the down position, not the current one, so
                                        // the path can be drawn from where the press began.
                                        onDragPaintRecognized?.invoke(start)
                                    }
                                    // Consuming the change lets later passes and other handlers
                                    // see the move as taken.
                                    change.consume()
                                    onDragPaintMove(current, shiftReported && event.keyboardModifiers.isShiftPressed)
                                } else if (!horizontalOnly) {
                                    change.consume()
                                }
                            } else {
                                // The move that first passes movementDetectionPx only starts the
                                // path; classification begins with the next move. With defaults, a
                                // move to dx 8 starts the path, and a later move to (12, 3)
                                // classifies as drag paint.
                                pathStarted = abs(distanceX) >= movementDetectionPx || abs(distanceY) >= movementDetectionPx
                            }
                        }
                    }
                    // The gesture ends once no pointer is pressed.
                    if (!event.changes.any { it.pressed }) break
                }
            } catch (cancellation: CancellationException) {
                agentDebugLog("dragPaint", "gesture CANCELLED (pointerInput restart?)", mapOf("fired" to "$longPressEntryActivated"), "LP")
                // Cancellation is rethrown, so onDragPaintEnd is not called. The finally block
                // still stops the timer.
                throw cancellation
            } finally {
                // However the loop ends, the entry timer must not outlive the gesture.
                entryLongPressAborted = true
                longPressJob?.cancel()
            }
            // The end callback fires only after a normal release with accepted drag paint. Every
            // abort returns before reaching this point.
            if (dragPaintDirectionAccepted == true) onDragPaintEnd()
        }
    }
}

/**
 * Applies [detectStartDragPaint] with its defaults when [enabled]; the shift flag of each move is
 * dropped. When not [enabled], the modifier is returned unchanged.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.startDragPaintGestures(
    enabled: Boolean,
    onDragPaintMove: (Offset) -> Unit,
    onDragPaintEnd: () -> Unit = {},
): Modifier =
    if (enabled) {
        // The Unit key keeps the detector running across recompositions, so the callbacks captured
        // when it started stay in use.
        pointerInput(Unit) {
            detectStartDragPaint(
                onDragPaintMove = { position, _ -> onDragPaintMove(position) },
                onDragPaintEnd = onDragPaintEnd,
            )
        }
    } else {
        this
    }
