/*
 * Runs cloud calls for one sync pass, retrying failures that look network-related. A pass stays
 * active only while the shared syncPassEpoch equals runningPassEpoch, and checkPassActive turns a
 * mismatch into a CancellationException that ends the pass. runCloudCall remembers the Syncing
 * activity from statusFlow, waits through network failures with a growing backoff, and then
 * reports that activity again.
 */
package ua.fenvovan.mp.data.sync

import java.util.concurrent.CancellationException
import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.NetworkMonitor
import ua.fenvovan.mp.domain.sync.SyncActivity
import ua.fenvovan.mp.domain.sync.SyncFailureClassifier
import ua.fenvovan.mp.domain.sync.SyncFailureKind
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStatus

class SyncRepositoryImpl(
    private val cloudStorageProvider: CloudStorageProvider,
    private val networkMonitor: NetworkMonitor,
    private val logger: Logger?,
    private val statusFlow: MutableStateFlow<SyncStatus>,
    private val syncPassEpoch: AtomicInt,
) : SyncRepository {
    /**
     * Compared with the shared syncPassEpoch, and the pass counts as aborted once the two differ.
     */
    private var runningPassEpoch: Int = 0

    /**
     * Picks the idle status by account state: Connected gives Synced, and any other state gives
     * LocalOnly.
     */
    private fun idleStatusAfterInterrupt(): SyncStatus =
        if (cloudStorageProvider.currentAccountState() is CloudAccountState.Connected) {
            SyncStatus.Synced
        } else {
            SyncStatus.LocalOnly
        }

    /**
     * Throws on coroutine cancellation or a stale epoch. For example, if syncPassEpoch has moved
     * to 5 while runningPassEpoch is 4, the next check throws.
     */
    private suspend fun checkPassActive() {
        currentCoroutineContext().ensureActive()
        if (syncPassEpoch.value != runningPassEpoch) {
            throw CancellationException("Sync aborted")
        }
    }

    /**
     * While offline, each loop waits at most 100 ms for a true value and then checks the pass
     * again. So an abort is noticed even if the network never returns.
     */
    private suspend fun awaitOnline() {
        reportSyncing(SyncActivity.WaitingForNetwork)
        while (true) {
            checkPassActive()
            if (networkMonitor.online.first()) {
                checkPassActive()
                return
            }
            // On timeout, withTimeoutOrNull gives null, which is not equal to true, so the loop
            // goes round again.
            if (withTimeoutOrNull(100L) {
                    networkMonitor.online.first { it }
                } == true
            ) {
                checkPassActive()
                return
            }
        }
    }

    // Retries the call until it succeeds, waiting for the network whenever a failure looks network-related.
    private suspend fun <T> runCloudCall(block: suspend () -> T): T {
        // Saved so the status can go back from WaitingForNetwork to the real activity after
        // recovery.
        var lastActivity = (statusFlow.value as? SyncStatus.Syncing)?.activity
        var waiting = false
        var backoffStep = 0
        while (true) {
            checkPassActive()
            try {
                val result = block()
                if (waiting) {
                    logger?.log("Sync network restored")
                }
                return result
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val kind = SyncFailureClassifier.classify(error)
                // Only unclassified failures are retried, and every classified kind goes to the
                // caller.
                if (kind != SyncFailureKind.OTHER) {
                    throw error
                }

                val monitorOnline = networkMonitor.online.first()
                // When the monitor reports offline, any failure counts as a network failure. When
                // online, the error itself must look network-related.
                val definitelyNetwork = !monitorOnline || isLikelyNetworkFailure(error)
                if (!definitelyNetwork) {
                    throw error
                }

                if (!waiting) {
                    logger?.log("Sync waiting for network: ${error.message}")
                    waiting = true
                }
                val currentActivity = (statusFlow.value as? SyncStatus.Syncing)?.activity
                // Skips WaitingForNetwork so it never replaces the activity that will be restored.
                if (currentActivity != null && currentActivity != SyncActivity.WaitingForNetwork) {
                    lastActivity = currentActivity
                }
                val backoffMs = networkBackoffMs(backoffStep)
                awaitNetworkRecovery(
                    monitorOnline = monitorOnline,
                    backoffMs = backoffMs,
                )
                // Stays at the last index. For example, with four entries the steps run 0, 1, 2,
                // 3, 3.
                backoffStep = minOf(backoffStep + 1, NETWORK_BACKOFF_MS.lastIndex)
                lastActivity?.let { reportSyncing(it) }
            }
        }
    }

    companion object {
        private val NETWORK_BACKOFF_MS: LongArray
    }
}
