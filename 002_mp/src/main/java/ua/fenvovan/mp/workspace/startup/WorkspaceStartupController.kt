/*
 * Drives workspace startup from a cold launch until the splash is dismissed, and offers a recovery
 * dialog if startup seems to hang. start() launches two coroutines on the store's scope: the
 * startup job, which resolves the active profile and applies it, and a watchdog that opens the
 * recovery dialog after 15 s of visible, idle waiting. Startup counts as finished only when both
 * startupCompleted and the store's startupBibleWindowInitialLoadResolved flag are set, and either
 * may be set first. Recovery choices come back through a CompletableDeferred that the on*
 * callbacks complete. An epoch counter lets each callback cancel a watchdog wait that is already
 * running.
 */
package ua.fenvovan.mp.workspace.startup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.common.diagnostics.StartupProcessLogger
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryChoice
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryCoordinator
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.IncomingImportBridge
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.WidgetDeepLink
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.module.DefaultModuleSelector
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationApplier
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadCoordinator
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadProgress
import ua.fenvovan.mp.domain.profile.ProfileSettingsRecoveryCoordinator
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController
import ua.fenvovan.mp.workspace.importexport.WorkspaceImportExportController
import ua.fenvovan.mp.workspace.model.hasShownBibleWindow
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayStack
import ua.fenvovan.mp.workspace.profile.onWidgetDeepLink
import ua.fenvovan.mp.workspace.profile.WorkspaceCloudSyncController
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileController
import ua.fenvovan.mp.workspace.windowsync.WorkspaceBiblePositionSyncController

/**
 * Coordinates startup work, splash dismissal and hang recovery for one workspace. The startup and
 * watchdog coroutines share its mutable flags with UI callbacks.
 */
internal class WorkspaceStartupController(
    private val store: WorkspaceStateStore,
    private val workspace: WorkspaceViewModel,
    private val appVersion: String,
    private val activeProfileRepository: ActiveProfileRepository,
    private val profileRepository: ProfileRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val initialModuleDownloadCoordinator: InitialModuleDownloadCoordinator,
    private val modulePendingOperationApplier: ModulePendingOperationApplier,
    internal val startupRecoveryCoordinator: StartupRecoveryCoordinator,
    private val profileSettingsRecoveryCoordinator: ProfileSettingsRecoveryCoordinator,
    private val now: () -> String,
    private val logger: Logger,
    internal val startupProcessLogger: StartupProcessLogger,
    internal val dispatcherProvider: DispatcherProvider,
    private val versificationCoordinator: VersificationCoordinator?,
    private val clearCache: suspend () -> Unit,
    private val restartApp: () -> Unit,
) {
    /**
     * Coroutines run on the store's scope rather than the caller's, so they outlive whoever called
     * start() and end only when that scope ends.
     */
    private val scope = store.scope
    internal val stateFlow = store.stateFlow

    /**
     * These getters read the controller from workspace on every access and never cache it.
     */
    internal val appearance: WorkspaceAppearanceStyleController get() = workspace.appearance
    private val biblePositionSync: WorkspaceBiblePositionSyncController get() = workspace.biblePositionSync
    private val importExport: WorkspaceImportExportController get() = workspace.importExport
    internal val profiles: WorkspaceProfileController get() = workspace.profiles
    internal val cloudSync: WorkspaceCloudSyncController get() = workspace.cloudSync

    /**
     * Non-null only while a recovery dialog waits for a choice. The on* callbacks complete it, and
     * awaitStartupRecoveryChoice clears it afterwards.
     */
    private var startupRecoveryDeferred: CompletableDeferred<StartupRecoveryChoice>? = null
    /**
     * Each user choice in the recovery dialog increments this value. Any watchdog wait armed with
     * an older value then returns false and re-arms, so the 15 s countdown starts over.
     */
    @Volatile
    private var startupRecoveryTimerEpoch = 0
    /**
     * Set once the profile has been applied. The splash may still be showing at that point.
     */
    private var startupCompleted = false
    /**
     * Set only by finishStartupIfSplashDismissed, after both startup and the splash are done. It
     * ends the watchdog loop and turns off visibility tracking.
     */
    internal var startupFinished = false
    /**
     * Starts as true. The watchdog counts idle time only while the host is visible.
     */
    @Volatile
    internal var hostVisible = true
    /**
     * Set outside this code. Until it is true, onHostVisibilityChanged does not touch the recovery
     * coordinator's in-progress marker.
     */
    @Volatile
    internal var startupAttemptMarked = false
    private var startupJob: Job? = null
    private var startupHangWatchdogJob: Job? = null

    /**
     * Does nothing once startup has completed or while a startup job is still running, so a
     * repeated call is harmless. A call after a failed attempt starts a new attempt.
     */
    fun start() {
        if (startupCompleted || startupJob?.isActive == true) {
            return
        }
        // Cancels any watchdog left from an earlier attempt so that only one watchdog waits at a
        // time.
        startupHangWatchdogJob?.cancel()
        startupHangWatchdogJob = scope.launch {
            watchForStartupHang()
        }
        startupJob = scope.launch {
            try {
                startupProcessLogger.log("Workspace startup began (app $appVersion)")
                // Profile resolution runs on the IO dispatcher. A null result means startup went
                // no further, so the watchdog is stopped and the splash stays in place.
                val activeProfile = withContext(dispatcherProvider.io) {
                    ActiveProfileResolver(this@WorkspaceStartupController).resolve()
                } ?: run {
                    startupHangWatchdogJob?.cancel()
                    return@launch
                }
                startupProcessLogger.step("Applying profile to workspace") {
                    profiles.applyActiveProfile(activeProfile)
                }
                // A one-shot flag: it is cleared before the import overlay opens, and the overlay
                // is not opened twice if it is already on the stack.
                if (importExport.openImportAfterSkippedInitialDownload) {
                    importExport.openImportAfterSkippedInitialDownload = false
                    if (!WorkspaceOverlayStack.containsType(stateFlow.value.overlays, WorkspaceOverlaySingletonType.Import)) {
                        importExport.onOpenImport()
                    }
                }
                // Must be set before finishStartupIfSplashDismissed, which returns early while
                // startupCompleted is false.
                startupCompleted = true
                startupProcessLogger.log("Workspace startup completed")
                finishStartupIfSplashDismissed()
                // A widget deep link that arrived during startup is handled only now, after the
                // profile has been applied.
                WidgetDeepLink.consumePending()?.let { pending ->
                    profiles.onWidgetDeepLink(pending)
                }
                // Runs in a separate coroutine so that a failure while checking for shown Bible
                // windows is logged and does not count as a startup failure.
                scope.launch {
                    runCatching { resolveStartupSplashIfNoBibleWindowShown() }
                        .onFailure { error ->
                            logger.log("Failed to evaluate Bible window startup load: ${error.message ?: ""}")
                        }
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so that a cancelled scope is not reported as a startup
                // error.
                if (error is CancellationException) throw error

                startupProcessLogger.log("Workspace startup failed: ${error.message ?: ""}")
                // Failures are shown through the initial download progress, using a fresh progress
                // object that carries the error message. The fallback text is used when the error
                // has no message.
                stateFlow.update {
                    it.copy(
                        initialDownloadProgress = InitialModuleDownloadProgress.initial().copy(
                            errorMessage = error.message ?: "Startup failed.",
                        ),
                    )
                }
                // The watchdog is stopped because a hang dialog would only repeat a failure that
                // is already on screen.
                startupHangWatchdogJob?.cancel()
            }
        }
    }

    /**
     * Called from both the startup job and onBibleWindowInitialLoadResolved, so whichever event
     * happens second finishes startup. The startupFinished guard makes a second call do nothing.
     */
    private fun finishStartupIfSplashDismissed() {
        if (startupFinished || !startupCompleted || !stateFlow.value.startupBibleWindowInitialLoadResolved) {
            return
        }
        startupFinished = true
        // A failure to record success is only logged, so splash dismissal still goes ahead.
        runCatching { startupRecoveryCoordinator.markStartupCompletedSuccessfully() }
            .onFailure { error ->
                startupProcessLogger.log("Marking startup completed failed: ${error.message ?: ""}")
            }
        startupProcessLogger.log("Workspace startup finished; splash dismissed")
    }

    /**
     * Applies queued module operations on IO with a 10 s cap, so a stuck operation cannot block
     * startup forever.
     */
    private suspend fun applyPendingModuleOperations() {
        // The job completes this deferred in its finally block. Success, failure and cancellation
        // all release the wait below.
        val result = CompletableDeferred<Unit>()
        var failure: Throwable? = null
        // Launched on the store's scope rather than as a child of the caller, so the timeout below
        // can cancel it without cancelling the caller.
        val job = scope.launch(dispatcherProvider.io) {
            try {
                modulePendingOperationApplier.applyPendingOperations().collect { event ->
                    stateFlow.update { it.copy(pendingModuleOperationProgress = event) }
                }
            } catch (error: Throwable) {
                // Kept for reporting only. The error is logged and startup continues.
                failure = error
            } finally {
                result.complete(Unit)
            }
        }
        // withTimeoutOrNull returns null only on timeout, because await() yields Unit when it
        // completes.
        val completed = withTimeoutOrNull(10_000L) { result.await() }
        val error = failure
        when {
            completed == null -> {
                job.cancel()
                logger.log("Pending module operations timed out; continuing startup")
            }
            // A cancellation is not logged as a failure and falls through to "completed".
            error != null && error !is CancellationException -> {
                logger.log("Pending module operations failed: ${error.message ?: ""}")
            }
            else -> {
                logger.log("Pending module operations completed")
            }
        }
        // Cleared on every path. While this progress is non-null, the watchdog keeps resetting its
        // idle countdown.
        stateFlow.update { it.copy(pendingModuleOperationProgress = null) }
        // Scratch cleanup is fire-and-forget and does not delay startup. Its failures are only
        // logged.
        scope.launch(dispatcherProvider.io) {
            runCatching {
                modulePendingOperationApplier.scrubDurableModuleScratch()
            }.onFailure { cleanupError ->
                logger.log("Scratch module cleanup failed: ${cleanupError.message ?: ""}")
            }
        }
    }

    /**
     * Runs these steps in order: pending module operations, profile load, appearance style, local
     * Bible check, optional initial download, and finally repointing to an installed Bible. Each
     * step after the first sees the results of the steps before it.
     */
    internal suspend fun runStartupWork(): ActiveProfile {
        startupProcessLogger.step("Applying pending module operations") {
            applyPendingModuleOperations()
        }
        val loadedProfile = startupProcessLogger.step("Loading active profile") {
            activeProfileRepository.loadActiveProfile(now()).also { loaded ->
                logger.log(
                    "Active profile loaded: path=${loaded.profilePath}, " +
                        "module=${loaded.profile.prefs.workspace.primaryBibleModuleAbbreviation}, " +
                        "windows=${loaded.profile.workspace.windows.size}",
                )
                // Profile load diagnostics are logged one by one and never stop startup.
                loaded.diagnostics.forEach { diagnostic ->
                    logger.log("Profile load [${diagnostic.severity}]: ${diagnostic.message}")
                }
            }
        }
        val activeProfile = startupProcessLogger.step("Ensuring active appearance style") {
            appearance.ensureActiveAppearanceStyle(loadedProfile)
        }
        // Waits for incoming import staging to go idle first, so that modules still being staged
        // are counted as local.
        val hasLocalBibleModules = startupProcessLogger.step("Checking local Bible modules") {
            IncomingImportBridge.awaitStagingIdle()
            initialModuleDownloadCoordinator.hasLocalBibleModules().also { hasLocal ->
                logger.log(
                    if (hasLocal) "Local Bible modules already present"
                    else "No local Bible modules found",
                )
            }
        }
        // Filled only by a successful download. Both stay null when the download is skipped, fails
        // or is not needed.
        var preferredBibleFromDownload: String? = null
        var systemLanguageFromDownload: String? = null
        // A requested local import takes priority over the download, even when there are no local
        // Bible modules.
        if (importExport.shouldSkipInitialModuleDownload()) {
            logger.log("Skipping initial module download (local import)")
            stateFlow.update { it.copy(initialDownloadProgress = null) }
        } else if (!hasLocalBibleModules) {
            startupProcessLogger.step("Downloading initial Bible modules") {
                logger.log("No local Bible modules; starting initial download")
                var downloadSkipped = false
                // The download runs in async alongside a watcher inside coroutineScope, so the
                // scope returns only when both have ended.
                coroutineScope {
                    val downloadJob = async {
                        try {
                            try {
                                val outcome = initialModuleDownloadCoordinator.downloadInitialModules { progress ->
                                    stateFlow.update { it.copy(initialDownloadProgress = progress) }
                                }
                                preferredBibleFromDownload = outcome.primaryBibleModuleAbbreviation
                                systemLanguageFromDownload = outcome.systemLanguage
                                // A successful outcome can still have no primary Bible. That case
                                // is logged separately and later falls back to picking an
                                // installed Bible.
                                if (outcome.primaryBibleModuleAbbreviation.isNullOrBlank()) {
                                    logger.log("Initial module download finished without artifacts to install")
                                } else {
                                    logger.log(
                                        "Initial module download finished successfully " +
                                            "(bible=${outcome.primaryBibleModuleAbbreviation})",
                                    )
                                }
                            } catch (exception: InitialModuleDownloadSkippedException) {
                                logger.log("Initial module download skipped by user")
                                downloadSkipped = true
                            }
                        } catch (error: Throwable) {
                            logger.log(
                                "Initial module download failed: " +
                                    (error.message ?: error::class.simpleName.orEmpty()),
                            )
                            // Each stack frame is logged as its own line.
                            error.stackTrace.forEach { element ->
                                logger.log("  at $element")
                            }
                            if (importExport.shouldSkipInitialModuleDownload()) {
                                logger.log("Initial module download failed after local import; continuing startup")
                            } else {
                                // Rethrowing fails the async child, which fails the enclosing
                                // coroutineScope and so the whole startup attempt.
                                throw error
                            }
                        }
                    }
                    // Stops the download once a local import is requested from the splash.
                    launch {
                        // Polls every 200 ms. The loop ends when the download finishes or a local
                        // import is requested. Cancelling a download that has already finished has
                        // no effect.
                        while (downloadJob.isActive && !importExport.shouldSkipInitialModuleDownload()) delay(200)
                        // The cause is a CancellationException subclass, so this cancels the
                        // download without failing the surrounding coroutineScope.
                        downloadJob.cancel(InitialModuleDownloadSkippedException())
                    }
                    // join() waits without rethrowing. A real download failure still reaches the
                    // caller because the async job is a child of the scope.
                    downloadJob.join()
                }
                // Also true when the import flag was set after the download ended. In that case
                // only this log line reflects it.
                if (downloadSkipped || importExport.shouldSkipInitialModuleDownload()) {
                    logger.log("Initial module download cancelled for local import")
                }
            }
        }
        // Cleared on every path so that the splash stops showing download progress and the
        // watchdog no longer treats module work as on screen.
        stateFlow.update { it.copy(initialDownloadProgress = null) }

        return repointBlankBiblePositionIfNeeded(
            activeProfile = activeProfile,
            preferredBibleFromDownload = preferredBibleFromDownload,
            systemLanguageFromDownload = systemLanguageFromDownload,
        )
    }

    /**
     * Repairs a profile whose Bible position names no installed module. A change is saved only
     * when the profile actually differs; otherwise the same ActiveProfile comes back.
     */
    private suspend fun repointBlankBiblePositionIfNeeded(
        activeProfile: ActiveProfile,
        preferredBibleFromDownload: String?,
        systemLanguageFromDownload: String?,
    ): ActiveProfile {
        val installedBibles = moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
        // Abbreviations are compared case-insensitively, so "kjv" matches an installed "KJV".
        val isInstalled: (String) -> Boolean = { abbreviation ->
            installedBibles.any { it.abbreviation.equals(abbreviation, ignoreCase = true) }
        }
        if (!activeProfile.profile.needsInstalledBibleRepoint(isInstalled)) {
            return activeProfile
        }
        // The download's primary Bible wins when it is non-blank after trimming. Otherwise the
        // selector picks from the installed Bibles by UI language, keeping the profile's current
        // abbreviation as a preference.
        val abbreviation = preferredBibleFromDownload?.trim()?.takeIf { it.isNotEmpty() }
            ?: run {
                val appLocalization = activeProfile.profile.prefs.appLocalizationLanguage(systemLanguageFromDownload.orEmpty())
                DefaultModuleSelector.pickInstalledBibleAbbreviation(
                    modules = installedBibles,
                    uiLanguageCode = appLocalization,
                    preferredAbbreviation = activeProfile.profile.prefs.workspace.primaryBibleModuleAbbreviation,
                )
            }
        // A blank pick means there is nothing to point at, so the profile is left as it is.
        if (abbreviation.isBlank()) return activeProfile
        val updated = activeProfile.profile.withInitialBibleModule(
            abbreviation = abbreviation,
            systemLanguage = systemLanguageFromDownload,
            isInstalled = isInstalled,
        )
        // Equality with the old profile means the change was a no-op, which avoids a write.
        if (updated == activeProfile.profile) return activeProfile
        profileRepository.saveProfile(activeProfile.profilePath, updated, now())
        logger.log("Repointed blank/missing Bible module to $abbreviation")
        return activeProfile.copy(profile = updated)
    }

    /**
     * Each recovery callback first resets the watchdog timer and then completes the pending
     * choice. Without a dialog the completion is skipped, and after the first choice later
     * completions have no effect.
     */
    fun onStartupRecoveryClearCache() {
        resetStartupRecoveryTimer()
        startupRecoveryDeferred?.complete(StartupRecoveryChoice.CLEAR_CACHE)
    }

    fun onStartupRecoveryResetWindows() {
        resetStartupRecoveryTimer()
        startupRecoveryDeferred?.complete(StartupRecoveryChoice.RESET_WINDOWS)
    }

    fun onStartupRecoveryReset() {
        resetStartupRecoveryTimer()
        startupRecoveryDeferred?.complete(StartupRecoveryChoice.RESET)
    }

    fun onStartupRecoveryCancel() {
        resetStartupRecoveryTimer()
        startupRecoveryDeferred?.complete(StartupRecoveryChoice.CANCEL)
    }

    /**
     * Repeated reports of the same visibility are ignored. In-progress markers change only between
     * the startup attempt being marked and startup finishing.
     */
    fun onHostVisibilityChanged(visible: Boolean) {
        if (hostVisible == visible) return
        hostVisible = visible
        if (startupFinished || !startupAttemptMarked) return
        startupProcessLogger.log(
            if (visible) "Workspace host shown during startup" else "Workspace host hidden during startup",
        )
        // Hiding the host clears the in-progress marker and showing it sets the marker again.
        // Errors are dropped so that visibility changes never throw.
        runCatching {
            if (visible) {
                startupRecoveryCoordinator.markStartupInProgress()
            } else {
                startupRecoveryCoordinator.clearStartupInProgress()
            }
        }
    }

    private fun resetStartupRecoveryTimer() {
        startupRecoveryTimerEpoch += 1
    }

    /**
     * Each pass arms a 15 s wait with the current epoch. If the wait is interrupted, the loop
     * simply arms a fresh one, and it ends once startupFinished is set.
     */
    private suspend fun watchForStartupHang() {
        while (!startupFinished) {
            val armedEpoch = startupRecoveryTimerEpoch
            if (!awaitStartupRecoveryDelay(armedEpoch)) continue
            if (startupFinished) return
            // A dialog that is already open is not stacked. The loop polls every 250 ms until it
            // closes and then re-arms.
            if (startupRecoveryDeferred != null) {
                while (startupRecoveryDeferred != null && !startupFinished) {
                    delay(250L)
                }
                continue
            }

            // The phase says whether the profile is still being applied or startup is only waiting
            // for the splash to go.
            val phase = if (startupCompleted) "splash dismissal" else "workspace startup"
            startupProcessLogger.log(
                "Startup still waiting for $phase after 15000ms; offering hang recovery",
            )
            when (awaitStartupRecoveryChoice()) {
                StartupRecoveryChoice.CLEAR_CACHE -> clearCacheAndRestart()
                StartupRecoveryChoice.RESET_WINDOWS -> resetWindowsAndRestart()
                StartupRecoveryChoice.RESET -> resetSettingsAndRestart()
                // Cancel during the splash phase forces dismissal. Before completion it re-marks
                // startup as in progress and the loop re-arms the timer.
                StartupRecoveryChoice.CANCEL -> {
                    startupProcessLogger.log("Startup hang recovery: user chose Cancel")
                    if (startupCompleted) {
                        startupProcessLogger.log("Startup hang recovery: dismissing startup splash")
                        onBibleWindowInitialLoadResolved()
                    } else {
                        rememberStartupRecoveryTimer()
                    }
                }
            }
        }
    }

    /**
     * The bibleWindowViewModelEpoch captured now decides the outcome: if it has changed by the
     * time the 15 s delay ends, the timer does nothing, so only the latest profile switch can
     * force dismissal.
     */
    internal fun scheduleProfileSwitchSplashTimeout() {
        val epoch = stateFlow.value.bibleWindowViewModelEpoch
        scope.launch {
            delay(15_000L)
            val state = stateFlow.value
            if (state.bibleWindowViewModelEpoch == epoch && !state.startupBibleWindowInitialLoadResolved) {
                startupProcessLogger.log(
                    "Splash still shown 15000ms after profile switch; forcing dismissal",
                )
                onBibleWindowInitialLoadResolved()
            }
        }
    }

    /**
     * With no shown Bible window, nothing will ever report an initial load, so the splash is
     * dismissed here instead.
     */
    internal fun resolveStartupSplashIfNoBibleWindowShown() {
        val state = stateFlow.value
        if (state.startupBibleWindowInitialLoadResolved) return
        val anyShownBibleWindow = state.windows.hasShownBibleWindow()
        if (!anyShownBibleWindow) {
            startupProcessLogger.log("No shown Bible window; dismissing startup splash")
            onBibleWindowInitialLoadResolved()
        }
    }

    /**
     * Returns true only after 15 s of continuous idle time while the host is visible. Any
     * interruption returns false.
     */
    private suspend fun awaitStartupRecoveryDelay(epoch: Int): Boolean {
        var elapsed = 0L
        while (elapsed < 15_000L) {
            // A user choice changes the epoch, and either that or the end of startup aborts the
            // wait.
            if (startupFinished || startupRecoveryTimerEpoch != epoch) return false
            // Idle time only counts while the host is visible and no module work is on screen.
            if (isStartupModuleWorkShown() || !hostVisible) {
                // The count starts over rather than pausing. For example, if module work appears
                // at 12 s, the host needs another full 15 s of idle time.
                elapsed = 0L
            }
            // The last step is clamped so that the total never goes past 15 s.
            val step = minOf(250L, 15_000L - elapsed)
            delay(step)
            elapsed += step
        }
        // Conditions are checked again because they may have changed during the final delay.
        return !startupFinished &&
            startupRecoveryDeferred == null &&
            startupRecoveryTimerEpoch == epoch &&
            hostVisible &&
            !isStartupModuleWorkShown()
    }

    private fun isStartupModuleWorkShown(): Boolean {
        val state = stateFlow.value
        return state.initialDownloadProgress != null ||
            state.pendingModuleOperationProgress != null
    }

    /**
     * Records startup as in progress with the recovery coordinator. Failures are ignored.
     */
    internal suspend fun rememberStartupRecoveryTimer() {
        runCatching {
            startupRecoveryCoordinator.markStartupInProgress()
        }
    }

    internal suspend fun awaitStartupRecoveryChoice(): StartupRecoveryChoice {
        val deferred = CompletableDeferred<StartupRecoveryChoice>()
        // Publishing the deferred before showing the dialog means a tap can never reach a null
        // deferred.
        startupRecoveryDeferred = deferred
        stateFlow.update { it.copy(showStartupRecoveryDialog = true) }
        return try {
            deferred.await()
        } finally {
            // Clears the field only if no newer call has replaced it. The dialog is hidden even
            // when the wait is cancelled.
            if (startupRecoveryDeferred === deferred) {
                startupRecoveryDeferred = null
            }
            stateFlow.update { it.copy(showStartupRecoveryDialog = false) }
        }
    }

    /**
     * Each recovery follows the same order: mark startup in progress, run the action, mark it
     * successful, mark it in progress again, then restart. Every marker failure is ignored, so the
     * restart always happens.
     */
    internal suspend fun clearCacheAndRestart() {
        startupProcessLogger.log("Startup recovery: clearing cache")
        rememberStartupRecoveryTimer()
        runRecoveryAction {
            clearCache()
        }
        runCatching { startupRecoveryCoordinator.markStartupCompletedSuccessfully() }
        rememberStartupRecoveryTimer()
        restartApp()
    }

    internal suspend fun resetWindowsAndRestart() {
        startupProcessLogger.log("Startup recovery: resetting windows")
        rememberStartupRecoveryTimer()
        runRecoveryAction {
            // The profile is reloaded here rather than taken from the startup job, which may not
            // have finished.
            val active = activeProfileRepository.loadActiveProfile(now())
            profileSettingsRecoveryCoordinator.resetWindowLayout(active, now())
        }
        runCatching { startupRecoveryCoordinator.markStartupCompletedSuccessfully() }
        rememberStartupRecoveryTimer()
        restartApp()
    }

    internal suspend fun resetSettingsAndRestart() {
        startupProcessLogger.log("Startup recovery: resetting settings")
        rememberStartupRecoveryTimer()
        runRecoveryAction {
            val active = activeProfileRepository.loadActiveProfile(now())
            profileSettingsRecoveryCoordinator.resetProfileSettings(active, now())
        }
        runCatching { startupRecoveryCoordinator.markStartupCompletedSuccessfully() }
        rememberStartupRecoveryTimer()
        restartApp()
    }

    /**
     * Runs the action on IO in the store's scope with a 15 s cap. Non-cancellation errors are only
     * logged, so the caller always goes on to restart.
     */
    private suspend fun runRecoveryAction(action: suspend () -> Unit) {
        val job = scope.launch(dispatcherProvider.io) {
            try {
                action()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                logger.log("Startup recovery action failed: ${error.message ?: ""}")
            }
        }
        // join() yields Unit, so null here means the timeout expired.
        val completed = withTimeoutOrNull(15_000L) { job.join() }
        if (completed == null && job.isActive) {
            job.cancel()
            logger.log("Startup recovery action timed out; restarting")
        }
    }

    /**
     * wasPending is read before the update so that the one-time warm-up below runs only on the
     * first resolution.
     */
    fun onBibleWindowInitialLoadResolved() {
        val wasPending = !stateFlow.value.startupBibleWindowInitialLoadResolved
        // Idempotent. A state that is already resolved is returned unchanged.
        stateFlow.update { state ->
            if (state.startupBibleWindowInitialLoadResolved) {
                state
            } else {
                state.copy(startupBibleWindowInitialLoadResolved = true)
            }
        }
        finishStartupIfSplashDismissed()
        if (wasPending) {
            startupProcessLogger.log("Bible window initial load resolved")
            versificationCoordinator?.enableAlignmentCacheWarm()
            biblePositionSync.scheduleEnsureVersificationPreparedForOpenBibleWindows(stateFlow.value.windows)
        }
        // Runs on every call, including repeats, so windows are resynchronised each time.
        biblePositionSync.synchronizeBibleWindowsNow()
    }

    /**
     * A one-shot guard kept on the sync controller: only the first call schedules bundled
     * versification preparation.
     */
    fun onBibleWindowForegroundReady() {
        if (biblePositionSync.bundledVersificationWarmScheduled) {
            return
        }
        biblePositionSync.bundledVersificationWarmScheduled = true
        biblePositionSync.scheduleEnsureBundledVersificationPrepared()
    }

    /**
     * Extends CancellationException, so cancelling the download with it counts as a normal
     * cancellation rather than a failure of its coroutineScope.
     */
    private class InitialModuleDownloadSkippedException : CancellationException()

}
