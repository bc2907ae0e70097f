package ua.fenvovan.mp.common.ui.gesture

import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

/** Delay after yielding for user interaction, in milliseconds. */
internal const val USER_INTERACTION_YIELD_MILLIS = 16L

/**
 * Yields the calling coroutine, then waits [USER_INTERACTION_YIELD_MILLIS] so pending input can be processed.
 */
internal suspend fun yieldForUserInteraction() {
    // yield only lets already queued coroutines run. The delay of 16 ms, about one frame at 60 Hz,
    // gives pending input time to arrive.
    yield()
    delay(USER_INTERACTION_YIELD_MILLIS)
}
