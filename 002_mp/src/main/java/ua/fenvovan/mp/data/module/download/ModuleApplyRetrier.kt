package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Reapplies a deferred install/update, keeping the apply a single in-flight operation: a kick that
 * lands while it runs is remembered and coalesced into exactly one more run. A deferred apply is
 * retried a limited number of times after a short delay and then stops on its own until the next
 * kick or deferral.
 */
internal class ModuleApplyRetrier(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineContext,
    private val apply: suspend () -> Unit,
    private val quickRetries: Int = QUICK_RETRIES,
    private val quickRetryDelayMillis: Long = QUICK_RETRY_DELAY_MS,
) {

    private var job: Job? = null

    // Set by a kick that lands while the apply runs, so its end performs exactly one immediate rerun.
    private var kickedWhileRunning = false

    private var quickRetriesLeft = 0

    /**
     * True from a deferral until the next run starts.
     */
    private var waiting = false

    /**
     * A deferred install or update — re-arms the quick-retry budget only when nothing is waiting or
     * running; otherwise the remaining budget is kept. A run already in progress picks up the
     * deferral when it ends, so no new run is started.
     */
    fun onDeferred() {
        synchronized(this) {
            if (!waiting && job == null) quickRetriesLeft = quickRetries
            waiting = true
            if (job != null) return
        }
        launchAttempt(immediately = false)
    }

    /**
     * Starts an immediate apply if one is waiting. A kick while a run is in flight flags one
     * immediate rerun instead of being dropped. A kick with nothing waiting is a no-op.
     */
    fun kick() {
        synchronized(this) {
            if (!waiting) return
            if (job != null) {
                kickedWhileRunning = true
                return
            }
        }
        launchAttempt(immediately = true)
    }

    private fun launchAttempt(immediately: Boolean) {
        synchronized(this) {
            if (job != null || !waiting) return
            if (!immediately) {
                // Only delayed attempts spend the budget, and immediate ones from kick are
                // unlimited. With quickRetries = 10, at most ten delayed attempts follow one
                // re-arm.
                if (quickRetriesLeft <= 0) return
                quickRetriesLeft--
            }
            // LAZY: the job is stored before it starts, so its completion always sees it set.
            job = scope.launch(dispatcher, start = CoroutineStart.LAZY) {
                try {
                    if (!immediately) delay(quickRetryDelayMillis)
                    synchronized(this@ModuleApplyRetrier) {
                        // Cleared before apply() rather than after, so a deferral or kick arriving
                        // during the run counts as new work for the finally block.
                        waiting = false
                        kickedWhileRunning = false
                    }
                    apply()
                } finally {
                    // Schedules a follow-up: immediate if kicked during the run, another quick retry
                    // if deferred again, none otherwise.
                    val nextImmediately = synchronized(this@ModuleApplyRetrier) {
                        // Runs even when apply() throws or the job is cancelled, so a finished job
                        // never stays stored and blocks later attempts.
                        job = null
                        when {
                            !waiting -> null
                            kickedWhileRunning -> true
                            else -> false
                        }.also { kickedWhileRunning = false }
                    }
                    // Called outside the lock. launchAttempt rechecks job and waiting, so a race
                    // with kick or onDeferred starts at most one run.
                    if (nextImmediately != null) launchAttempt(immediately = nextImmediately)
                }
            }.also { it.start() }
        }
    }

    private companion object {
        const val QUICK_RETRIES = 10
        const val QUICK_RETRY_DELAY_MS = 300L
    }
}
