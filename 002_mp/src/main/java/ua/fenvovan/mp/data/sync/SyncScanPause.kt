/*
 * Computes the pause between sync scans, resetting it when remote changes were seen and doubling
 * it otherwise.
 */
package ua.fenvovan.mp.data.sync

import kotlin.ranges.coerceIn

object SyncScanPause {
    const val MIN_MS = 20_000L
    const val MAX_MS = 300_000L

    /**
     * For example, 160000 with no deltas doubles to 320000 and is clamped to 300000.
     */
    fun next(
        currentPauseMs: Long,
        observedRemoteDeltas: Boolean,
        minMs: Long = MIN_MS,
        maxMs: Long = MAX_MS,
    ): Long = if (observedRemoteDeltas) minMs else (currentPauseMs * 2).coerceIn(minMs, maxMs)
}
