package ua.fenvovan.mp.data.sync

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.NetworkMonitor
import ua.fenvovan.mp.domain.sync.SyncController
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.sync.SyncPassResult
import ua.fenvovan.mp.domain.sync.SyncRepository

/**
 * Coordinates when to sync. Implements [SyncController] for UI.
 *
 * **Foreground passes** — [SyncDirection.TWO_WAY] or [SyncDirection.DOWNLOAD_ONLY] passes run in a loop
 * while the app is in the foreground; the pause between them adapts ([SyncScanPause]) between
 * [scanPauseMinMs] and [scanPauseMaxMs].
 *
 * **Upload only** — [SyncDirection.UPLOAD_ONLY]: entering that mode cancels the foreground scan loop;
 * leaving it restarts the loop after [debounceMillis].
 *
 * **Debounce** — [debounceMillis] delays the first pass after a restart, so rapid local changes
 * coalesce into one pass.
 *
 * **Sync now** — [syncNow] runs an immediate pass and then continues the foreground loop.
 *
 * **Pause** — [setPaused] does not change the direction; pausing cancels the ongoing pass and the scan
 * loop via [SyncRepository.abortOngoingSync], and resuming restarts the loop when in the foreground.
 */
class SyncCoordinator(
  private val syncRepository: SyncRepository,
  private val networkMonitor: NetworkMonitor,
  private val cloudStorageProvider: CloudStorageProvider,
  private val flushPendingLocalWrites: () -> Unit,
  dispatcherProvider: DispatcherProvider,
  private val debounceMillis: Long = DEFAULT_DEBOUNCE_MILLIS,
  private val scanPauseMinMs: Long = 20_000L,
  private val scanPauseMaxMs: Long = 300_000L,
) : SyncController {

  /**
   * With a SupervisorJob, one failed child does not cancel the watchers or other passes.
   */
  private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.sync)
  private var scanLoopJob: Job? = null
  private var activePassJob: Job? = null
  private var started = false
  private var isForeground = false
  private var scanPauseMs: Long = scanPauseMinMs
  private val direction = atomic(SyncDirection.TWO_WAY)
  private val paused = atomic(false)

  private val uploadOnly: Boolean get() = direction.value == SyncDirection.UPLOAD_ONLY

  /** Direction for foreground scan passes: two-way unless download-only. */
  private val scanPassDirection: SyncDirection
    get() =
      if (direction.value == SyncDirection.DOWNLOAD_ONLY) SyncDirection.DOWNLOAD_ONLY
      else SyncDirection.TWO_WAY

  /** Starts watching network and account state; later calls do nothing. */
  fun start() {
    if (started) return
    started = true
    // Failures are swallowed so a failed migration does not stop the watchers started below.
    scope.launch { runCatching { syncRepository.migrateLocalScratchIfNeeded() } }
    // Skip current state so reconnect restart only runs after a real offline→online event,
    // not on app launch while already online.
    scope.launch {
      networkMonitor.online.distinctUntilChanged().drop(1).collect { online ->
        if (online && isForeground && !paused.value) {
          scanPauseMs = scanPauseMinMs
          restartAutomaticSync(debounceMillis)
        }
      }
    }
    // Kick off sync whenever the account becomes connected, including the initial state.
    scope.launch {
      cloudStorageProvider.accountState
        .map { it is CloudAccountState.Connected }
        .distinctUntilChanged()
        .collect { nowConnected ->
          if (nowConnected && !paused.value) {
            scanPauseMs = scanPauseMinMs
            startSyncAfterAccountConnected()
          }
        }
    }
  }

  override fun setDirection(direction: SyncDirection) {
    // Setting the same direction again does nothing, so the loop is not restarted.
    if (this.direction.value == direction) return
    this.direction.value = direction
    if (direction == SyncDirection.UPLOAD_ONLY) {
      // Only the loop is cancelled; a pass already running is left to finish.
      scanLoopJob?.cancel()
      scanLoopJob = null
    } else if (isForeground && !paused.value) {
      scanPauseMs = scanPauseMinMs
      restartAutomaticSync(debounceMillis)
    }
  }

  override fun setPaused(enabled: Boolean) {
    if (paused.value == enabled) return
    paused.value = enabled
    if (enabled) cancelOngoingSync()
    else if (isForeground) {
      scanPauseMs = scanPauseMinMs
      restartAutomaticSync(debounceMillis)
    }
  }

  /** Call when app becomes foreground. */
  fun onAppBecameForeground() {
    isForeground = true
    syncRepository.setAppInForeground(true)
    if (paused.value) return
    scanPauseMs = scanPauseMinMs
    restartAutomaticSync(debounceMillis)
  }

  /** Call when app moves to background. */
  fun onAppMovedToBackground() {
    isForeground = false
    syncRepository.setAppInForeground(false)
    scanLoopJob?.cancel()
    scanLoopJob = null
    // Failures are swallowed; this runs while the app goes to the background.
    scope.launch { runCatching { syncRepository.trySilentApplyActiveProfileCloudUpdateIfSafe() } }
  }

  override fun cancelOngoingSync() {
    // The repository abort stops work inside the pass; cancelling the jobs alone would only stop
    // the coroutines.
    syncRepository.abortOngoingSync()
    activePassJob?.cancel()
    activePassJob = null
    scanLoopJob?.cancel()
    scanLoopJob = null
  }

  fun onLocalDataMayHaveChanged() {
    if (!isForeground || paused.value) return
    // Download-only never uploads, so local changes need no pass.
    if (direction.value == SyncDirection.DOWNLOAD_ONLY) return
    restartAutomaticSync(debounceMillis)
  }

  override fun syncNow() {
    if (paused.value || isPassActive()) return
    scanPauseMs = scanPauseMinMs
    scanLoopJob?.cancel()
    scanLoopJob =
      scope.launch {
        // This immediate pass does not adjust the pause, so the loop continues at the minimum
        // pause.
        runPass(scanPassDirection)
        continueForegroundScanLoop()
      }
  }

  // Called by the accountState observer when the account becomes connected.
  // Upload-only runs a single upload pass; otherwise runs a scan pass and then the foreground loop.
  private fun startSyncAfterAccountConnected() {
    if (paused.value || isPassActive()) return
    scanLoopJob?.cancel()
    scanLoopJob =
      scope.launch {
        if (uploadOnly) {
          runPass(SyncDirection.UPLOAD_ONLY)
          return@launch
        }
        val firstResult = runPass(scanPassDirection)
        scanPauseMs =
          SyncScanPause.next(
            scanPauseMs,
            firstResult.observedRemoteDeltas,
            scanPauseMinMs,
            scanPauseMaxMs,
          )
        continueForegroundScanLoop()
      }
  }

  // Replaces the scan loop; the first pass waits delayBeforeFirstScanMs so rapid triggers coalesce.
  private fun restartAutomaticSync(delayBeforeFirstScanMs: Long) {
    // Triggers that arrive while a pass is running are dropped, not queued.
    if (paused.value || isPassActive()) return
    // The loop is cancelled before the foreground check, so a call made in the background only
    // stops the loop.
    scanLoopJob?.cancel()
    if (!isForeground) return // cancel only; do not launch background scan loop
    scanLoopJob =
      scope.launch {
        if (delayBeforeFirstScanMs > 0) delay(delayBeforeFirstScanMs)
        // Pausing during the debounce delay does not cancel this job, so it is checked again here.
        if (paused.value) return@launch
        if (uploadOnly) {
          runPass(SyncDirection.UPLOAD_ONLY)
          return@launch
        }
        while (isActive && isForeground && !uploadOnly && !paused.value) {
          val res = runPass(scanPassDirection)
          scanPauseMs =
            SyncScanPause.next(
              scanPauseMs,
              res.observedRemoteDeltas,
              scanPauseMinMs,
              scanPauseMaxMs,
            )
          // A pass can take a long time, so state is checked again before sleeping.
          if (!isForeground || uploadOnly || paused.value) break
          delay(scanPauseMs)
        }
      }
  }

  private suspend fun continueForegroundScanLoop() {
    if (!isForeground || uploadOnly || paused.value) return
    // The pass that runs just before this loop counts as the first one, so each round waits first.
    while (coroutineContext.isActive && isForeground && !uploadOnly && !paused.value) {
      delay(scanPauseMs)
      // State may change during the delay, so it is checked before running another pass.
      if (!coroutineContext.isActive || !isForeground || uploadOnly || paused.value) return
      val res = runPass(scanPassDirection)
      scanPauseMs =
        SyncScanPause.next(scanPauseMs, res.observedRemoteDeltas, scanPauseMinMs, scanPauseMaxMs)
    }
  }

  /**
   * When a pass is already running, this waits for it and returns a default result instead of that
   * pass's result, so the caller's pause update does not see that pass's deltas.
   */
  private suspend fun runPass(direction: SyncDirection): SyncPassResult {
    val existing = activePassJob?.takeIf { it.isActive }
    if (existing != null) {
      // Another pass is already running: wait for it instead of starting a second one.
      existing.join()
      return SyncPassResult()
    }
    // Run the pass in its own job on the coordinator scope, so cancelling the caller's loop
    // does not cancel the pass; the CompletableDeferred carries the result back to the caller.
    val deferred = CompletableDeferred<SyncPassResult>()
    // The pass runs as a child of the coordinator scope, not of the caller, so cancelling the scan
    // loop makes await throw in the loop while the pass itself keeps running.
    val passJob =
      scope.launch {
        try {
          deferred.complete(performSync(direction))
        } catch (t: CancellationException) {
          if (!deferred.isCompleted) deferred.completeExceptionally(t)
          throw t
        } catch (e: Exception) {
          // A failed pass yields a default result so the awaiting loop keeps running.
          if (!deferred.isCompleted) deferred.complete(SyncPassResult())
        }
      }
    activePassJob = passJob
    // The identity check keeps an older pass that finishes late from clearing the slot of a newer
    // pass.
    passJob.invokeOnCompletion {
      if (activePassJob === passJob) activePassJob = null
    }
    return deferred.await()
  }

  private suspend fun performSync(direction: SyncDirection): SyncPassResult {
    // Pending local writes are flushed first so the pass includes them.
    flushPendingLocalWrites()
    val result = syncRepository.requestSync(direction)
    // Updates fetched by the pass are applied after the request returns.
    syncRepository.tryApplyPending()
    return result
  }

  private fun isPassActive(): Boolean = activePassJob?.isActive == true

  companion object {
    const val DEFAULT_DEBOUNCE_MILLIS = 2_000L
  }
}
