/*
 * Turns pointer updates into hold states: track() keeps the pressed set and latest positions, and
 * evaluate() reads them, so a frame's track() calls come first. evaluate() spots a newly landed
 * finger by comparing the pressed count with its previous call. It snapshots positions when a hold
 * starts and reports CANCELLED once fingers drift past tolerance from that snapshot.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import kotlin.math.abs

/**
 * Tracks a multi-finger hold and reports whether it is waiting, started, holding,
 * cancelled by movement, or ended.
 */
internal class BibleMultiFingerHoldTracker(
    private val primaryPointerId: PointerId,
    private val primaryPointerType: PointerType,
    private val touchSlopPx: Float,
) {
    enum class Status { WAITING_FOR_FINGERS, HOLD_STARTED, HOLDING, CANCELLED, ENDED }

    /**
     * Effective finger count captured at the last hold start; it starts at 1.
     */
    var fingerCount: Int = 1
        private set

    private val pressedIds = LinkedHashSet<PointerId>()
    private val lastPositions = LinkedHashMap<PointerId, Offset>()
    private val holdStartPositions = LinkedHashMap<PointerId, Offset>()
    private var holdStarted = false
    private var cancelled = false
    /**
     * Pressed count seen at the previous evaluate(), used to tell whether a finger was added.
     */
    private var lastPressedCount = 0

    fun track(
        id: PointerId,
        position: Offset,
        pressed: Boolean,
    ) {
        if (pressed) {
            pressedIds.add(id)
            lastPositions[id] = position
        } else {
            pressedIds.remove(id)
            lastPositions.remove(id)
            // Releasing drops the pointer from the snapshot too, so drift checks compare only
            // fingers still down.
            holdStartPositions.remove(id)
        }
    }

    /** Position of the primary pointer, or else of the first pressed pointer. */
    val anchorPosition: Offset?
        get() = lastPositions[primaryPointerId] ?: pressedIds.firstOrNull()?.let {
            lastPositions[it]
        }

    fun evaluate(): Status {
        if (pressedIds.isEmpty()) return Status.ENDED
        // Example: 2 pressed on the last call and 3 now makes fingerLanded true.
        val fingerLanded = pressedIds.size > lastPressedCount
        lastPressedCount = pressedIds.size
        val effectiveFingerCount =
            effectiveActionModeFingerCount(
                pressedCount = pressedIds.size,
                primaryPointerType = primaryPointerType,
            )
        // Dropping below two effective fingers after a hold began cancels it; before that, it
        // keeps waiting.
        if (effectiveFingerCount < 2) return if (holdStarted) {
            cancelled = true
            Status.CANCELLED
        } else {
            Status.WAITING_FOR_FINGERS
        }

        val countChanged = effectiveFingerCount != fingerCount
        // After a cancel, only a newly landed finger restarts the hold; moving or lifting keeps
        // reporting CANCELLED.
        if (cancelled) {
            if (!fingerLanded) return Status.CANCELLED
            holdStarted = true
            cancelled = false
            fingerCount = effectiveFingerCount
            holdStartPositions.clear()
            holdStartPositions.putAll(lastPositions)
            return Status.HOLD_STARTED
        }
        // A first hold, or a change in effective count such as 2 to 3, restarts with a fresh
        // snapshot.
        if (!holdStarted || countChanged) {
            holdStarted = true
            cancelled = false
            fingerCount = effectiveFingerCount
            holdStartPositions.clear()
            holdStartPositions.putAll(lastPositions)
            return Status.HOLD_STARTED
        }
        if (fingersMovedPastTolerance()) {
            cancelled = true
            return Status.CANCELLED
        }
        return Status.HOLDING
    }

    private fun fingersMovedPastTolerance(): Boolean {
        // Example: with an 8 px slop, two fingers may drift 8 px and three or more 24 px.
        val threeFingerTolerance = fingerCount >= 3
        val tolerancePx = if (threeFingerTolerance) {
            touchSlopPx * THREE_FINGER_SLOP_MULTIPLIER
        } else {
            touchSlopPx
        }
        if (anyFingerMovedPastDistance(pressedIds, holdStartPositions, lastPositions, tolerancePx)) {
            return true
        }
        // With three or more fingers, a change of the mean spread around the centroid
        // by at least the touch slop also counts as movement.
        if (!threeFingerTolerance) return false
        // Only fingers in the start snapshot are compared, so a later finger does not shift either
        // centroid.
        val activationIds = pressedIds.filter { it in holdStartPositions }
        val startSpread = meanDistanceFromCentroid(activationIds, holdStartPositions)
        val currentSpread = meanDistanceFromCentroid(activationIds, lastPositions)
        return abs(currentSpread - startSpread) >= touchSlopPx
    }

    private fun meanDistanceFromCentroid(
        ids: List<PointerId>,
        positions: Map<PointerId, Offset>,
    ): Float {
        val points = ids.mapNotNull(positions::get)
        if (points.size < 2) return 0f
        // Mean distance to the centroid; points (0,0) and (4,0) give centroid (2,0) and spread 2.
        val centroid = points.fold(Offset.Zero) { acc, position -> acc + position } / points.size.toFloat()
        return points.fold(0f) { acc, position -> acc + (position - centroid).getDistance() } / points.size
    }

    private companion object {
        private const val THREE_FINGER_SLOP_MULTIPLIER = 3f
    }
}
