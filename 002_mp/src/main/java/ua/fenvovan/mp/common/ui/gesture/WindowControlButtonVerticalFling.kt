/*
 * Detects a quick, mostly vertical swipe on an element and calls a callback when one happens. The
 * modifier reads the touch slop, the minimum fling velocity and a 24dp distance from the
 * composition, then runs the detector inside pointerInput. The detector follows the first pointer
 * on the Initial pass and claims it once it moves past slop mostly vertically. On release it
 * passes the movement and duration to the predicate, which checks distance, direction, duration
 * and speed.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import kotlin.math.abs

private val WindowControlButtonVerticalFlingMinDistance = 24.dp

internal const val WINDOW_CONTROL_BUTTON_VERTICAL_FLING_MAX_DURATION_MS = 400L

internal fun isWindowControlButtonVerticalFling(
    totalDx: Float,
    totalDy: Float,
    durationMs: Long,
    minDistancePx: Float,
    minVelocityPxPerMs: Float,
    maxDurationMs: Long = WINDOW_CONTROL_BUTTON_VERTICAL_FLING_MAX_DURATION_MS,
): Boolean {
    // A zero duration is rejected here, which also keeps the division below from dividing by zero.
    if (durationMs <= 0L || durationMs > maxDurationMs) {
        return false
    }
    val absoluteDx = abs(totalDx)
    val absoluteDy = abs(totalDy)
    // Vertical travel must be strictly larger than horizontal travel, so an exact diagonal is
    // rejected.
    if (absoluteDy < minDistancePx || absoluteDy <= absoluteDx) {
        return false
    }
    // For example, 120px of vertical travel in 100ms gives 1.2 px/ms, which is then compared to
    // the minimum.
    val velocity = absoluteDy / durationMs
    return velocity >= minVelocityPxPerMs
}

internal suspend fun PointerInputScope.detectWindowControlButtonVerticalFling(
    touchSlop: Float,
    minDistancePx: Float,
    minVelocityPxPerMs: Float,
    maxDurationMs: Long = WINDOW_CONTROL_BUTTON_VERTICAL_FLING_MAX_DURATION_MS,
    onVerticalFling: () -> Unit,
) {
    awaitEachGesture {
        // The Initial pass and requireUnconsumed = false let this detector see the press before
        // descendants, even if they consume it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val gestureStartPosition = down.position
        val gestureStartTime = down.uptimeMillis
        var latestPosition = gestureStartPosition
        var latestTime = gestureStartTime
        var dragging = false

        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // If the tracked pointer drops out of the event, the gesture is abandoned without
            // calling the callback.
            val pointer = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            if (!pointer.pressed) {
                if (dragging) {
                    // Distance and duration are measured to the last move event, not to the
                    // release event.
                    val totalDelta = latestPosition - gestureStartPosition
                    if (
                        isWindowControlButtonVerticalFling(
                            totalDx = totalDelta.x,
                            totalDy = totalDelta.y,
                            durationMs = latestTime - gestureStartTime,
                            minDistancePx = minDistancePx,
                            minVelocityPxPerMs = minVelocityPxPerMs,
                            maxDurationMs = maxDurationMs,
                        )
                    ) {
                        onVerticalFling()
                    }
                }
                return@awaitEachGesture
            }
            // Before the drag is claimed, a consumed pointer means another handler has taken the
            // gesture.
            if (pointer.isConsumed && !dragging) {
                return@awaitEachGesture
            }
            latestPosition = pointer.position
            latestTime = pointer.uptimeMillis
            val totalDelta = latestPosition - gestureStartPosition
            if (!dragging) {
                // For example, with an 8px slop, a move of (3, 5) is about 5.8px away, so the
                // detector keeps waiting.
                if (totalDelta.getDistance() < touchSlop) {
                    continue
                }
                // Past the slop, a mostly horizontal movement ends tracking, so horizontal
                // gestures are left to other handlers.
                if (abs(totalDelta.y) <= abs(totalDelta.x)) {
                    return@awaitEachGesture
                }
                dragging = true
            }
            // Once dragging, each move is consumed, so later handlers see the change as already
            // taken.
            pointer.consume()
        }
    }
}

/**
 * Invokes [onVerticalFling] when a quick, mostly vertical swipe is made on the modified element.
 */
internal fun Modifier.windowControlButtonVerticalFling(
    onVerticalFling: () -> Unit,
    enabled: Boolean = true,
): Modifier = if (!enabled) {
    this
} else composed {
    // The updated state lets the callback change without restarting pointerInput, which is keyed
    // only on the thresholds.
    val latestOnVerticalFling by rememberUpdatedState(onVerticalFling)
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // The value is divided by 1000 to turn a per-second velocity into pixels per millisecond.
    val minVelocityPxPerMs = LocalViewConfiguration.current.minimumFlingVelocity / 1000f
    val density = LocalDensity.current
    val minDistancePx = with(density) { WindowControlButtonVerticalFlingMinDistance.toPx() }
    pointerInput(touchSlop, minDistancePx, minVelocityPxPerMs) {
        detectWindowControlButtonVerticalFling(
            touchSlop = touchSlop,
            minDistancePx = minDistancePx,
            minVelocityPxPerMs = minVelocityPxPerMs,
            onVerticalFling = { latestOnVerticalFling() },
        )
    }
}
