package ua.fenvovan.mp.common.dispatcher

import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

/**
 * Returns control to the coroutine scheduler, then delays briefly before the caller resumes.
 */
suspend fun yieldForBackgroundCpuWork() {
    // Gives other queued coroutines a turn before the pause.
    yield()
    // Unlike yield, this always suspends, at least one millisecond, even when nothing else is
    // queued.
    delay(BACKGROUND_CPU_YIELD_MILLIS)
}

private const val BACKGROUND_CPU_YIELD_MILLIS = 1L
