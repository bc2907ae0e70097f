/*
 * Keeps Bible windows in the workspace aligned to a driver window. A driver's place is applied to
 * shown, synchronized followers at once, converted through VersificationCoordinator when one is
 * present. A cancellable job then applies it again after the open modules' versification is
 * prepared, and each new schedule cancels the previous job. Back/Forward on the driver is mirrored
 * either by walking followers' own histories or by jumping them to the driver's place, and
 * control-panel state is mirrored too. Hyperlink navigation can switch synchronization off in
 * memory until the target window closes, and per-window holds tell echoed position reports apart
 * from real moves.
 */
package ua.fenvovan.mp.workspace.windowsync

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Clock

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import ua.fenvovan.mp.feature.bible.navigation.getSameNavigationHistoryShiftOrZero
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleNavigationHistoryController
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.shownWindows

/**
 * Application use-case for Bible window position synchronisation across the workspace.
 *
 * Owns the temporary sync-break bookkeeping, control-panel mirroring, history navigation
 * mirroring, and all scheduled position sync work.
 */
class WorkspaceBiblePositionSyncController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    private val now: () -> String,
    private val logger: Logger,
    private val dispatcherProvider: DispatcherProvider,
    private val versificationCoordinator: VersificationCoordinator?,
) {
    /**
     * Coroutine scope of the store; background versification warm-up runs here, while propagation
     * jobs use store.profileScope instead.
     */
    private val scope = store.scope
    private val stateFlow = store.stateFlow

    /**
     * Read through workspace on each access rather than captured at construction.
     */
    private val appearance: WorkspaceAppearanceStyleController
        get() = workspace.appearance

    private val bibleNavigationHistory: WorkspaceBibleNavigationHistoryController
        get() = workspace.bibleNavigationHistory

    /** Sync-break held while hyperlink navigation should not align other Bible windows. */
    private var temporarySyncBreak: TemporarySyncBreak? = null
    internal var bundledVersificationWarmScheduled = false

    /** Pending re-alignment of follower windows once versification is prepared. */
    private var bibleWindowSyncPropagationJob: Job? = null

    /** Per-window navigation targets; reports matching a target are echoes until the window moves elsewhere. */
    private val navigationSyncHolds = mutableMapOf<String, BibleReference>()

    /**
     * Called when a profile is applied: drops the propagation job reference, all navigation holds
     * and any temporary sync break, so none of them carry over into the new profile.
     */
    internal fun onProfileApplied() {
        bibleWindowSyncPropagationJob = null
        navigationSyncHolds.clear()
        temporarySyncBreak = null
    }

    /** Persists Bible-window synchronization and synchronizes the current Bible position. */
    fun onSynchronizeBibleWindowsChanged(synchronize: Boolean) {
        // The flag goes through scheduled profile persistence. When synchronization is switched
        // on, the active window's place is pushed to followers with recordInHistory true, so each
        // follower's jump becomes a history step.
        persistence.scheduleProfilePersistence { profile ->
            profile.copy(workspace = profile.workspace.copy(synchronizeBibleWindows = synchronize))
        }
        if (synchronize) {
            synchronizeBibleWindowsNow(true)
        }
    }

    /** Persists one Bible window's synchronization membership and synchronizes its current place. */
    fun onBibleWindowSynchronizationChanged(id: String, synchronize: Boolean) {
        // Only Bible content gets the new membership flag; any other window is returned unchanged.
        store.updateWindow(id) { window ->
            val content = window.content
            if (content is WorkspaceWindowContent.Bible) {
                window.copy(content = content.copy(synchronizeWindow = synchronize))
            } else {
                window
            }
        }
        // Turning membership off moves nothing; turning it on aligns followers from the active
        // window and records history steps.
        if (synchronize) {
            synchronizeBibleWindowsNow(true)
        }
        // Persisted immediately, after the synchronous first alignment pass has run.
        persistence.persistWorkspaceNow()
    }

    /**
     * Temporarily turns synchronization off for a hyperlink navigation into targetWindowId so
     * other Bible windows stay put. Nothing happens without a session, with at most one shown
     * Bible window, when the target is not a Bible window, or when the target is not synchronized.
     * The break is kept in temporarySyncBreak and undone by restoreTemporarySyncBreakIfNeeded.
     */
    internal fun breakSynchronizationForHyperlinkNavigation(targetWindowId: String) {
        val session = stateFlow.value.profileSession ?: return
        val bibleWindowCount = stateFlow.value.windows
            .shownWindows()
            .count { it.content is WorkspaceWindowContent.Bible }
        if (bibleWindowCount <= 1) {
            return
        }
        // A new break ends the previous one, so its settings are turned back on before this one
        // is worked out.
        temporarySyncBreak?.let { restoreTemporarySyncBreakIfNeeded(it.targetWindowId) }
        // Read again from current state after the previous break may have just been restored, so a
        // restored workspace flag counts here; the captured session is only a fallback.
        val workspaceSynchronize = stateFlow.value.profileSession?.profile?.workspace?.synchronizeBibleWindows
            ?: session.profile.workspace.synchronizeBibleWindows
        val targetContent = store.bibleWindowContent(targetWindowId) ?: return
        if (!targetContent.bibleWindowSynchronized(workspaceSynchronize)) {
            return
        }
        // Chooses which setting to switch off. With workspace sync on, the workspace flag is used:
        // workspace true gives restoreWorkspace true and restoreWindow false. With workspace sync
        // off, the window's own flag is used if it is set. Only one of the two is ever switched.
        val restoreWorkspace = workspaceSynchronize
        val restoreWindow = !workspaceSynchronize && targetContent.synchronizeWindow
        if (!restoreWorkspace && !restoreWindow) {
            return
        }
        // A queued re-alignment would otherwise still push the driver's place into other windows
        // after the break starts.
        bibleWindowSyncPropagationJob?.cancel()
        bibleWindowSyncPropagationJob = null
        temporarySyncBreak = TemporarySyncBreak(
            targetWindowId = targetWindowId,
            restoreWorkspaceSynchronizeBibleWindows = restoreWorkspace,
            restoreWindowSynchronize = restoreWindow,
        )
        // Changes are made in memory only; no persistence call is made here, so stored settings
        // keep synchronization on.
        if (restoreWorkspace) {
            applyWorkspaceSynchronizeBibleWindowsInMemory(false)
        } else if (restoreWindow) {
            applyWindowSynchronizeInMemory(targetWindowId, false)
        }
    }

    /**
     * Ends the temporary break when its window is closed; a different window id leaves the break
     * in place. The setting that was switched off is switched back on, and the break is cleared.
     */
    internal fun restoreTemporarySyncBreakIfNeeded(closedWindowId: String) {
        val pending = temporarySyncBreak ?: return
        if (pending.targetWindowId != closedWindowId) {
            return
        }
        if (pending.restoreWorkspaceSynchronizeBibleWindows) {
            applyWorkspaceSynchronizeBibleWindowsInMemory(true)
        } else if (pending.restoreWindowSynchronize) {
            applyWindowSynchronizeInMemory(closedWindowId, true)
        }
        temporarySyncBreak = null
    }

    private fun applyWorkspaceSynchronizeBibleWindowsInMemory(synchronize: Boolean) {
        // Without a profile session the state is returned untouched.
        stateFlow.update { state ->
            val session = state.profileSession ?: return@update state
            state.copy(
                profileSession = session.copy(
                    profile = session.profile.copy(
                        workspace = session.profile.workspace.copy(
                            synchronizeBibleWindows = synchronize,
                        ),
                    ),
                ),
            )
        }
    }

    private fun applyWindowSynchronizeInMemory(windowId: String, synchronize: Boolean) {
        // Same per-window edit as onBibleWindowSynchronizationChanged, but with no sync pass and
        // no persistence.
        store.updateWindow(windowId) { window ->
            val content = window.content
            if (content is WorkspaceWindowContent.Bible) {
                window.copy(content = content.copy(synchronizeWindow = synchronize))
            } else {
                window
            }
        }
    }

    /**
     * Stores the target normalized with withDefaultVerse, replacing any earlier hold for the
     * window.
     */
    internal fun holdSyncUntilWindowMoves(windowId: String, navigationTarget: BibleReference) {
        navigationSyncHolds[windowId] = navigationTarget.withDefaultVerse()
    }

    /**
     * Returns true while the window's reports match the held target by book, chapter and verse,
     * with both normalized by withDefaultVerse. The first mismatching report removes the hold and
     * returns false, so later reports, even ones matching the target again, count as real moves.
     * Example: with a hold at 3:16, reports of 3:16 return true; a report of 3:17 returns false
     * and ends the hold. With no hold the result is false.
     */
    internal fun isHeldNavigationEcho(windowId: String, reportedReference: BibleReference): Boolean {
        val target = navigationSyncHolds[windowId] ?: return false
        val reported = reportedReference.withDefaultVerse()
        return if (
            reported.bookNumber != target.bookNumber ||
            reported.chapterNumber != target.chapterNumber ||
            reported.verseNumber != target.verseNumber
        ) {
            navigationSyncHolds.remove(windowId)
            false
        } else {
            true
        }
    }

    /**
     * The workspace flag is read once from the current session and passed to
     * applyControlPanelSyncFromDriver, which rewrites the window list in one state update.
     */
    internal fun syncControlPanelToFollowers(driverWindowId: String, driverHiddenFraction: Float) {
        val session = stateFlow.value.profileSession ?: return
        val workspaceSynchronize = session.profile.workspace.synchronizeBibleWindows
        stateFlow.update { state ->
            state.copy(
                windows = state.windows.applyControlPanelSyncFromDriver(
                    driverWindowId = driverWindowId,
                    driverHiddenFraction = driverHiddenFraction,
                    synchronizeBibleWindows = workspaceSynchronize,
                ),
            )
        }
    }

    /**
     * Mirrors a Back/Forward step of the driver onto shown, synchronized followers; driverShift is
     * the driver's step count, with minus meaning back. Nothing happens without a session, when
     * synchronization is not needed, or when the driver is not a synchronized Bible window.
     */
    internal fun syncFollowersAfterHistoryNavigation(
        driverWindowId: String,
        updateNavigationHistory: Boolean,
        driverShift: Int,
    ) {
        val session = stateFlow.value.profileSession ?: return
        val workspaceSynchronize = session.profile.workspace.synchronizeBibleWindows
        if (!stateFlow.value.windows.bibleWindowSynchronizationNeeded(workspaceSynchronize)) {
            return
        }
        val driverContent = store.bibleWindowContent(driverWindowId) ?: return
        if (!driverContent.bibleWindowSynchronized(workspaceSynchronize)) {
            return
        }
        // Decides whether saved history positions carry their module; when false, followers keep
        // their own module after a history step.
        val takingIntoAccountModule = bibleNavigationHistory.takingIntoAccountModuleInNavigationHistory()
        val driverItems = driverContent.navigationHistory.items
        val driverIndex = driverContent.navigationHistory.currentIndex
        // The reported place is preferred over the requested one, as in the other sync paths.
        val driverReference = driverContent.reportedCurrentReference ?: driverContent.currentReference
        // A queued re-alignment from before this history step would otherwise move the followers
        // back to the older driver place.
        bibleWindowSyncPropagationJob?.cancel()
        bibleWindowSyncPropagationJob = null
        // Snapshot taken before the update and handed to the appearance controller afterwards, so
        // old and new places can be compared.
        val previousWindows = stateFlow.value.windows
        // MutableStateFlow.update may run this lambda more than once, so each run builds fresh
        // history objects from the window's saved history.
        stateFlow.update { state ->
            val windows = state.windows.map { window ->
                if (window.id == driverWindowId || !window.shown) {
                    return@map window
                }
                val followerContent = window.content as? WorkspaceWindowContent.Bible ?: return@map window
                if (!followerContent.bibleWindowSynchronized(workspaceSynchronize)) {
                    return@map window
                }
                // Looks for a matching step in the follower's history. Follower positions are
                // first mapped into the driver's versification by the lambda, so they can be
                // compared with driver items.
                val alignedShift = getSameNavigationHistoryShiftOrZero(
                    driverItems = driverItems,
                    driverCurrentIndex = driverIndex,
                    followerItems = followerContent.navigationHistory.items,
                    followerCurrentIndex = followerContent.navigationHistory.currentIndex,
                    shiftWhereMinusIsBack = driverShift,
                ) { followerPosition ->
                    adjustFollowerSavedPositionToDriver(
                        followerPosition = followerPosition,
                        followerModuleAbbreviation = followerContent.moduleAbbreviation,
                        driverModuleAbbreviation = driverContent.moduleAbbreviation,
                    )
                }
                // A non-zero shift makes the follower walk its own history by that many steps,
                // starting from its current place.
                if (alignedShift != 0) {
                    val followerHistory = bibleNavigationHistory.bibleNavigationHistory(followerContent.navigationHistory)
                    val followerReference = followerContent.reportedCurrentReference ?: followerContent.currentReference
                    val fromPosition = bibleNavigationHistory.toSavedBiblePosition(
                        followerReference,
                        followerContent.moduleAbbreviation,
                    )
                    val targetPosition = followerHistory.navigateBy(alignedShift, fromPosition).let { target ->
                        if (takingIntoAccountModule) {
                            target
                        } else {
                            // Without module tracking, the target keeps the follower's module
                            // rather than the module saved in history.
                            target.copy(moduleAbbreviation = followerContent.moduleAbbreviation)
                        }
                    }
                    window.copy(
                        content = followerContentWithSavedHistoryPosition(
                            content = followerContent,
                            savedPosition = targetPosition,
                            navigationHistory = followerHistory.snapshot(),
                            takingIntoAccountModule = takingIntoAccountModule,
                        ),
                    )
                } else {
                    // A zero shift makes the follower jump to the driver's place, converted into
                    // the follower's module.
                    val aligned = alignDriverReferenceToFollower(
                        driverModuleAbbreviation = driverContent.moduleAbbreviation,
                        followerModuleAbbreviation = followerContent.moduleAbbreviation,
                        driverReference = driverReference,
                    )
                    // Only when asked, the jump is recorded as a history step from the follower's
                    // current place to the aligned one; otherwise the history is left as it is.
                    if (updateNavigationHistory) {
                        val followerHistory = bibleNavigationHistory.bibleNavigationHistory(followerContent.navigationHistory)
                        val followerReference = followerContent.reportedCurrentReference ?: followerContent.currentReference
                        followerHistory.navigateFurther(
                            lastPosition = bibleNavigationHistory.toSavedBiblePosition(followerReference, followerContent.moduleAbbreviation),
                            nextPosition = bibleNavigationHistory.toSavedBiblePosition(aligned, followerContent.moduleAbbreviation),
                        )
                        // Both counters go up by one, so the new request and follow values differ
                        // from the previous ones even when the place is unchanged.
                        window.copy(
                            content = followerContent.copy(
                                currentReference = aligned,
                                reportedCurrentReference = aligned,
                                navigationRequestId = followerContent.navigationRequestId + 1L,
                                syncFollowReference = aligned.withDefaultVerse(),
                                syncFollowTick = followerContent.syncFollowTick + 1L,
                                navigationHistory = followerHistory.snapshot(),
                            ),
                        )
                    } else {
                        window.copy(
                            content = followerContent.copy(
                                currentReference = aligned,
                                reportedCurrentReference = aligned,
                                navigationRequestId = followerContent.navigationRequestId + 1L,
                                syncFollowReference = aligned.withDefaultVerse(),
                                syncFollowTick = followerContent.syncFollowTick + 1L,
                            ),
                        )
                    }
                }
            }
            state.copy(windows = windows)
        }
        // Called even when no follower changed.
        appearance.onBibleWindowPlacesApplied(previousWindows)
    }

    /**
     * Builds follower content for a place taken from saved history. With module tracking, a
     * non-blank saved module replaces the window's module, while a null or blank one keeps it. The
     * position is converted under that module, and the references, counters and history are set in
     * one copy.
     */
    private fun followerContentWithSavedHistoryPosition(
        content: WorkspaceWindowContent.Bible,
        savedPosition: SavedBiblePosition,
        navigationHistory: SavedBibleNavigationHistory,
        takingIntoAccountModule: Boolean,
    ): WorkspaceWindowContent.Bible {
        val targetModule = if (takingIntoAccountModule) {
            savedPosition.moduleAbbreviation?.takeIf { it.isNotBlank() } ?: content.moduleAbbreviation
        } else {
            content.moduleAbbreviation
        }
        val targetReference = bibleNavigationHistory.savedBiblePositionToCurrentReference(
            savedPosition = savedPosition.copy(moduleAbbreviation = targetModule),
            moduleAbbreviation = targetModule,
        )
        return content.copy(
            moduleAbbreviation = targetModule,
            currentReference = targetReference,
            reportedCurrentReference = targetReference,
            navigationRequestId = content.navigationRequestId + 1L,
            syncFollowReference = targetReference.withDefaultVerse(),
            syncFollowTick = content.syncFollowTick + 1L,
            navigationHistory = navigationHistory,
        )
    }

    /**
     * Maps a follower's saved history position into the driver's versification so it can be
     * compared with driver items. The follower module is passed as source and the driver module as
     * target, and a null or blank saved module falls back to the window's module. The result is
     * saved under the driver's module.
     */
    private fun adjustFollowerSavedPositionToDriver(
        followerPosition: SavedBiblePosition,
        followerModuleAbbreviation: String,
        driverModuleAbbreviation: String,
    ): SavedBiblePosition {
        val followerModule = followerPosition.moduleAbbreviation?.takeIf { it.isNotBlank() }
            ?: followerModuleAbbreviation
        val followerRef = bibleNavigationHistory.savedBiblePositionToCurrentReference(
            savedPosition = followerPosition,
            moduleAbbreviation = followerModule,
        )
        val aligned = alignDriverReferenceToFollower(
            driverModuleAbbreviation = followerModule,
            followerModuleAbbreviation = driverModuleAbbreviation,
            driverReference = followerRef,
        )
        return bibleNavigationHistory.toSavedBiblePosition(aligned, driverModuleAbbreviation)
    }

    /**
     * Runs preparation on the io dispatcher in store.scope; the caller does not wait, and no
     * realignment follows.
     */
    internal fun scheduleEnsureVersificationPreparedForOpenBibleWindows(
        windows: List<WorkspaceWindow>,
    ) {
        scope.launch(dispatcherProvider.io) {
            ensureVersificationPreparedForOpenBibleWindows(windows)
        }
    }

    /** Warms bundled versification profiles in the background. */
    internal fun scheduleEnsureBundledVersificationPrepared() {
        // Without a coordinator the job ends at once. A failure is logged with the exception
        // message, and the timing line is skipped.
        scope.launch(dispatcherProvider.io) {
            val coordinator = versificationCoordinator ?: return@launch
            logger.log("Ensuring bundled Bible versification")
            val startedAt = Clock.System.now().toEpochMilliseconds()
            try {
                coordinator.ensureBundledProfilesPrepared()
            } catch (e: Throwable) {
                logger.log("Failed to ensure bundled Bible versification: ${e.message.orEmpty()}")
                return@launch
            }
            // Elapsed time comes from two Clock.System readings in epoch milliseconds.
            val elapsedMs = Clock.System.now().toEpochMilliseconds() - startedAt
            logger.log("Ensured bundled Bible versification (${elapsedMs}ms)")
        }
    }

    /**
     * Prepares versification only for the modules of shown Bible windows; hidden windows and other
     * content are skipped. With no such windows the list is empty, the log shows "(none)", and the
     * coordinator is still called. Failures are logged and swallowed, so callers carry on with
     * whatever is already prepared.
     */
    private suspend fun ensureVersificationPreparedForOpenBibleWindows(
        windows: List<WorkspaceWindow>,
    ) {
        val coordinator = versificationCoordinator ?: return
        val moduleAbbreviations = windows
            .shownWindows()
            .mapNotNull { window -> (window.content as? WorkspaceWindowContent.Bible)?.moduleAbbreviation }
        logger.log(
            "Ensuring Bible versification for modules=${moduleAbbreviations.joinToString().ifEmpty { "(none)" }}",
        )
        val startedAt = Clock.System.now().toEpochMilliseconds()
        try {
            coordinator.ensureModulesPrepared(moduleAbbreviations)
        } catch (e: Throwable) {
            logger.log("Failed to ensure Bible versification: ${e.message.orEmpty()}")
            return
        }
        val elapsedMs = Clock.System.now().toEpochMilliseconds() - startedAt
        logger.log(
            "Ensured Bible versification for modules=${moduleAbbreviations.joinToString().ifEmpty { "(none)" }} (${elapsedMs}ms)",
        )
    }

    /** Aligns a reference from one Bible module's versification to another's. */
    internal suspend fun alignBibleReferenceAcrossModules(
        sourceModuleAbbreviation: String,
        targetModuleAbbreviation: String,
        reference: BibleReference,
    ): BibleReference {
        // Without a coordinator only the module on the reference is changed, with no versification
        // mapping.
        val coordinator = versificationCoordinator ?: return reference.withModule(targetModuleAbbreviation)
        // A failed preparation is logged, and alignment still goes ahead with whatever is already
        // prepared.
        try {
            coordinator.ensureModulesPrepared(listOf(sourceModuleAbbreviation, targetModuleAbbreviation))
        } catch (e: Throwable) {
            logger.log("Failed to ensure Bible versification: ${e.message.orEmpty()}")
        }
        return coordinator.alignToModule(sourceModuleAbbreviation, targetModuleAbbreviation, reference)
    }

    /**
     * Converts synchronously and does not wait for preparation;
     * scheduleAlignedBibleWindowSyncFromDriver repeats its pass after preparing.
     */
    private fun alignDriverReferenceToFollower(
        driverModuleAbbreviation: String,
        followerModuleAbbreviation: String,
        driverReference: BibleReference,
    ): BibleReference {
        val coordinator = versificationCoordinator ?: return driverReference.withModule(followerModuleAbbreviation)
        return coordinator.alignToModule(driverModuleAbbreviation, followerModuleAbbreviation, driverReference)
    }

    /**
     * The driver is the profile's active window; if it is not a Bible window, nothing happens.
     */
    internal fun synchronizeBibleWindowsNow(recordInHistory: Boolean = false) {
        val session = stateFlow.value.profileSession ?: return
        val driverWindowId = session.profile.workspace.activeWindowId
        val activeContent = store.bibleWindowContent(driverWindowId) ?: return
        val driverReference = activeContent.reportedCurrentReference
            ?: activeContent.currentReference
        scheduleAlignedBibleWindowSyncFromDriver(driverWindowId, driverReference, recordInHistory)
    }

    /**
     * Runs two passes. The first runs right away with versification as currently prepared. The
     * second runs in a job on store.profileScope after the shown windows' modules are prepared on
     * io. Both passes use the same driverReference and the same followerHistoryJumps map, so with
     * recordInHistory a follower moved twice gets one history step.
     */
    internal fun scheduleAlignedBibleWindowSyncFromDriver(
        driverWindowId: String,
        driverReference: BibleReference,
        recordInHistory: Boolean = false,
    ) {
        val session = stateFlow.value.profileSession ?: return
        val workspaceSynchronize = session.profile.workspace.synchronizeBibleWindows
        if (!stateFlow.value.windows.bibleWindowSynchronizationNeeded(workspaceSynchronize)) {
            return
        }
        // Null when history is not recorded; otherwise one map is shared by both passes.
        val followerHistoryJumps = if (recordInHistory) mutableMapOf<String, FollowerHistoryJump>() else null
        applyAlignedBibleWindowSyncFromDriver(
            driverWindowId = driverWindowId,
            driverReference = driverReference,
            workspaceSynchronize = workspaceSynchronize,
            followerHistoryJumps = followerHistoryJumps,
        )
        // Each schedule replaces the previous job, so only the newest driver place is reapplied.
        bibleWindowSyncPropagationJob?.cancel()
        bibleWindowSyncPropagationJob = store.profileScope.launch {
            withContext(dispatcherProvider.io) {
                ensureVersificationPreparedForOpenBibleWindows(stateFlow.value.windows)
            }
            // Session and flags are read again after the wait, since they may have changed. A
            // cleared session, or synchronization that is no longer needed, ends the job.
            val currentSession = stateFlow.value.profileSession ?: return@launch
            val currentSynchronize = currentSession.profile.workspace.synchronizeBibleWindows
            if (!stateFlow.value.windows.bibleWindowSynchronizationNeeded(currentSynchronize)) {
                return@launch
            }
            applyAlignedBibleWindowSyncFromDriver(
                driverWindowId = driverWindowId,
                driverReference = driverReference,
                workspaceSynchronize = currentSynchronize,
                followerHistoryJumps = followerHistoryJumps,
            )
        }
    }

    /**
     * Computes follower places from the current windows via applyBibleWindowSyncFromDriver, using
     * alignDriverReferenceToFollower for module conversion. It then records history steps if asked
     * and writes state only if the list changed.
     */
    private fun applyAlignedBibleWindowSyncFromDriver(
        driverWindowId: String,
        driverReference: BibleReference,
        workspaceSynchronize: Boolean,
        followerHistoryJumps: MutableMap<String, FollowerHistoryJump>?,
    ) {
        val previousWindows = stateFlow.value.windows
        val aligned = previousWindows.applyBibleWindowSyncFromDriver(
            driverWindowId = driverWindowId,
            driverReference = driverReference,
            synchronizeBibleWindows = workspaceSynchronize,
        ) { sourceModule, targetModule, reference ->
            alignDriverReferenceToFollower(sourceModule, targetModule, reference)
        }
        val windows = if (followerHistoryJumps != null) {
            recordFollowerHistoryJumps(previousWindows, aligned, followerHistoryJumps)
        } else {
            aligned
        }
        // Equal lists mean no follower moved, so there is no state write and no appearance
        // callback.
        if (windows != previousWindows) {
            stateFlow.update { state -> state.copy(windows = windows) }
            appearance.onBibleWindowPlacesApplied(previousWindows)
        }
    }

    /**
     * Records each follower's sync jump as a navigation history step so Back/Forward returns.
     * Repeated jumps within one synchronization sequence fold into a single step anchored at
     * the follower's origin position.
     */
    private fun recordFollowerHistoryJumps(
        previousWindows: List<WorkspaceWindow>,
        syncedWindows: List<WorkspaceWindow>,
        followerHistoryJumps: MutableMap<String, FollowerHistoryJump>,
    ): List<WorkspaceWindow> = syncedWindows.map { window ->
        val synced = window.content as? WorkspaceWindowContent.Bible ?: return@map window
        // Windows that are new in this pass, or that were not Bible windows before, are left
        // unrecorded.
        val previous = previousWindows.firstOrNull { it.id == window.id }?.content as? WorkspaceWindowContent.Bible
            ?: return@map window
        // An unchanged navigationRequestId is taken to mean the sync did not move this window.
        if (synced.navigationRequestId == previous.navigationRequestId) {
            return@map window
        }
        // If the history changed in any other way between ticks, the earlier anchor no longer belongs
        // to this sequence: leave the follower as synced without recording a step.
        val earlierJump = followerHistoryJumps[window.id]
        if (earlierJump != null && earlierJump.recordedHistory != previous.navigationHistory) {
            return@map window
        }
        // Example: the first pass moves a follower from place A, with history H0, to B. The jump
        // stores H0 and A, and H0 plus the step A→B is recorded. The second pass moves it to C;
        // its previous history equals the recorded one, so the step is rebuilt from H0 as A→C
        // instead of adding B→C.
        val jump = earlierJump
            ?: FollowerHistoryJump(
                originHistory = previous.navigationHistory,
                originPosition = bibleNavigationHistory.toSavedBiblePosition(
                    previous.reportedCurrentReference ?: previous.currentReference,
                    previous.moduleAbbreviation,
                ),
            )
        val followerHistory = bibleNavigationHistory.bibleNavigationHistory(jump.originHistory)
        followerHistory.navigateFurther(
            lastPosition = jump.originPosition,
            nextPosition = bibleNavigationHistory.toSavedBiblePosition(synced.currentReference, synced.moduleAbbreviation),
        )
        val recordedHistory = followerHistory.snapshot()
        // Kept so the next pass can tell its own recorded history from an outside change.
        followerHistoryJumps[window.id] = jump.copy(recordedHistory = recordedHistory)
        window.copy(content = synced.copy(navigationHistory = recordedHistory))
    }

    /** Origin of a follower's current synchronized navigation sequence. */
    private data class FollowerHistoryJump(
        val originHistory: SavedBibleNavigationHistory,
        val originPosition: SavedBiblePosition,
        /** The history recorded on the previous tick, to detect outside mutations. */
        val recordedHistory: SavedBibleNavigationHistory? = null,
    )

}
