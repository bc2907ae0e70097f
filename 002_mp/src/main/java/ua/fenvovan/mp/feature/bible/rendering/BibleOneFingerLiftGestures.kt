/*
 * Recognizes one-finger gestures that are judged only once the finger lifts: horizontal swipes and
 * two word gestures, horizontal rubbing and circular movement, over a scrolling Bible text view.
 * Pointer events are observed on the Initial pass, and this code consumes none of them. The
 * tracked pointer's path is sampled into segments, and recognizeOneFingerLiftGesture classifies it
 * after every pointer is up. A swipe stops the scroll controller and reports a direction. A word
 * gesture maps the touch-down point into content coordinates and activates the word there.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Every input except the slops and paddings is read through a rememberUpdatedState holder. The
 * long-lived pointerInput coroutine therefore sees current callbacks and flags without restarting.
 */
@Composable
internal fun Modifier.bibleOneFingerLiftGestures(
    swipeEnabled: Boolean,
    specialGesturesEnabled: Boolean,
    controller: BibleScrollController,
    onSwipe: (HorizontalSwipeDirection) -> Unit,
    snapshot: () -> BibleScrollLinesSnapshot,
    scrollY: () -> Int,
    contentOriginXPx: () -> Int,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    wordActions: () -> BibleWordActionSettings,
    selectionTouchesActive: () -> Boolean,
    onEvent: (BibleWindowUiEvent) -> Unit,
): Modifier {
    val density = LocalDensity.current
    // touchSlop is the minimum total travel for recognition. specialSlop, truncated to whole
    // pixels, is the minimum amplitude for the word gestures.
    val touchSlop = with(density) { 40.dp.toPx() }
    val specialSlop = with(density) { 24.dp.toPx().toInt() }
    val swipeEnabledState = rememberUpdatedState(swipeEnabled)
    val specialEnabledState = rememberUpdatedState(specialGesturesEnabled)
    val onSwipeState = rememberUpdatedState(onSwipe)
    val currentController = rememberUpdatedState(controller)
    val currentSnapshot = rememberUpdatedState(snapshot)
    val currentScrollY = rememberUpdatedState(scrollY)
    val currentContentOriginX = rememberUpdatedState(contentOriginXPx)
    val currentWordActions = rememberUpdatedState(wordActions)
    val currentSelectionTouchesActive = rememberUpdatedState(selectionTouchesActive)
    val currentOnEvent = rememberUpdatedState(onEvent)
    // Only these keys restart the gesture coroutine. A change to any other input reaches it
    // through the state holders.
    return pointerInput(touchSlop, specialSlop, horizontalPaddingPx, verticalPaddingPx) {
        coroutineScope {
            // minimumFlingVelocity is in pixels per second, so dividing by 1000 gives pixels per
            // millisecond. For example, 400 px/s becomes 0.4 px/ms.
            val velocityThreshold = viewConfiguration.minimumFlingVelocity / 1000f
            awaitEachGesture {
                // The flags are read once per gesture, so toggling them takes effect from the next
                // touch-down.
                val enabled = swipeEnabledState.value || specialEnabledState.value
                if (!enabled) {
                    // Let the gesture pass through until every pointer is lifted.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    do {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                    } while (event.changes.any { it.pressed })
                    return@awaitEachGesture
                }
                // While selection handles own the touches, the gesture is drained the same way as
                // the disabled case. Nothing is recognized.
                if (currentSelectionTouchesActive.value()) {
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    do {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                    } while (event.changes.any { it.pressed })
                    return@awaitEachGesture
                }
                // requireUnconsumed = false on the Initial pass lets this modifier see the down
                // before children react, even if something already consumed it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val startPosition = down.position
                val startTimeMillis = down.uptimeMillis
                var latestPosition = startPosition
                var lastUptimeMillis = startTimeMillis
                var sawMultiTouch = false
                val segments = mutableListOf<GestureSegment>()
                // These hold the last sampled point in whole pixels, which is the anchor for
                // deciding whether the pointer moved enough to add a segment.
                var lastSampledX = startPosition.x.toInt()
                var lastSampledY = startPosition.y.toInt()

                do {
                    // This is re-checked on every event, so a selection that starts mid-gesture
                    // abandons recognition at once.
                    if (currentSelectionTouchesActive.value()) return@awaitEachGesture
                    val event: PointerEvent = awaitPointerEvent(PointerEventPass.Initial)
                    val activePointerCount = event.changes.count { it.pressed }
                    if (activePointerCount >= 2) {
                        sawMultiTouch = true
                    }
                    // Only the pointer that started the gesture shapes the path. Other pointers
                    // matter only through the multi-touch count above.
                    val change = event.changes.firstOrNull { it.id == down.id }
                    if (change != null) {
                        latestPosition = change.position
                        lastUptimeMillis = change.uptimeMillis
                        val sample = appendGestureSegmentIfMoved(
                            segments,
                            x = change.position.x.toInt(),
                            y = change.position.y.toInt(),
                            lastX = lastSampledX,
                            lastY = lastSampledY,
                        )
                        // appendGestureSegmentIfMoved returns the anchor to use next. This is
                        // either the new point, if a segment was added, or the unchanged previous
                        // anchor.
                        lastSampledX = sample.first
                        lastSampledY = sample.second
                    }
                } while (event.changes.any { it.pressed })

                // Only a single-finger gesture is recognized once all pointers are lifted.
                if (sawMultiTouch || currentSelectionTouchesActive.value()) return@awaitEachGesture
                // The totals span from touch-down to the tracked pointer's last reported position
                // and time. They ignore the shape of the path in between.
                val dx = latestPosition.x - startPosition.x
                val dy = latestPosition.y - startPosition.y
                val durationMillis = lastUptimeMillis - startTimeMillis
                // Each recognized kind is still checked against its own enabled flag below,
                // because either flag alone lets the gesture through.
                when (val kind = recognizeOneFingerLiftGesture(
                    segments = segments,
                    totalDx = dx,
                    totalDy = dy,
                    durationMs = durationMillis,
                    minDistancePx = touchSlop,
                    minAmplitudePx = specialSlop,
                    minVelocityPxPerMs = velocityThreshold,
                )) {
                    BibleOneFingerLiftGestureKind.NONE -> Unit
                    BibleOneFingerLiftGestureKind.HORIZONTAL_SWIPE -> {
                        if (!swipeEnabledState.value) return@awaitEachGesture
                        // The direction depends only on the sign and size of the horizontal travel
                        // dx.
                        val direction = bibleHorizontalSwipeDirection(dx)
                        // This runs in a child coroutine of coroutineScope, so the gesture loop
                        // can return to awaiting the next touch right away.
                        launch {
                            currentController.value.stopScroll()
                            onSwipeState.value(direction)
                        }
                    }
                    BibleOneFingerLiftGestureKind.HORIZONTAL_RUBBING,
                    BibleOneFingerLiftGestureKind.CIRCULAR_MOVEMENT,
                    -> {
                        if (!specialEnabledState.value) return@awaitEachGesture
                        val activationType = if (kind == BibleOneFingerLiftGestureKind.HORIZONTAL_RUBBING) {
                            BibleContentWordActivationType.HORIZONTAL_RUBBING
                        } else {
                            BibleContentWordActivationType.CIRCULAR_MOVEMENT
                        }
                        // If the settings assign no word action to this activation type, the
                        // gesture does nothing.
                        if (bibleWordActionForActivation(
                                activationType = activationType,
                                extraTap = false,
                                settings = currentWordActions.value(),
                            ) == null
                        ) return@awaitEachGesture
                        // The word is located at the touch-down point, not where the finger
                        // lifted. For example, with a content origin of 16, a start x of 116 and a
                        // scrollY of 2000, a start y of 300 maps to content offset (100, 2300).
                        activateBibleScrollWordAt(
                            snapshot = currentSnapshot.value(),
                            contentOffsetX = startPosition.x - currentContentOriginX.value(),
                            contentOffsetY = currentScrollY.value() + startPosition.y,
                            horizontalPaddingPx = horizontalPaddingPx,
                            verticalPaddingPx = verticalPaddingPx,
                            activationType = activationType,
                            onEvent = currentOnEvent.value,
                        )
                    }
                }
            }
        }
    }
}
