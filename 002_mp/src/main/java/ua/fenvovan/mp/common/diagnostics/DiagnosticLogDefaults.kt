package ua.fenvovan.mp.common.diagnostics

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

@StabilityInferred(parameters = 1)
internal object DiagnosticLogDefaults {
    /**
     * A Duration, unlike the millisecond Long constants below, so it cannot be compared directly
     * with raw millis.
     */
    val MAX_LOG_AGE: Duration = 24.hours
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    const val MAX_LOG_BYTES = 1024 * 1024
    /** Default recipient for in-app diagnostics "Send log" when none is saved. */
    const val DEFAULT_SUPPORT_EMAIL = "support@diagnostics.example"
    /** Delay before a slow-startup recovery offer appears. */
    const val STARTUP_HANG_RECOVERY_DELAY_MS = 15_000L
    /** A single startup-in-progress mark older than this is treated as an incomplete startup
     * without waiting for consecutive-attempt evidence. */
    const val STARTUP_IN_PROGRESS_STALE_MS = 15_000L
    /** Consecutive unfinished startup attempts that qualify as a crash loop. */
    const val STARTUP_CRASH_LOOP_ATTEMPTS = 2
    /** Wall-clock budget for the pending-module-operations pass. */
    const val PENDING_MODULE_OPERATIONS_BUDGET_MS = 10_000L
    /** Bounded wall time for running a startup-recovery action. */
    const val STARTUP_RECOVERY_ACTION_TIMEOUT_MS = 15_000L
}
