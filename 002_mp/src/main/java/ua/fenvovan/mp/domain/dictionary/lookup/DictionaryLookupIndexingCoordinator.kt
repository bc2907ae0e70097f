/*
 * Runs the building of the dictionary lookup index in the background and reports its state through
 * the progress StateFlow. ensureStarted, setStartsDeferred and prepareDictionaryLookup all reach
 * startIfNeeded, which may ask the repository whether it is ready and then, under the mutex,
 * launches a job that runs repository.ensureBuilt inside a keep-alive. Volatile flags cache
 * readiness, carry a cancel request into the running build, and record a restart or re-check that
 * the finishing job carries out. While starts are deferred, only the latest requested reason is
 * kept, and it is started once deferral is lifted.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.stub.StubBackgroundWorkKeepAlive

class DictionaryLookupIndexingCoordinator(
    private val repository: DictionaryLookupRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null,
    private val keepAlive: BackgroundWorkKeepAlive = StubBackgroundWorkKeepAlive,
    private val keepAliveNotificationMessage: suspend () -> String = { "" },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {

    private val progressFlow = MutableStateFlow(DictionaryLookupIndexingProgress())
    val progress: StateFlow<DictionaryLookupIndexingProgress> = progressFlow.asStateFlow()

    private val mutex = Mutex()
    private var indexingJob: Job? = null
    @Volatile
    private var cancelRequested = false
    @Volatile
    private var readinessKnown = false
    @Volatile
    private var lookupReadyCached = false
    @Volatile
    private var pendingRestartAfterCancel = false
    @Volatile
    private var pendingRecheckAfterRun: String? = null
    private val startDeferral = MutableStateFlow(StartDeferral())

    fun ensureStarted(reason: String = "unspecified") {
        // While deferred, the reason is overwritten, so ensureStarted("a") then ensureStarted("b")
        // keeps only "b" for later.
        val deferred = startDeferral.updateAndGet { deferral ->
            if (deferral.deferred) deferral.copy(pendingReason = reason) else deferral
        }.deferred
        if (deferred) {
            logger?.log("Dictionaries lookup indexing: ensureStarted($reason) — deferred")
            return
        }
        // Fire-and-forget; the caller returns before readiness is checked.
        scope.launch { startIfNeeded(reason, knownNotReady = false) }
    }

    /**
     * Запобігає авто-стартові індексації (через [ensureStarted]), поки триває серія операцій
     * із модулями. Поля `deferred` і `pendingReason` оновлюються атомарно, в одній транзакції
     * CAS-циклу. Під час зняття відкладення запуск, запитаний у цей час, виконується.
     */
    fun setStartsDeferred(deferred: Boolean) {
        // Reset inside the lambda because update may run it again when the compare-and-set
        // retries.
        var pendingReason: String? = null
        startDeferral.update { current ->
            pendingReason = null
            if (current.deferred == deferred) current else {
                if (deferred) current.copy(deferred = true)
                else {
                    val reason = current.pendingReason
                    pendingReason = reason
                    StartDeferral()
                }
            }
        }
        // Nothing launches if the state did not change or no start was requested while deferred.
        val reason = pendingReason ?: return
        scope.launch { startIfNeeded("after_module_operations($reason)", knownNotReady = false) }
    }

    suspend fun prepareDictionaryLookup(): Boolean {
        val progress = progressFlow.value
        // An uncancelled build in progress means the index is not usable yet; once a cancel is
        // requested, this check no longer applies.
        if (progress.running && !cancelRequested) {
            logger?.log("Dictionaries lookup indexing: prepareDictionaryLookup — already running, not ready")
            return false
        }

        ensureReadinessKnown()
        // Returns true without starting anything when the cached readiness says ready.
        if (lookupReadyCached) return true

        logger?.log("Dictionaries lookup indexing: prepareDictionaryLookup — not ready, restarting indexing")
        val job = indexingJob
        // A cancelled job that is still winding down cannot be replaced yet, so the restart is
        // left for that job to launch when it ends.
        if (job?.isActive == true && cancelRequested) {
            pendingRestartAfterCancel = true
            return false
        }
        // knownNotReady skips the repository check; the result stays false because the new build
        // has only just been requested.
        startIfNeeded("prepare_dictionary_lookup", knownNotReady = true)
        return false
    }

    fun showDetail() {
        val progress = progressFlow.value
        if (progress.running) {
            progressFlow.value = progress.copy(detailVisible = true)
        }
    }

    fun hideDetail() {
        progressFlow.value = progressFlow.value.copy(detailVisible = false)
    }

    fun dismissFailure() {
        val progress = progressFlow.value
        if (progress.failure != null) {
            progressFlow.value = progress.copy(failure = null)
        }
    }

    fun cancel() {
        cancelRequested = true
        markNotReady()
        val progress = progressFlow.value
        if (progress.running) {
            // Progress goes back to idle but keeps any shown failure; the job itself keeps running
            // until the repository sees isCancelled.
            progressFlow.value = DictionaryLookupIndexingProgress(failure = progress.failure)
        }
        logger?.log("Dictionaries lookup indexing: cancel requested")
    }

    private fun markNotReady() {
        readinessKnown = true
        lookupReadyCached = false
    }

    private suspend fun ensureReadinessKnown() {
        if (readinessKnown) return
        mutex.withLock {
            // Checked again under the lock so that concurrent callers query the repository only
            // once.
            if (readinessKnown) return
            // A throwing readiness check counts as not ready.
            val ready = runCatching { repository.isReady() }.getOrDefault(false)
            readinessKnown = true
            lookupReadyCached = ready
            logger?.log("Dictionaries lookup indexing: readiness check — ${if (ready) "ready" else "not ready"}")
        }
    }

    private suspend fun startIfNeeded(reason: String, knownNotReady: Boolean) {
        when {
            knownNotReady -> markNotReady()
            else -> {
                // Unlike prepareDictionaryLookup, this asks the repository every time instead of
                // trusting the cache.
                val ready = runCatching { repository.isReady() }.getOrDefault(false)
                readinessKnown = true
                lookupReadyCached = ready
                if (ready) {
                    logger?.log("Dictionaries lookup indexing: ensureStarted($reason) — already up to date, skipping")
                    return
                }
            }
        }

        mutex.withLock {
            launchIndexingJobLocked(reason)
        }
    }

    /**
     * Має викликатись під [mutex].
     */
    private fun launchIndexingJobLocked(reason: String) {
        // A request made while a job is active never launches a second job; it is recorded as a
        // restart or a re-check instead.
        if (indexingJob?.isActive == true) {
            if (cancelRequested) {
                pendingRestartAfterCancel = true
                logger?.log("Dictionaries lookup indexing: ensureStarted($reason) — cancel in progress, will restart when idle")
            } else {
                pendingRecheckAfterRun = reason
                logger?.log("Dictionaries lookup indexing: ensureStarted($reason) — already running, will re-check when done")
            }
            return
        }

        // No job is active here, so a cancel request left from an idle period is dropped.
        cancelRequested = false
        progressFlow.value = DictionaryLookupIndexingProgress(running = true)

        // Progress is set to running before the job starts, so showDetail works at once.
        indexingJob = scope.launch(dispatcherProvider.io) {
            logger?.log("Dictionaries lookup indexing: ensureStarted($reason) — starting rebuild")
            val outcome = runCatching {
                val message = keepAliveNotificationMessage()
                keepAlive.withKeepAlive(KEEP_ALIVE_WORK_ID, message) {
                    // Progress updates are dropped once running is false, for example after
                    // cancel; percent is clamped, so 130 becomes 100 and -5 becomes 0.
                    repository.ensureBuilt(
                        isCancelled = { cancelRequested },
                        onProgress = { update ->
                            val current = progressFlow.value
                            if (current.running) {
                                progressFlow.value = current.copy(
                                    percent = update.percent.coerceIn(0, 100),
                                    currentAbbreviation = update.currentAbbreviation,
                                )
                            }
                        },
                    )
                }
            }.getOrElse { error ->
                logger?.log("Dictionaries lookup indexing failed ($reason): ${error.message ?: ""}")
                DictionaryLookupIndexingOutcome.Failed(error)
            }

            // A cancel raised during the run counts as cancelled even if ensureBuilt still returns
            // Success; that case reports no failure but is still marked ready.
            val wasCancelled = cancelRequested || outcome is DictionaryLookupIndexingOutcome.Cancelled
            val success = outcome is DictionaryLookupIndexingOutcome.Success
            val failureKind = outcome.toFailureKind(wasCancelled)
            val resultLabel = when {
                success -> "finished"
                wasCancelled -> "cancelled"
                else -> "ended without success"
            }

            logger?.log("Dictionaries lookup indexing $resultLabel ($reason)")
            readinessKnown = true
            lookupReadyCached = success
            // Cleared before the restart below, so launchIndexingJobLocked does not see this
            // still-active job and defer again.
            indexingJob = null

            progressFlow.value = DictionaryLookupIndexingProgress(failure = failureKind)
            cancelRequested = false

            // Read and cleared before the restart branch, so a restart drops any pending re-check.
            val recheckReason = pendingRecheckAfterRun
            pendingRecheckAfterRun = null

            if (pendingRestartAfterCancel) {
                pendingRestartAfterCancel = false
                logger?.log("Dictionaries lookup indexing: restarting after cancel (pending lookup request)")
                markNotReady()
                mutex.withLock {
                    launchIndexingJobLocked("restart_after_cancel")
                }
                return@launch
            }

            if (!success) {
                markNotReady()
                return@launch
            }

            if (recheckReason != null) {
                // Goes back through startIfNeeded, which asks the repository and skips the build
                // if it is already up to date.
                startIfNeeded("recheck_after_run($recheckReason)", knownNotReady = false)
            }
        }
    }

    private fun DictionaryLookupIndexingOutcome.toFailureKind(wasCancelled: Boolean): DictionaryLookupIndexingFailureKind? {
        // Cancellation and success report no failure; any other outcome that is not Failed passes
        // a null cause to the classifier.
        if (wasCancelled || this is DictionaryLookupIndexingOutcome.Success) return null
        val cause = (this as? DictionaryLookupIndexingOutcome.Failed)?.cause
        return DictionaryLookupIndexingFailureClassifier.classify(cause)
    }

    private companion object {
        const val KEEP_ALIVE_WORK_ID = "indexing_dictionaries"
    }

    // Both fields live in one value so that ensureStarted and setStartsDeferred change them
    // together in a single atomic update.
    private data class StartDeferral(
        val deferred: Boolean = false,
        val pendingReason: String? = null,
    )
}
