package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal const val BIBLE_HORIZONTAL_SWIPE_MIN_DISTANCE_DP = 40
/** Longest duration (ms) a one-finger drag may take to still count as a horizontal swipe fling. */
internal const val BIBLE_HORIZONTAL_SWIPE_MAX_DURATION_MS = 800L
/** Time (ms) two fingers must be down before the gesture may be recognised as a pinch. */
internal const val BIBLE_PINCH_RECOGNITION_DELAY_MS = 500L

/** Sign of [value]: 1, -1, or 0 for zero and NaN. */
private fun floatSign(value: Float): Int =
    if (value > 0f) {
        1
    } else if (value < 0f) {
        -1
    } else {
        0
    }

/**
 * Fast, mostly horizontal drag finished within [maxDurationMs].
 */
public fun isBibleHorizontalSwipeFling(
    totalDx: Float,
    totalDy: Float,
    durationMs: Long,
    minDistancePx: Float,
    minVelocityPxPerMs: Float,
    maxDurationMs: Long = BIBLE_HORIZONTAL_SWIPE_MAX_DURATION_MS,
    horizontalDominanceRatio: Float = 2f,
): Boolean {
    // Rejecting zero duration also keeps the velocity division below from dividing by zero.
    if (durationMs <= 0L || durationMs > maxDurationMs) return false
    val dx = kotlin.math.abs(totalDx)
    val dy = kotlin.math.abs(totalDy)
    if (dx < minDistancePx) return false
    // Velocity in px/ms, e.g. 120 px in 200 ms is 0.6.
    if (dx / durationMs < minVelocityPxPerMs) return false
    // Strict: dx 100, dy 50 at ratio 2 is rejected.
    return dx > dy * horizontalDominanceRatio
}

/**
 * Zero travel maps to RIGHT.
 */
public fun bibleHorizontalSwipeDirection(totalDx: Float): HorizontalSwipeDirection =
    if (totalDx >= 0f) {
        HorizontalSwipeDirection.RIGHT
    } else {
        HorizontalSwipeDirection.LEFT
    }

public const val MIN_SPECIAL_GESTURE_AMPLITUDE_DP: Int = 24

/** Minimum movement on either axis that starts a new gesture segment. */
public const val MOVEMENT_SEGMENT_THRESHOLD_PX: Int = 8

/**
 * An axis gets no segment direction when its movement is less than the other axis's movement
 * divided by this ratio.
 */
private const val SEGMENT_HORIZONTAL_DOMINANCE_RATIO: Int = 2

/** Horizontal direction changes needed before a gesture counts as rubbing. */
private const val RUB_DIRECTION_CHANGES_MIN: Int = 4

private const val MIXED_GESTURE_MIN_SEGMENTS: Int = 2

/**
 * Recognises the gesture of a single finger on lift.
 *
 * 1. [isBibleHorizontalSwipeFling] && [isUnidirectionalHorizontalGesture] → swipe.
 * 2. [recognizeSpecialGesture] → horizontal rubbing or circular movement.
 * 3. Otherwise swipe on fling, else [BibleOneFingerLiftGestureKind.NONE].
 */
public fun recognizeOneFingerLiftGesture(
    segments: List<GestureSegment>,
    totalDx: Float,
    totalDy: Float,
    durationMs: Long,
    minDistancePx: Float,
    minAmplitudePx: Int,
    minVelocityPxPerMs: Float,
    maxDurationMs: Long = BIBLE_HORIZONTAL_SWIPE_MAX_DURATION_MS,
    horizontalDominanceRatio: Float = 2f,
): BibleOneFingerLiftGestureKind {
    val fling =
        isBibleHorizontalSwipeFling(
            totalDx = totalDx,
            totalDy = totalDy,
            durationMs = durationMs,
            minDistancePx = minDistancePx,
            minVelocityPxPerMs = minVelocityPxPerMs,
            maxDurationMs = maxDurationMs,
            horizontalDominanceRatio = horizontalDominanceRatio,
        )
    // A clean one-way fling is settled before the special-gesture checks. A fling with reversals
    // still gets a chance to be rubbing or circular, and falls back to a swipe below.
    if (fling && isUnidirectionalHorizontalGesture(segments)) {
        return BibleOneFingerLiftGestureKind.HORIZONTAL_SWIPE
    }
    val specialGesture = recognizeSpecialGesture(segments, minAmplitudePx)
    return when (specialGesture) {
        BibleContentWordActivationType.HORIZONTAL_RUBBING -> {
            BibleOneFingerLiftGestureKind.HORIZONTAL_RUBBING
        }
        BibleContentWordActivationType.CIRCULAR_MOVEMENT -> {
            BibleOneFingerLiftGestureKind.CIRCULAR_MOVEMENT
        }
        else -> {
            if (fling) {
                BibleOneFingerLiftGestureKind.HORIZONTAL_SWIPE
            } else {
                BibleOneFingerLiftGestureKind.NONE
            }
        }
    }
}

/**
 * Recognises rubbing or circular movement from the recorded [segments].
 *
 * Horizontal rubbing: mostly horizontal segments and span, more than [RUB_DIRECTION_CHANGES_MIN]
 * horizontal changes that roughly cancel out, and a horizontal span of at least [minAmplitudePx].
 * Circular: changes on both axes that roughly cancel out, with both spans at least [minAmplitudePx].
 */
public fun recognizeSpecialGesture(
    segments: List<GestureSegment>,
    minAmplitudePx: Int,
): BibleContentWordActivationType? {
    if (segments.size < 2) return null
    val first = segments.first()
    var numChangesX = 0
    var numChangesY = 0
    var sumDx = 0
    var sumDy = 0
    // Spans are seeded from the first segment's end, so the point where the finger went down does
    // not count toward either span.
    var minX = first.endX
    var maxX = first.endX
    var minY = first.endY
    var maxY = first.endY
    for (seg in segments) {
        if (seg.horizontalDirection != 0) {
            numChangesX++
            sumDx += seg.horizontalDirection
        }
        if (seg.verticalDirection != 0) {
            numChangesY++
            sumDy += seg.verticalDirection
        }
        minX = min(minX, seg.endX)
        maxX = max(maxX, seg.endX)
        minY = min(minY, seg.endY)
        maxY = max(maxY, seg.endY)
    }
    val amplX = maxX - minX
    val amplY = maxY - minY

    return when {
        // Integer comparisons, e.g. 9 horizontal and 2 vertical segments pass (9 > 8). A mostly
        // horizontal gesture that fails the rubbing test returns null here and is never tested as
        // circular.
        numChangesX > 0 && numChangesX > numChangesY * 4 && amplX > amplY * 4 -> {
            when {
                // "Changes" counts segments that carry a horizontal direction, not reversals, so
                // at least five are needed. Integer halving: with 5 segments, 3 right and 2 left
                // give |sum| 1 <= 2 and pass; 4 right and 1 left give 3 and fail.
                numChangesX > RUB_DIRECTION_CHANGES_MIN &&
                    abs(sumDx) <= numChangesX / 2 &&
                    amplX >= minAmplitudePx ->
                    BibleContentWordActivationType.HORIZONTAL_RUBBING
                else -> null
            }
        }
        // Strict comparisons against integer halves: with two direction-bearing segments on an
        // axis the sum must be exactly 0, and with only one the test can never pass, so each axis
        // needs at least two such segments.
        numChangesX > 0 && numChangesY > 0 &&
            abs(sumDx) < numChangesX / 2 &&
            abs(sumDy) < numChangesY / 2 &&
            amplX >= minAmplitudePx &&
            amplY >= minAmplitudePx -> BibleContentWordActivationType.CIRCULAR_MOVEMENT
        else -> null
    }
}

/**
 * Appends a segment when the pointer moved at least [movementThresholdPx] on either axis;
 * returns the updated last coordinates.
 *
 * Direction per axis: 0 when its movement is less than the other axis's movement divided by
 * [SEGMENT_HORIZONTAL_DOMINANCE_RATIO], otherwise the sign of the movement.
 */
public fun appendGestureSegmentIfMoved(
    segments: MutableList<GestureSegment>,
    x: Int,
    y: Int,
    lastX: Int,
    lastY: Int,
    movementThresholdPx: Int = MOVEMENT_SEGMENT_THRESHOLD_PX,
): Pair<Int, Int> {
    val dx = x - lastX
    val dy = y - lastY
    val absDx = kotlin.math.abs(dx)
    val absDy = kotlin.math.abs(dy)
    // Small moves are measured from the unchanged anchor, so slow movement still adds up until it
    // crosses the threshold.
    if (absDx < movementThresholdPx && absDy < movementThresholdPx) return lastX to lastY

    // Integer halving: dx=3, dy=10 gives 3 < 5, so the segment is vertical only; a diagonal such
    // as dx=8, dy=8 gets a direction on both axes.
    val newDx = if (absDx < absDy / SEGMENT_HORIZONTAL_DOMINANCE_RATIO) 0 else sign(dx)
    val newDy = if (absDy < absDx / SEGMENT_HORIZONTAL_DOMINANCE_RATIO) 0 else sign(dy)
    segments.add(
        GestureSegment(
            endX = x,
            endY = y,
            horizontalDirection = newDx,
            verticalDirection = newDy,
        ),
    )
    // Callers must keep this pair as the next lastX/lastY, or later segments are measured from a
    // stale point.
    return x to y
}

/** True when the gesture is mostly horizontal and every horizontal segment goes the same way. */
public fun isUnidirectionalHorizontalGesture(segments: List<GestureSegment>): Boolean {
    // An empty list passes, so a fling with no recorded segments is a swipe.
    if (segments.isEmpty()) return true
    var numChangesX = 0
    var numChangesY = 0
    var sumDx = 0
    val first = segments.first()
    var minX = first.endX
    var maxX = first.endX
    var minY = first.endY
    var maxY = first.endY
    for (seg in segments) {
        if (seg.horizontalDirection != 0) {
            numChangesX++
            sumDx += seg.horizontalDirection
        }
        if (seg.verticalDirection != 0) numChangesY++
        minX = min(minX, seg.endX)
        maxX = max(maxX, seg.endX)
        minY = min(minY, seg.endY)
        maxY = max(maxY, seg.endY)
    }
    val amplX = maxX - minX
    val amplY = maxY - minY
    if (numChangesX == 0) return false
    // The count equals |sum| only when every horizontal direction has the same sign.
    return numChangesX > numChangesY * 4 &&
        amplX > amplY * 4 &&
        numChangesX == abs(sumDx)
}

private fun sign(value: Int): Int =
    when {
        value == 0 -> 0
        value < 0 -> -1
        else -> 1
    }

/**
 * Classifies an ongoing two-finger gesture as a horizontal swipe, a pinch, or still undecided.
 */
public fun classifyBibleTwoFingerGesture(
    accumulatedZoom: Float,
    centroidSize: Float,
    touchSlop: Float,
    accumulatedPan: Offset,
    definingDistancePx: Float,
    panSpeedPxPerMs: Float = 0f,
    minSwipeVelocityPxPerMs: Float = 0f,
    bothFingersSameDirectionHorizontal: Boolean = false,
    bothFingersSameDirectionAnyAxis: Boolean = false,
    twoFingerSwipeEnabled: Boolean = false,
    anyFingerMovedPastTouchSlop: Boolean = true,
    elapsedMs: Long = BIBLE_PINCH_RECOGNITION_DELAY_MS,
    pinchRecognitionDelayMs: Long = BIBLE_PINCH_RECOGNITION_DELAY_MS,
    horizontalDominanceRatio: Float = 2f,
): BibleTwoFingerGestureKind {
    val dx = kotlin.math.abs(accumulatedPan.x)
    val dy = kotlin.math.abs(accumulatedPan.y)
    val pastDefining = dx >= definingDistancePx || dy >= definingDistancePx
    val horizontalDominant = pastDefining && dx > dy * horizontalDominanceRatio
    // When enabled, both fingers travelling horizontally together is a swipe at once, ahead of the
    // touch-slop gate and the pinch delay.
    if (twoFingerSwipeEnabled && bothFingersSameDirectionHorizontal) {
        return BibleTwoFingerGestureKind.HORIZONTAL_SWIPE
    }
    // A zero minimum velocity turns this fast-pan shortcut off.
    if (
        horizontalDominant &&
        minSwipeVelocityPxPerMs > 0f &&
        panSpeedPxPerMs >= minSwipeVelocityPxPerMs
    ) {
        return BibleTwoFingerGestureKind.HORIZONTAL_SWIPE
    }
    if (!anyFingerMovedPastTouchSlop) {
        return BibleTwoFingerGestureKind.UNDECIDED
    }
    // Fingers moving the same way are never treated as a pinch; a shared vertical drag stays
    // undecided.
    if (bothFingersSameDirectionAnyAxis) {
        return if (horizontalDominant) {
            BibleTwoFingerGestureKind.HORIZONTAL_SWIPE
        } else {
            BibleTwoFingerGestureKind.UNDECIDED
        }
    }
    // Before the delay only a horizontal swipe can be decided, so an early spread of the fingers
    // cannot trigger a pinch.
    if (elapsedMs < pinchRecognitionDelayMs) {
        return if (!pastDefining) {
            BibleTwoFingerGestureKind.UNDECIDED
        } else if (horizontalDominant) {
            BibleTwoFingerGestureKind.HORIZONTAL_SWIPE
        } else {
            BibleTwoFingerGestureKind.UNDECIDED
        }
    }
    if (isContentScalePinchPastTouchSlop(accumulatedZoom, centroidSize, touchSlop)) {
        return BibleTwoFingerGestureKind.PINCH
    }
    if (!pastDefining) {
        return BibleTwoFingerGestureKind.UNDECIDED
    }
    return if (horizontalDominant) {
        BibleTwoFingerGestureKind.HORIZONTAL_SWIPE
    } else {
        // Vertical two-finger drag is neither a pinch nor a swipe.
        BibleTwoFingerGestureKind.UNDECIDED
    }
}

/** Both deltas reach [minDistancePx] and point the same way. */
public fun bothMovedSameDirection(
    delta1: Float,
    delta2: Float,
    minDistancePx: Float,
): Boolean {
    if (
        kotlin.math.abs(delta1) < minDistancePx ||
        kotlin.math.abs(delta2) < minDistancePx
    ) {
        return false
    }
    val sign1 = floatSign(delta1)
    val sign2 = floatSign(delta2)
    // Rejects zero deltas, which pass the distance check when minDistancePx is 0, and NaN, which
    // passes it because comparisons with NaN are false.
    return sign1 != 0 && sign1 == sign2
}

public fun bothFingersMovedHorizontallySameDirection(
    finger1Dx: Float,
    finger2Dx: Float,
    minDistancePx: Float,
): Boolean {
    return bothMovedSameDirection(finger1Dx, finger2Dx, minDistancePx)
}

/** Both fingers moved the same way along at least one axis. */
public fun bothFingersMovedSameDirectionAnyAxis(
    finger1Dx: Float,
    finger1Dy: Float,
    finger2Dx: Float,
    finger2Dy: Float,
    minDistancePx: Float,
): Boolean =
    bothMovedSameDirection(finger1Dx, finger2Dx, minDistancePx) ||
        bothMovedSameDirection(finger1Dy, finger2Dy, minDistancePx)

/**
 * Fingers missing from either map are skipped, and the order follows pressedIds.
 */
private fun fingerTravelSamples(
    pressedIds: Collection<PointerId>,
    fingerStartPositions: Map<PointerId, Offset>,
    fingerLastPositions: Map<PointerId, Offset>,
): List<Offset> =
    pressedIds.mapNotNull { id ->
        val start = fingerStartPositions[id] ?: return@mapNotNull null
        val last = fingerLastPositions[id] ?: return@mapNotNull null
        last - start
    }

/** The first two pressed fingers moved horizontally in the same direction by at least [minDistancePx]. */
public fun bothFingersSameDirectionHorizontalTravel(
    pressedIds: Collection<PointerId>,
    fingerStartPositions: Map<PointerId, Offset>,
    fingerLastPositions: Map<PointerId, Offset>,
    minDistancePx: Float,
): Boolean {
    val travel = fingerTravelSamples(pressedIds, fingerStartPositions, fingerLastPositions)
    // Only the first two fingers with known positions are compared, and any further fingers are
    // ignored.
    if (travel.size < 2) return false
    return bothFingersMovedHorizontallySameDirection(
        finger1Dx = travel[0].x,
        finger2Dx = travel[1].x,
        minDistancePx = minDistancePx,
    )
}

/** The first two pressed fingers moved in the same direction along at least one axis. */
public fun bothFingersSameDirectionAnyAxisTravel(
    pressedIds: Collection<PointerId>,
    fingerStartPositions: Map<PointerId, Offset>,
    fingerLastPositions: Map<PointerId, Offset>,
    minDistancePx: Float,
): Boolean {
    val travel = fingerTravelSamples(pressedIds, fingerStartPositions, fingerLastPositions)
    if (travel.size < 2) return false
    return bothFingersMovedSameDirectionAnyAxis(
        finger1Dx = travel[0].x,
        finger1Dy = travel[0].y,
        finger2Dx = travel[1].x,
        finger2Dy = travel[1].y,
        minDistancePx = minDistancePx,
    )
}

public fun anyFingerMovedPastDistance(
    pressedIds: Collection<PointerId>,
    fingerStartPositions: Map<PointerId, Offset>,
    fingerLastPositions: Map<PointerId, Offset>,
    minDistancePx: Float,
): Boolean {
    for (id in pressedIds) {
        val start = fingerStartPositions[id] ?: continue
        val end = fingerLastPositions[id] ?: continue
        // Euclidean distance, so diagonal movement counts in full. Returns false when no finger
        // has both positions.
        if ((end - start).getDistance() >= minDistancePx) return true
    }
    return false
}
