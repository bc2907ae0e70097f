/*
 * Computes a stepper's next value. A value already on a multiple of step moves one step in the
 * given direction, and an off-grid value snaps to the nearest multiple. The result is then
 * clamped.
 */
package ua.fenvovan.mp.feature.style

import kotlin.math.abs
import kotlin.math.roundToInt

object AppearanceStyleFloatStep {

    fun nextValue(
        value: Float,
        step: Float,
        increasing: Boolean,
        minValue: Float,
        maxValue: Float,
    ): Float {
        if (step <= 0f) return value.coerceIn(minValue, maxValue)
        val scaled = value / step
        val nearestStepUnits = scaled.roundToInt()
        // Tolerance is in step units. With value 1.25 and step 0.5, 2.5 rounds to 3 and yields 1.5
        // in either direction.
        val isOnStep = abs(scaled - nearestStepUnits) < ON_STEP_EPSILON
        val stepUnits = when {
            isOnStep && increasing -> nearestStepUnits + 1
            isOnStep && !increasing -> nearestStepUnits - 1
            else -> nearestStepUnits
        }
        return (stepUnits * step).coerceIn(minValue, maxValue)
    }

    private const val ON_STEP_EPSILON = 0.001f
}
