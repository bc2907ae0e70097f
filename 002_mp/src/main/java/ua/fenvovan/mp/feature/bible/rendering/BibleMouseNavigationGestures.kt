/*
 * Turns mouse input into reading navigation through two pointer-input handlers, one for wheel or
 * trackpad scroll events and one for button presses and middle-button drags. The scroll handler
 * splits each scroll delta into horizontal and vertical parts and passes them to a
 * horizontal-scroll gesture object. It consumes the event when that object asks, forwards any
 * swipe direction it returns, and ends the gesture after a quiet period. The drag handler reports
 * every mouse press, then for a middle-button drag settles on either a horizontal swipe or a
 * vertical pan, and a vertical pan may end in an inertial fling. Both handlers share one pan fling
 * object and cancel it on each new scroll or press.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection

/**
 * Quiet time after the last scroll event before the horizontal gesture is ended, and each new
 * scroll event restarts this countdown.
 */
private const val HORIZONTAL_SCROLL_GESTURE_END_MS = 350L

@Composable
internal fun Modifier.bibleMouseNavigationGestures(
    enabled: Boolean,
    swipeEnabled: Boolean,
    scrollInertiaEnabled: Boolean,
    controller: BibleScrollController,
    onPanDelta: (Float) -> Unit,
    onSwipe: (HorizontalSwipeDirection) -> Unit,
    onMousePress: () -> Unit,
): Modifier {
    // Returning the receiver unchanged installs no handlers, so no input is intercepted while
    // disabled.
    if (!enabled) return this

    val density = LocalDensity.current
    // Travel from the press point that is used to settle the drag direction, which is 20 px at a
    // density of 2.
    val directionDefiningPx = with(density) { 10.dp.toPx() }
    // Smallest horizontal travel at which a middle-button drag fires a swipe, which is 96 px at a
    // density of 2.
    val minSwipeDistancePx = with(density) { 48.dp.toPx() }
    val decay = rememberSplineBasedDecay<Float>()
    // Both pointerInput blocks are keyed only on controller, so flags and callbacks are read
    // through updated state to see current values without restarting the handlers.
    val latestSwipeEnabled = rememberUpdatedState(swipeEnabled)
    val latestInertiaEnabled = rememberUpdatedState(scrollInertiaEnabled)
    val latestPanDelta = rememberUpdatedState(onPanDelta)
    val latestSwipe = rememberUpdatedState(onSwipe)
    val latestMousePress = rememberUpdatedState(onMousePress)
    // The pan object survives recomposition, but its decay is reassigned on every composition.
    val pan = remember { BibleMousePanFling() }.also { it.decay = decay }

    return this
        .pointerInput(controller) {
            coroutineScope {
                val gesture = BibleHorizontalScrollGesture()
                var gestureEndJob: Job? = null
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass runs before descendants see the event, so consuming it
                        // here can keep child scroll handlers from acting on it.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type != PointerEventType.Scroll) continue
                        val change = event.changes.firstOrNull() ?: continue
                        pan.cancel()
                        val delta = change.scrollDelta
                        // Shift turns a vertical wheel scroll into a horizontal one
                        val horizontal =
                            when {
                                delta.x != 0f -> delta.x
                                event.keyboardModifiers.isShiftPressed -> delta.y
                                else -> 0f
                            }
                        // The vertical part is dropped only when Shift moved it into the
                        // horizontal part. For example, delta (0, 5) with Shift gives horizontal 5
                        // and vertical 0, without Shift it gives 0 and 5, and (3, 5) gives 3 and
                        // 5.
                        val vertical =
                            if (delta.x != 0f || horizontal == 0f) {
                                delta.y
                            } else {
                                0f
                            }
                        val outcome =
                            gesture.onScroll(
                                horizontalDelta = horizontal,
                                verticalDelta = vertical,
                                swipeEnabled = latestSwipeEnabled.value,
                            )
                        if (outcome.consumeEvent) {
                            event.changes.forEach { it.consume() }
                        }
                        outcome.swipeDirection?.let(latestSwipe.value)
                        // Cancelling the pending job and relaunching it debounces the end, so
                        // gesture.end() runs only once scrolling has paused for 350 ms.
                        gestureEndJob?.cancel()
                        gestureEndJob =
                            launch {
                                delay(HORIZONTAL_SCROLL_GESTURE_END_MS)
                                gesture.end()
                            }
                    }
                }
            }
        }
        .pointerInput(controller) {
            coroutineScope {
                awaitEachGesture {
                    val buttonPress = awaitAnyButtonPress()
                    // awaitAnyButtonPress returns only an event with a down change, so first()
                    // finds a match here.
                    val firstPointer = buttonPress.changes.first { it.changedToDownIgnoreConsumed() }
                    pan.cancel()

                    if (firstPointer.type == PointerType.Mouse) {
                        // Every mouse press is reported, whatever the button, before the
                        // middle-button check.
                        latestMousePress.value()
                    }

                    val isMouseTertiaryPan = firstPointer.type == PointerType.Mouse &&
                        buttonPress.buttons.isTertiaryPressed

                    // Touch and other buttons stop here without being consumed, which leaves them
                    // for other handlers.
                    if (!isMouseTertiaryPan) return@awaitEachGesture

                    buttonPress.changes.forEach { it.consume() }

                    // Stays null until the direction is settled; true turns the drag into a swipe
                    // candidate and anything else pans.
                    var horizontalGestureLockedForSwipe: Boolean? = null
                    val startPosition = firstPointer.position
                    var currentPosition = startPosition
                    val velocityTracker = VelocityTracker()
                    velocityTracker.addPosition(firstPointer.uptimeMillis, firstPointer.position)

                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val dragChange = event.changes.firstOrNull { it.id == firstPointer.id }
                        event.changes.forEach { it.consume() }

                        // Releasing the button or losing the tracked pointer ends the drag.
                        if (dragChange == null || !dragChange.pressed) {
                            val totalHorizontalDelta = currentPosition.x - startPosition.x
                            // A swipe is judged by total travel from start to release. At a
                            // density of 2, a drag from x 100 to x 10 gives −90 px, which is under
                            // 96 px, so nothing fires.
                            if (horizontalGestureLockedForSwipe == true) {
                                if (latestSwipeEnabled.value &&
                                    abs(totalHorizontalDelta) >= minSwipeDistancePx
                                ) {
                                    latestSwipe.value(bibleHorizontalSwipeDirection(totalHorizontalDelta))
                                }
                            } else if (latestInertiaEnabled.value) {
                                val velocity = velocityTracker.calculateVelocity()
                                // The fling is launched in the outer coroutineScope so it outlives
                                // this gesture, and the next press or scroll cancels it.
                                pan.start(
                                    scope = this@coroutineScope,
                                    velocityY = velocity.y,
                                    onDelta = { latestPanDelta.value(it) },
                                )
                            }
                            break
                        }

                        currentPosition = dragChange.position
                        velocityTracker.addPosition(dragChange.uptimeMillis, dragChange.position)

                        // Direction is checked only while unsettled, and once set it holds for the
                        // rest of the drag.
                        if (horizontalGestureLockedForSwipe == null) {
                            horizontalGestureLockedForSwipe =
                                resolveHorizontalGestureLock(
                                    start = startPosition,
                                    current = dragChange.position,
                                    definingDistancePx = directionDefiningPx,
                                )
                        }

                        if (horizontalGestureLockedForSwipe == true) continue
                        // Each event sends only the change since the previous position, and moves
                        // made while the direction is still null are panned as well.
                        val verticalDelta = dragChange.position.y - dragChange.previousPosition.y
                        if (verticalDelta != 0f) {
                            latestPanDelta.value(verticalDelta)
                        }
                    }
                }
            }
        }
}

/**
 * Waits in the Initial pass until any pointer goes down, counting presses even when another
 * handler has already consumed them.
 */
private suspend fun AwaitPointerEventScope.awaitAnyButtonPress(): PointerEvent {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.any { it.changedToDownIgnoreConsumed() }) {
            return event
        }
    }
}
