/*
 * Sums horizontal deltas and absolute vertical travel across one gesture, then reports at most one
 * swipe direction and whether each scroll event should be consumed. State carries across onScroll
 * calls until end clears it.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection

/**
 * Turns horizontal page scrolls into at most one swipe direction per gesture.
 * Call [end] when the gesture finishes.
 */
internal class BibleHorizontalScrollGesture {
    private var horizontalNet = 0f
    private var verticalTravel = 0f
    private var swipeRun = false

    class Outcome(
        val consumeEvent: Boolean,
        val swipeDirection: HorizontalSwipeDirection?,
    )

    fun onScroll(
        horizontalDelta: Float,
        verticalDelta: Float,
        swipeEnabled: Boolean,
    ): Outcome {
        horizontalNet += horizontalDelta
        verticalTravel += kotlin.math.abs(verticalDelta)
        /**
         * Net horizontal motion must beat twice the vertical travel, e.g. net 5 against travel 2
         * gives 5 > 4, so it counts as dominant.
         */
        val horizontalDominant =
            kotlin.math.abs(horizontalNet) > verticalTravel * MIN_HORIZONTAL_DOMINANCE

        val swipeDirection =
            if (!swipeRun && swipeEnabled && horizontalDominant &&
                kotlin.math.abs(horizontalNet) >= SWIPE_THRESHOLD
            ) {
                swipeRun = true
                // A positive net delta maps to LEFT.
                if (horizontalNet > 0f) HorizontalSwipeDirection.LEFT else HorizontalSwipeDirection.RIGHT
            } else {
                null
            }

        return Outcome(
            consumeEvent = swipeRun || (horizontalDelta != 0f && horizontalDominant),
            swipeDirection = swipeDirection,
        )
    }

    /**
     * Without this call, swipeRun stays true and no further swipe can fire.
     */
    fun end() {
        horizontalNet = 0f
        verticalTravel = 0f
        swipeRun = false
    }

    private companion object {
        const val SWIPE_THRESHOLD: Float = 1f
        const val MIN_HORIZONTAL_DOMINANCE: Float = 2f
    }
}
