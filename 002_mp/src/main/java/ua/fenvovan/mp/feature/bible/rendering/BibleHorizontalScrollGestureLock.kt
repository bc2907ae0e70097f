/*
 * Watches each pointer gesture in the Initial pass, before child content receives it, to decide
 * once whether a one-finger drag is mainly horizontal. The decision is made by
 * resolveHorizontalGestureLock once the pointer leaves a 10 dp square around its down point. A
 * horizontal result stops the controller's scroll and consumes every later change of that gesture,
 * while vertical or undecided gestures pass through untouched.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Horizontal travel must exceed twice the vertical: dx 30 with dy 14 locks because 30 > 28, but dy
 * 15 does not because 30 > 30 is false.
 */
internal const val BIBLE_HORIZONTAL_GESTURE_LOCK_RATIO = 2f

@Composable
internal fun Modifier.bibleHorizontalScrollGestureLock(controller: BibleScrollController): Modifier {
    val density = LocalDensity.current
    val definingDistancePx = with(density) { 10.dp.toPx() }
    // The remembered handler reads the newest controller through this state, so a new controller
    // does not rebuild the handler.
    val latestController = rememberUpdatedState(controller)
    val handler = remember(definingDistancePx, latestController) {
        PointerInputEventHandler {
            coroutineScope {
                awaitEachGesture {
                    val down = awaitFirstDown(
                        requireUnconsumed = false,
                        pass = PointerEventPass.Initial,
                    )
                    val start = down.position
                    var lockedHorizontal: Boolean? = null

                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Multi-finger gestures are left to other handlers.
                        if (event.changes.count { it.pressed } < 2) {
                            val change = event.changes.firstOrNull { it.id == down.id }
                            if (change != null) {
                                if (lockedHorizontal == null) {
                                    // Resolved only once per gesture, and the true or false result
                                    // then holds until all pointers lift.
                                    lockedHorizontal = resolveHorizontalGestureLock(
                                        start = start,
                                        current = change.position,
                                        definingDistancePx = definingDistancePx,
                                    )
                                    // Launched as a coroutine so the event loop keeps reading
                                    // pointer events without waiting for the stop.
                                    if (lockedHorizontal == true) launch { latestController.value.stopScroll() }
                                }
                                // Consumes every change, not only the tracked pointer, so handlers
                                // in later passes see the whole event as consumed.
                                if (lockedHorizontal == true) event.changes.forEach { it.consume() }
                            }
                        }
                        // The loop ends only when no pointer is pressed, so extra fingers keep the
                        // lock state until every finger is up.
                        if (!event.changes.any { it.pressed }) break
                    }
                }
            }
        }
    }
    return pointerInput(definingDistancePx, handler)
}

/**
 * Returns null while the pointer is still within [definingDistancePx] on both axes,
 * otherwise whether the movement is predominantly horizontal.
 */
internal fun resolveHorizontalGestureLock(
    start: Offset,
    current: Offset,
    definingDistancePx: Float,
    horizontalDominanceRatio: Float = BIBLE_HORIZONTAL_GESTURE_LOCK_RATIO,
): Boolean? {
    val horizontalDelta = abs(current.x - start.x)
    val verticalDelta = abs(current.y - start.y)
    // With definingDistancePx 10, dx 4 and dy 9 gives null, while dx 12 and dy 3 gives true.
    if (horizontalDelta < definingDistancePx && verticalDelta < definingDistancePx) return null
    return horizontalDelta > verticalDelta * horizontalDominanceRatio
}
