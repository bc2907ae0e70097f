/*
 * Tracks startup health in key-value storage through three values: an in-progress timestamp, a
 * count of consecutive unfinished attempts and a completed-once flag. A launch calls
 * markStartupAttemptBegan, which reads the previous mark before overwriting it. A successful
 * launch calls markStartupCompletedSuccessfully, which clears the mark and zeroes the count.
 * describeRecoveryOffer reads these values to decide whether the previous startup looks stuck or
 * crash-looping. The class also stores the support email and falls back to the default address
 * when none is saved.
 */
package ua.fenvovan.mp.common.diagnostics

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.time.Clock
import ua.fenvovan.mp.common.port.KeyValueStorage

@StabilityInferred(parameters = 0)
class StartupRecoveryCoordinator(
    private val keyValueStorage: KeyValueStorage,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    fun markStartupInProgress() {
        keyValueStorage.putString(StartupRecoveryKeys.STARTUP_IN_PROGRESS_AT, nowMillis().toString())
    }

    // Counts consecutive unfinished startup attempts: a mark still present at the next launch
    // means that attempt never finished, so the streak grows; otherwise it restarts at 1.
    fun markStartupAttemptBegan() {
        // This check must run before markStartupInProgress, because that call overwrites the mark
        // it reads.
        val previousAttemptDidNotFinish = readInProgressAt() != null
        val attempts = if (previousAttemptDidNotFinish) readUnfinishedAttempts() + 1 else 1
        keyValueStorage.putString(StartupRecoveryKeys.STARTUP_UNFINISHED_ATTEMPTS, attempts.toString())
        markStartupInProgress()
    }

    // Clears only the in-progress mark, leaving the completed-once flag and the attempt count intact.
    fun clearStartupInProgress() {
        // Writes a blank value instead of removing the key; readInProgressAt treats any
        // non-numeric or non-positive value as no mark.
        keyValueStorage.putString(StartupRecoveryKeys.STARTUP_IN_PROGRESS_AT, "")
    }

    fun markStartupCompletedSuccessfully() {
        keyValueStorage.putString(StartupRecoveryKeys.STARTUP_COMPLETED_ONCE, "1")
        keyValueStorage.putString(StartupRecoveryKeys.STARTUP_IN_PROGRESS_AT, "")
        keyValueStorage.putString(StartupRecoveryKeys.STARTUP_UNFINISHED_ATTEMPTS, "0")
    }

    private fun readInProgressAt(): Long? =
        keyValueStorage.getString(StartupRecoveryKeys.STARTUP_IN_PROGRESS_AT)
            ?.toLongOrNull()
            ?.takeIf { it > 0L }

    private fun readUnfinishedAttempts(): Int =
        keyValueStorage.getString(StartupRecoveryKeys.STARTUP_UNFINISHED_ATTEMPTS)
            ?.toIntOrNull()
            ?.coerceAtLeast(0)
            ?: 0

    fun readSupportEmail(): String =
        keyValueStorage.getString(StartupRecoveryKeys.SUPPORT_EMAIL)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: DiagnosticLogDefaults.DEFAULT_SUPPORT_EMAIL

    fun saveSupportEmail(email: String) {
        keyValueStorage.putString(StartupRecoveryKeys.SUPPORT_EMAIL, email.trim())
    }

    private fun hasCompletedStartupOnce(): Boolean =
        keyValueStorage.getString(StartupRecoveryKeys.STARTUP_COMPLETED_ONCE) == "1"

    // Gated on completedBefore so first-time users never see a recovery prompt.
    fun shouldOfferRecoveryIncludingWatchdog(): Boolean = describeRecoveryOffer() != null

    /**
     * Why recovery should be offered, or null.
     */
    fun describeRecoveryOffer(): StartupRecoveryOffer? {
        if (!hasCompletedStartupOnce()) return null
        val inProgressAt = readInProgressAt() ?: return null
        // Example: a mark at 1,000,000 with now at 1,016,000 gives 16,000ms, which reaches the
        // 15,000ms stale threshold, so an offer is returned even with a single unfinished attempt.
        val ageMillis = nowMillis() - inProgressAt
        val unfinishedAttempts = readUnfinishedAttempts()
        // With the threshold of 2, two launches in a row that never completed trigger an offer
        // even when the mark is still fresh.
        val crashLoop = unfinishedAttempts >= DiagnosticLogDefaults.STARTUP_CRASH_LOOP_ATTEMPTS
        if (ageMillis >= DiagnosticLogDefaults.STARTUP_IN_PROGRESS_STALE_MS || crashLoop) {
            return StartupRecoveryOffer(
                kind = StartupRecoveryOfferKind.INCOMPLETE_STARTUP,
                detail = "previous startup did not complete " +
                    "(${ageMillis}ms since in-progress mark, $unfinishedAttempts unfinished " +
                    "launches in a row)",
            )
        }
        return null
    }
}
