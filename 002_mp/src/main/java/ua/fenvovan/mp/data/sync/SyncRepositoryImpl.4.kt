package ua.fenvovan.mp.data.sync

import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.common.port.NetworkMonitor
import ua.fenvovan.mp.domain.sync.SyncActivity
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStatus

class SyncRepositoryImpl(
    private val networkMonitor: NetworkMonitor,
    private val statusFlow: MutableStateFlow<SyncStatus>,
    private val syncPassEpoch: AtomicInt,
) : SyncRepository {
    private var runningPassEpoch = 0
    private var currentPassDirection: SyncDirection = SyncDirection.Full

    private suspend fun awaitNetworkRecovery(
        monitorOnline: Boolean,
        backoffMs: Long,
    ) {
        reportSyncing(SyncActivity.WaitingForNetwork)
        if (!monitorOnline) {
            awaitOnline()
            delayAbortAware(1_000L)
            return
        }
        // The monitor still reports online: wait for an offline→online cycle
        // within the backoff window. If no offline is seen before the timeout,
        // fall through without waiting for online again.
        val sawRecovery = withTimeoutOrNull(backoffMs) {
            // Phase 1: stay here until the monitor confirms it has gone offline.
            awaitUntilOfflineAbortAware()
            true
        }
        // Null means the backoff window ended before any offline report, so no wait for online
        // follows.
        if (sawRecovery == true) {
            awaitOnline()
            // Short settle delay after the network comes back.
            delayAbortAware(1_000L)
        }
        checkPassActive()
    }

    /**
     * Waits until the network monitor reports offline, checking that the pass
     * is still active before each 100 ms wait. Returns at once if the monitor
     * already reports offline.
     */
    private suspend fun awaitUntilOfflineAbortAware() {
        while (true) {
            checkPassActive()
            if (!networkMonitor.online.first()) return
            val goneOffline = withTimeoutOrNull(100L) {
                networkMonitor.online.first { !it }
            }
            // withTimeoutOrNull yields null when 100 ms pass without an offline report, so the
            // loop checks again; false is the offline value that first { !it } matched.
            if (goneOffline == false) {
                checkPassActive()
                return
            }
        }
    }

    private suspend fun delayAbortAware(totalMs: Long) {
        var remaining = totalMs
        while (remaining > 0) {
            checkPassActive()
            // Waiting in slices of at most 100 ms lets checkPassActive run between them; 250 ms
            // runs as 100, 100 and 50.
            val slice = minOf(remaining, 100L)
            delay(slice)
            remaining -= slice
        }
        checkPassActive()
    }

    /**
     * Out-of-range steps are clamped: a negative step gives 2_000 ms, and step 7 gives 60_000 ms.
     */
    private fun networkBackoffMs(step: Int): Long =
        NETWORK_BACKOFF_MS[step.coerceIn(0, NETWORK_BACKOFF_MS.lastIndex)]

    /**
     * Recognise a connectivity failure from the exception message: known
     * network-related substrings, or an HTTP 500/502/503 or 429 code written
     * in parentheses.
     */
    private fun isLikelyNetworkFailure(error: Exception): Boolean {
        // A null message becomes empty and matches nothing. The regexes read the message before
        // lowercasing, which does not change digits.
        val msg = error.message.orEmpty().lowercase()
        return msg.contains("timeout") ||
            msg.contains("timed out") ||
            msg.contains("unreachable") ||
            msg.contains("connection") ||
            msg.contains("network") ||
            msg.contains("socket") ||
            msg.contains("ssl") ||
            msg.contains("unable to resolve") ||
            msg.contains("unknown host") ||
            msg.contains("broken pipe") ||
            // HTTP 500/502/503 in parentheses.
            Regex("""\(\s*50[023]\s*\)""").containsMatchIn(error.message.orEmpty()) ||
            // HTTP 429 in parentheses.
            Regex("""\(\s*429\s*\)""").containsMatchIn(error.message.orEmpty())
    }

    private fun reportSyncing(activity: SyncActivity) {
        // A pass whose epoch no longer matches syncPassEpoch leaves the status flow untouched.
        if (syncPassEpoch.value != runningPassEpoch) return
        statusFlow.value = SyncStatus.Syncing(currentPassDirection, activity)
    }

    private companion object {
        val NETWORK_BACKOFF_MS = longArrayOf(2_000L, 5_000L, 15_000L, 60_000L)
    }
}
