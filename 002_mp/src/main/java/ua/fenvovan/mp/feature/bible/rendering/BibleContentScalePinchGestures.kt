/*
 * Turns two-finger touch input on a Bible reading surface into either a live content-scale preview
 * that is committed when the fingers lift, or a horizontal two-finger swipe callback. The modifier
 * watches events in the Initial pass and tracks the pressed pointers and each finger's start and
 * last position. Once two-finger tracking begins, it stops any scroll, accumulates zoom and pan,
 * and passes these to a classifier until the gesture has a kind. Pinch steps move the percentage
 * through WorkspaceContentScale and are reported as previews. When the gesture ends, a finally
 * block commits or clears the preview, or checks centroid travel for a fling. Small helpers at the
 * end test pinch slop and compute the stretch target and the visual ratio between the target and
 * painted scale.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.ui.gesture.shouldTrackContentScalePinch
import ua.fenvovan.mp.common.ui.gesture.updatePressedPointerIds
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale

/**
 * The preview callback gets a percentage for each applied pinch step and null when a previewed
 * gesture ends. The commit callback runs only when the final percentage differs from the
 * normalized saved value.
 */
@Composable
internal fun Modifier.bibleContentScalePinchGestures(
    enabled: Boolean,
    savedPercentage: Int,
    previewPercentage: Int?,
    onPreviewPercentageChanged: (Int?) -> Unit,
    onPercentageCommitted: (Int) -> Unit,
    twoFingerSwipeEnabled: Boolean = false,
    scrollController: BibleScrollController? = null,
    onTwoFingerSwipe: (HorizontalSwipeDirection) -> Unit = {},
): Modifier {
    val density = LocalDensity.current
    // Minimum centroid travel for a two-finger horizontal swipe; a fling also needs velocity.
    val minSwipeDistancePx = with(density) { 40.dp.toPx() }
    // Per-finger travel needed before a same-direction two-finger move is recognized.
    val definingDistancePx = with(density) { 10.dp.toPx() }
    // The handler reads these holders through value while events arrive, so it always uses the
    // newest parameters and callbacks without being rebuilt on every recomposition.
    val latestSavedPercentage = rememberUpdatedState(savedPercentage)
    val latestPreviewPercentage = rememberUpdatedState(previewPercentage)
    val latestOnPreviewPercentageChanged = rememberUpdatedState(onPreviewPercentageChanged)
    val latestOnPercentageCommitted = rememberUpdatedState(onPercentageCommitted)
    // Keep input collectors active across composition updates.
    val latestPinchEnabled = rememberUpdatedState(enabled)
    val latestTwoFingerSwipeEnabled = rememberUpdatedState(twoFingerSwipeEnabled)
    val latestScrollController = rememberUpdatedState(scrollController)
    val latestOnTwoFingerSwipe = rememberUpdatedState(onTwoFingerSwipe)

    // The State holders returned by rememberUpdatedState keep their identity across
    // recompositions. In practice, only a density change that alters the pixel thresholds creates
    // a new handler.
    val pointerInputHandler = remember(
        latestPinchEnabled,
        latestTwoFingerSwipeEnabled,
        latestPreviewPercentage,
        latestSavedPercentage,
        latestScrollController,
        definingDistancePx,
        latestOnPreviewPercentageChanged,
        latestOnPercentageCommitted,
        minSwipeDistancePx,
        latestOnTwoFingerSwipe,
    ) {
        PointerInputEventHandler {
            // A coroutine scope lets stopScroll and the swipe callback run in child coroutines, so
            // the suspending gesture loop keeps reading events without waiting for them.
            coroutineScope {
                // Dividing by 1000 puts the fling threshold on the same per-millisecond scale as
                // the pan speed and fling checks, which use pointer uptimes in milliseconds.
                val minVelocityPxPerMs = viewConfiguration.minimumFlingVelocity / 1000f
                awaitEachGesture {
                    // The flags are read again at the start of each gesture, so a toggle takes
                    // effect on the next touch and never in the middle of one.
                    if (!latestPinchEnabled.value && !latestTwoFingerSwipeEnabled.value) {
                        // Gestures disabled: observe only, never consume.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        do {
                            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                        } while (event.changes.any { it.pressed })
                        // Reached only after every pointer has lifted, having consumed nothing, so
                        // descendants handle the gesture unchanged.
                        return@awaitEachGesture
                    }
                    // Observe in the Initial pass, before descendants handle the events.
                    val firstDown = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    // Starts from the preview if one is showing, otherwise from the saved value.
                    var currentPercentage =
                        WorkspaceContentScale.normalizedPercentage(
                            latestPreviewPercentage.value ?: latestSavedPercentage.value,
                        )
                    // Becomes true on the first applied pinch step. The finally block uses it to
                    // decide between committing the scale and evaluating a swipe.
                    var previewStarted = false
                    // Product of the zoom factors of each event. For example, factors of 1.1 and
                    // then 0.95 give 1.045.
                    var accumulatedZoom = 1f
                    // Accumulate pan while two+ fingers are pressed for horizontal swipe.
                    var accumulatedPan = Offset.Zero
                    var twoFingerTracking = false
                    val firstTouchUptime = firstDown.uptimeMillis
                    // Replaced with the time of the event in which two-finger tracking begins.
                    // Swipe duration and pan speed are measured from that time.
                    var twoFingerStartUptime = firstTouchUptime
                    var zoomResetAfterSettled = false
                    // Re-evaluated on every two-finger event while it is UNDECIDED. Once it has
                    // another value, it stays fixed for the rest of the gesture.
                    var kind = BibleTwoFingerGestureKind.UNDECIDED
                    var swipeStartCentroid: Offset? = null
                    var lastCentroid = Offset.Zero
                    var lastUptime = firstDown.uptimeMillis
                    // Its size decides when tracking starts, whether zoom and pan are accumulated,
                    // and when the loop ends.
                    val pressedIds = LinkedHashSet<PointerId>()
                    // Per-finger positions, measuring actual finger travel independently of the centroid.
                    val fingerStartPositions = LinkedHashMap<PointerId, Offset>()
                    val fingerLastPositions = LinkedHashMap<PointerId, Offset>()
                    val touchSlop = viewConfiguration.touchSlop
                    // The finally block also runs if the gesture coroutine is cancelled, so a
                    // started preview is still committed or cleared.
                    try {
                        while (true) {
                            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                            updatePressedPointerIds(pressedIds, event.changes)
                            // Removing a lifted finger's entries means that if it presses again,
                            // it gets a fresh start position.
                            event.changes.forEach { change ->
                                if (change.pressed) {
                                    fingerLastPositions[change.id] = change.position
                                    if (change.id !in fingerStartPositions) {
                                        fingerStartPositions[change.id] = change.position
                                    }
                                } else {
                                    fingerLastPositions.remove(change.id)
                                    fingerStartPositions.remove(change.id)
                                }
                            }
                            val pressedCount = pressedIds.size
                            // Tracking turns on at most once per gesture and stays on until every
                            // finger lifts, even if the count later drops.
                            if (!twoFingerTracking && shouldTrackContentScalePinch(pressedCount)) {
                                twoFingerTracking = true
                                // Uses the latest change's uptime, and falls back to the last
                                // known uptime when the event has no changes.
                                twoFingerStartUptime = event.changes.maxOfOrNull { it.uptimeMillis } ?: lastUptime
                                // Baseline for same-direction detection: each finger's position at the
                                // moment both became pressed.
                                fingerStartPositions.clear()
                                pressedIds.forEach { id ->
                                    fingerLastPositions[id]?.let { fingerStartPositions[id] = it }
                                }
                                // Launched so that stopping the scroll does not suspend event
                                // reading.
                                launch { latestScrollController.value?.stopScroll() }
                            }
                            if (twoFingerTracking) {
                                // After tracking has started, events with fewer than two fingers
                                // are still consumed but do not change zoom, pan or the scale.
                                if (pressedCount >= 2) {
                                    val zoomChange = event.calculateZoom()
                                    val panChange = event.calculatePan()
                                    accumulatedZoom *= zoomChange
                                    accumulatedPan += panChange
                                    // The size is measured from previous positions, and the
                                    // centroid from current ones.
                                    val centroidSize = event.calculateCentroidSize(useCurrent = false)
                                    // The centroid is Unspecified when no pointer counts, so the
                                    // previous centroid is kept.
                                    event.calculateCentroid(useCurrent = true)
                                        .takeIf { it != Offset.Unspecified }
                                        ?.let { lastCentroid = it }
                                    lastUptime = event.changes.maxOfOrNull { it.uptimeMillis } ?: lastUptime
                                    if (kind == BibleTwoFingerGestureKind.UNDECIDED) {
                                        // Both durations are clamped to zero so that out-of-order
                                        // uptimes cannot make them negative.
                                        val twoFingerElapsedMs = (lastUptime - twoFingerStartUptime).coerceAtLeast(0L)
                                        val pinchElapsedMs = (lastUptime - firstTouchUptime).coerceAtLeast(0L)
                                        // Zoom accumulated during the first 500 ms is discarded once.
                                        if (!zoomResetAfterSettled && pinchElapsedMs >= 500L) {
                                            zoomResetAfterSettled = true
                                            accumulatedZoom = 1f
                                        }
                                        // Horizontal pan divided by elapsed time, with at least 1
                                        // ms to avoid dividing by zero. For example, 60 px over
                                        // 120 ms gives 0.5 px/ms.
                                        val panSpeedPxPerMs = abs(accumulatedPan.x) / twoFingerElapsedMs.coerceAtLeast(1L)
                                        val bothSameDirectionHorizontal =
                                            bothFingersSameDirectionHorizontalTravel(
                                                pressedIds,
                                                fingerStartPositions,
                                                fingerLastPositions,
                                                definingDistancePx,
                                            )
                                        val bothSameDirectionAnyAxis =
                                            bothFingersSameDirectionAnyAxisTravel(
                                                pressedIds,
                                                fingerStartPositions,
                                                fingerLastPositions,
                                                definingDistancePx,
                                            )
                                        // Whether any tracked finger has moved past touch slop since placement.
                                        val anyFingerMovedPastTouchSlop =
                                            anyFingerMovedPastDistance(
                                                pressedIds,
                                                fingerStartPositions,
                                                fingerLastPositions,
                                                touchSlop,
                                            )
                                        kind = classifyBibleTwoFingerGesture(
                                            accumulatedZoom,
                                            centroidSize,
                                            touchSlop,
                                            accumulatedPan,
                                            definingDistancePx,
                                            panSpeedPxPerMs,
                                            minVelocityPxPerMs,
                                            bothSameDirectionHorizontal,
                                            bothSameDirectionAnyAxis,
                                            latestTwoFingerSwipeEnabled.value,
                                            anyFingerMovedPastTouchSlop,
                                            pinchElapsedMs,
                                        )
                                        // Subtracting the pan already accumulated estimates where
                                        // the centroid was when tracking began. For example, a
                                        // centroid at x 300 after -80 px of pan gives a start at x
                                        // 380.
                                        if (kind == BibleTwoFingerGestureKind.HORIZONTAL_SWIPE) {
                                            swipeStartCentroid = lastCentroid - accumulatedPan
                                        }
                                    }
                                    // Events with no zoom change, or with pinch disabled, leave
                                    // the percentage and preview untouched.
                                    if (kind == BibleTwoFingerGestureKind.PINCH &&
                                        latestPinchEnabled.value &&
                                        zoomChange != 1f
                                    ) {
                                        if (!previewStarted) {
                                            previewStarted = true
                                            // The first step rebases on the saved value rather
                                            // than on any preview that was showing when the
                                            // gesture began.
                                            currentPercentage = WorkspaceContentScale.normalizedPercentage(
                                                latestSavedPercentage.value,
                                            )
                                        }
                                        // Each event's factor is applied to the running
                                        // percentage, so successive steps compound.
                                        currentPercentage = WorkspaceContentScale.percentageAfterPinch(
                                            currentPercentage,
                                            zoomChange,
                                        )
                                        latestOnPreviewPercentageChanged.value.invoke(currentPercentage)
                                    }
                                }
                                // Consuming in the Initial pass marks every change as used before
                                // descendants see it, so they do not also scroll or click.
                                event.changes.forEach { change -> change.consume() }
                            }
                            // The gesture ends only when every finger has lifted.
                            if (pressedIds.isEmpty()) {
                                break
                            }
                        }
                    } finally {
                        // When a preview was shown, this commits it if it changed and always
                        // clears it with null. Swipe handling happens only when no preview
                        // started.
                        if (previewStarted) {
                            val saved = WorkspaceContentScale.normalizedPercentage(latestSavedPercentage.value)
                            if (currentPercentage != saved) {
                                latestOnPercentageCommitted.value.invoke(currentPercentage)
                            }
                            latestOnPreviewPercentageChanged.value.invoke(null)
                        } else if (kind == BibleTwoFingerGestureKind.HORIZONTAL_SWIPE &&
                            latestTwoFingerSwipeEnabled.value
                        ) {
                            val start = swipeStartCentroid
                                ?: (lastCentroid - accumulatedPan)
                            // Total travel runs from the swipe start centroid to the centroid of
                            // the last two-finger event.
                            val totalDx = lastCentroid.x - start.x
                            val totalDy = lastCentroid.y - start.y
                            // Measured from the start of two-finger tracking to the last event
                            // that had two or more fingers pressed.
                            val durationMs = lastUptime - twoFingerStartUptime
                            if (isBibleHorizontalSwipeFling(
                                    totalDx,
                                    totalDy,
                                    durationMs,
                                    minSwipeDistancePx,
                                    minVelocityPxPerMs,
                                )
                            ) {
                                val direction = bibleHorizontalSwipeDirection(totalDx)
                                // Scrolling is stopped before the direction is delivered, both
                                // inside one child coroutine.
                                launch {
                                    latestScrollController.value?.stopScroll()
                                    latestOnTwoFingerSwipe.value.invoke(direction)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    return pointerInput(minSwipeDistancePx, definingDistancePx, pointerInputHandler)
}

/**
 * A zoom change of at least 2% always counts. A smaller change counts only if, scaled by the
 * centroid size, it exceeds touch slop. For example, a zoom of 1.015 with a centroid size of 200
 * gives 3 px, which does not pass a slop of 8 px.
 */
internal fun isContentScalePinchPastTouchSlop(accumulatedZoom: Float, centroidSize: Float, touchSlop: Float): Boolean {
    val zoomDelta = abs(1f - accumulatedZoom)
    if (zoomDelta >= 0.02f) return true
    return zoomDelta * centroidSize > touchSlop
}

/** Percentage the content is stretched towards: preview first, then a pending commit, then the saved value. */
fun contentScaleStretchTargetPercentage(
    savedPercentage: Int,
    previewPercentage: Int?,
    pendingCommittedPercentage: Int?,
): Int = WorkspaceContentScale.normalizedPercentage(
    previewPercentage ?: pendingCommittedPercentage ?: savedPercentage,
)

/** Ratio of the target scale multiplier to the painted one; 1 when they match or the painted one is not positive. */
fun contentScalePreviewVisualScaleRatio(
    paintedPercentage: Int,
    savedPercentage: Int,
    previewPercentage: Int?,
    pendingCommittedPercentage: Int?,
): Float {
    // Both percentages are converted to multipliers, so the ratio compares scale factors. For
    // example, a painted multiplier of 1.0 and a target of 1.2 give 1.2.
    val painted = WorkspaceContentScale.multiplier(paintedPercentage)
    val target = WorkspaceContentScale.multiplier(
        contentScaleStretchTargetPercentage(savedPercentage, previewPercentage, pendingCommittedPercentage),
    )
    // Returning 1 for a non-positive painted multiplier also avoids dividing by zero.
    if (painted <= 0f || painted == target) return 1f
    return target / painted
}
