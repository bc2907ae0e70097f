package ua.fenvovan.mp.domain.sync.resolution

import kotlin.math.abs

/**
 * Pure decision rule for whole-file sync conflicts: given a local and
 * remote modifiedAt pair, decide which side's bytes should win.
 */
object WholeFileLatestWins {
    enum class Decision {
        PREFER_LOCAL,
        PREFER_REMOTE,

        /** |local - remote| <= tolerance; the caller picks the outcome. */
        TIMESTAMPS_EQUIVALENT,
    }

    /** Timestamps less than five seconds apart are treated as equivalent. */
    const val TIMESTAMP_EQUALITY_TOLERANCE_MILLIS = 5_000L

    fun decide(
        localModifiedAtMillis: Long,
        remoteModifiedAtMillis: Long,
        toleranceMillis: Long = TIMESTAMP_EQUALITY_TOLERANCE_MILLIS,
    ): Decision {
        val delta = localModifiedAtMillis - remoteModifiedAtMillis
        return when {
            // The tolerance check runs before the sign test, so a small lead does not win. Local
            // 1_003_000 vs remote 1_000_000 gives equivalent, but 1_006_000 gives PREFER_LOCAL.
            timestampsMatch(localModifiedAtMillis, remoteModifiedAtMillis, toleranceMillis) ->
                Decision.TIMESTAMPS_EQUIVALENT
            delta > 0 -> Decision.PREFER_LOCAL
            else -> Decision.PREFER_REMOTE
        }
    }

    /** Convenience for the common two-outcome case. */
    fun preferLocal(
        localModifiedAtMillis: Long,
        remoteModifiedAtMillis: Long,
        preferLocalWhenEqual: Boolean = true,
        toleranceMillis: Long = TIMESTAMP_EQUALITY_TOLERANCE_MILLIS,
    ): Boolean = when (decide(localModifiedAtMillis, remoteModifiedAtMillis, toleranceMillis)) {
        Decision.PREFER_LOCAL -> true
        Decision.PREFER_REMOTE -> false
        // Near-equal stamps fall back to the caller's flag, which defaults to local.
        Decision.TIMESTAMPS_EQUIVALENT -> preferLocalWhenEqual
    }

    /**
     * The bound is inclusive, so stamps exactly 5_000 ms apart still match.
     */
    fun timestampsMatch(
        firstMillis: Long,
        secondMillis: Long,
        toleranceMillis: Long = TIMESTAMP_EQUALITY_TOLERANCE_MILLIS,
    ): Boolean = abs(firstMillis - secondMillis) <= toleranceMillis
}
