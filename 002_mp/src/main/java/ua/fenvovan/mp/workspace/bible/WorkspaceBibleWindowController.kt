/*
 * Drives the workspace's Bible windows: adding, reshowing and reordering them, switching modules
 * and favorites, and applying positions that come from navigation, scrolling and random verses.
 * Each operation first changes the shared WorkspaceUiState through the store's MutableStateFlow.
 * It then calls collaborators reached through the view model (layout, position sync, appearance,
 * commentary windows, navigation history) and finally persists through WorkspacePersistence.
 * Asynchronous work runs in the store's profileScope and re-reads the window when it finishes,
 * using navigationRequestId to notice that another navigation happened in between. Reference
 * reports from windows are ignored until startupBibleWindowInitialLoadResolved is set.
 */
package ua.fenvovan.mp.workspace.bible

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.domain.profile.bible.withWindowBibleSettings
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.workspace.WorkspaceMappers
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.WorkspaceViewModel.WorkspaceUiState
import ua.fenvovan.mp.workspace.model.WorkspaceFlowTiling
import ua.fenvovan.mp.workspace.model.WorkspaceMaxBibleWindows
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.shownWindows
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType
import ua.fenvovan.mp.workspace.ui.WorkspaceWindowFactory
import ua.fenvovan.mp.workspace.windowsync.bibleWindowSynchronizationNeeded
import kotlin.math.abs

private const val CONTROL_PANEL_FRACTION_EPSILON = 0.001f

/**
 * generateRandomBiblePosition is injected as a suspend function that may return null when it has
 * no reference to offer. onGoToRandomVerse calls it on the IO dispatcher. It is internal so the
 * randomBibleReference extension can reach it.
 */
internal class WorkspaceBibleWindowController(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val bibleSession: BibleSession,
    private val versificationCoordinator: VersificationCoordinator?,
    internal val generateRandomBiblePosition:
        suspend (
            moduleAbbreviation: String,
            currentBookNumber: Int?,
            preferences: RandomVersePreferences,
            customBookSets: List<CustomBookSet>
            ) -> BibleReference?,
) {
    /**
     * This is the same flow object the store holds, so updates made here are visible to every
     * other controller sharing the store.
     */
    private val stateFlow: MutableStateFlow<WorkspaceUiState> = store.stateFlow

    /**
     * These collaborators are read through getters, so each use asks the view model again instead
     * of keeping a reference taken at construction.
     */
    private val appearance get() = workspace.appearance

    private val bibleNavigationHistory get() = workspace.bibleNavigationHistory

    private val biblePositionSync get() = workspace.biblePositionSync

    private val bibleWindowMenu get() = workspace.bibleWindowMenu

    private val commentaryWindows get() = workspace.commentaryWindows

    private val dictionaryBalloon get() = workspace.dictionaryBalloon

    private val layout get() = workspace.layout

    private val overlays get() = workspace.overlays

    private val readingPlanItem get() = workspace.readingPlanItem

    /**
     * The dashboard is dismissed first; the window is repositioned later inside a coroutine. The
     * stored native reference is converted for the window's module through the versification
     * coordinator. When there is no coordinator, or it returns null, the numbers are copied into a
     * plain BibleReference instead.
     */
    fun onNavigateToReadingPlaceAfterDashboard(
        windowId: String,
        reference: BibleReferenceNative,
    ) {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.Dashboard)
        store.profileScope.launch {
            // Wait briefly after dismissing the dashboard before repositioning the Bible window.
            delay(220)
            // The window and its module are read only after the delay, so they reflect any change
            // made while the dashboard was closing.
            val content = store.bibleWindowContent(windowId)
            val windowModule = content?.moduleAbbreviation.orEmpty()
            val converted =
                versificationCoordinator?.toCurrentForStoredNative(reference, windowModule)
                    ?: BibleReference(
                        bookNumber = reference.bookNumber,
                        chapterNumber = reference.chapterNumber,
                        verseNumber = reference.verseNumber,
                        moduleAbbreviation =
                            reference.moduleAbbreviation
                                ?: windowModule.takeIf { it.isNotEmpty() },
                        segmentNumber = reference.segmentNumber,
                    )
            // The module switch is requested only when the reference itself names a non-blank
            // module after trimming.
            val referenceModule = reference.moduleAbbreviation?.trim().orEmpty()
            if (referenceModule.isNotEmpty()) {
                onBibleModuleSelected(windowId, referenceModule)
            }
            // This runs right after onBibleModuleSelected has launched its alignment.
            // applyBibleWindowPlace bumps navigationRequestId again, so when the alignment
            // finishes its id check fails and this explicit position wins. The reading-plan item
            // is cleared because the navigation came from outside it.
            onBiblePositionSelected(windowId, converted, clearReadingPlanItem = true)
        }
    }

    /**
     * Listing runs on the IO dispatcher. sortedBy uses natural String order, which is
     * case-sensitive, so "KJV" sorts before "asv" because uppercase letters come first.
     */
    suspend fun loadInstalledModules(kind: ModuleKind): List<InstalledModule> =
        withContext(dispatcherProvider.io) {
            moduleCatalogRepository
                .listInstalledModules(kind)
                .sortedBy { it.abbreviation }
        }

    /**
     * Delegates straight to the repository without switching dispatchers and returns its answer,
     * null included, unchanged.
     */
    suspend fun bibleModuleContainsStrongNumbers(moduleAbbreviation: String): Boolean? =
        moduleCatalogRepository.bibleModuleContainsStrongNumbers(moduleAbbreviation)

    fun onOpenRandomVerseOptions(windowId: String) {
        // Opens the random-verse options overlay bound to this window's id.
        overlays.pushOverlay(WorkspaceOverlay.RandomVerse(windowId))
    }

    /**
     * The window content and profile preferences are captured synchronously before the coroutine
     * starts. The generator therefore uses the module and book shown at the moment of the tap. A
     * missing window or profile session ends the call silently.
     */
    fun onGoToRandomVerse(windowId: String) {
        val content = store.bibleWindowContent(windowId) ?: return
        val session = stateFlow.value.profileSession ?: return
        val options = session.profile.prefs.bible.randomVerse
        val customBookSets = session.profile.prefs.bookSets.customBookSets
        val currentBookNumber = content.currentBibleReference().bookNumber
        val moduleAbbreviation = content.moduleAbbreviation

        store.profileScope.launch {
            // Generation runs on the IO dispatcher. A null result ends the coroutine without
            // navigating.
            val randomReference =
                withContext(dispatcherProvider.io) {
                    generateRandomBiblePosition(
                        moduleAbbreviation,
                        currentBookNumber,
                        options,
                        customBookSets,
                    )
                } ?: return@launch
            // The reference is forced onto the captured window module, whatever module the
            // generator returned. The position is recorded in history by default.
            onBiblePositionSelected(
                windowId,
                randomReference
                    .withDefaultVerse()
                    .copy(moduleAbbreviation = moduleAbbreviation),
            )
            // onBiblePositionSelected has already scheduled an aligned follower sync. This call
            // additionally asks for an immediate synchronization of the windows.
            biblePositionSync.synchronizeBibleWindowsNow()
        }
    }

    fun onAddBibleWindow() {
        addBibleWindow()
    }

    fun onSwitchBibleWindowWithPrevious(windowId: String) {
        // A delta of -1 means the previous shown window, and +1 means the next.
        switchBibleWindowWithNeighbor(windowId, -1)
    }

    fun onSwitchBibleWindowWithNext(windowId: String) {
        switchBibleWindowWithNeighbor(windowId, 1)
    }

    /**
     * Swaps a window with its neighbour counted among shown windows only, so hidden windows in
     * between keep their places. For example, with [A shown, B hidden, C shown], switching C with
     * the previous window gives [C, B, A]. The layout is then rearranged and the workspace
     * persisted immediately.
     */
    private fun switchBibleWindowWithNeighbor(
        windowId: String,
        delta: Int,
    ) {
        val windows = stateFlow.value.windows
        val shownIds = windows.filter { it.shown }.map { it.id }
        val shownIndex = shownIds.indexOf(windowId)
        // A window that is not shown cannot be switched.
        if (shownIndex < 0) return
        val neighborShownIndex = shownIndex + delta
        // At either end of the shown list there is no neighbour, so the call is a no-op.
        if (neighborShownIndex !in shownIds.indices) return
        // The swap happens at positions in the full window list, which includes hidden windows,
        // not at positions in the shown list.
        val index = windows.indexOfFirst { it.id == windowId }
        val neighborIndex = windows.indexOfFirst { it.id == shownIds[neighborShownIndex] }
        if (index < 0 || neighborIndex < 0) return
        stateFlow.update { state ->
            val updated = state.windows.toMutableList()
            val current = updated[index]
            updated[index] = updated[neighborIndex]
            updated[neighborIndex] = current
            state.copy(windows = updated)
        }
        layout.arrangeWindows()
        persistence.persistWorkspaceNow()
    }

    /**
     * A previously closed Bible window is reshown in preference to creating a new one. Only when
     * none is available is a new window created, and only while the limit allows it.
     */
    internal fun addBibleWindow() {
        val state = stateFlow.value
        val closedWindow =
            WorkspaceWindowFactory.nextClosedWindow(state.windows) { it.content is WorkspaceWindowContent.Bible }
        if (closedWindow != null) {
            showHiddenBibleWindow(closedWindow.id)
            return
        }
        // The count includes hidden Bible windows. The limit can only be reached here when no
        // closed Bible window was found above.
        val bibleWindowCount = state.windows.count { it.content is WorkspaceWindowContent.Bible }
        // At most eight Bible windows.
        if (bibleWindowCount >= WorkspaceMaxBibleWindows) return
        createBibleWindow()
    }

    /**
     * The z index is bumped before the update, so the reshown window receives a value above every
     * window created or reshown earlier. The steps then run in order: fill in missing layout
     * settings, arrange, persist, re-apply synchronization, and refresh appearance styles.
     */
    internal fun showHiddenBibleWindow(windowId: String) {
        store.nextZIndex += 1f
        stateFlow.update { current ->
            current.copy(
                windows = WorkspaceWindowFactory.withClosedWindowShownAtEnd(current.windows, windowId, store.nextZIndex),
            )
        }
        // keepOwnSettings means the window's own stored scale and features survive. Only values it
        // lacks are copied from another window.
        seedBibleWindowLayoutSettings(windowId, sourceWindowId = null, keepOwnSettings = true)
        layout.arrangeWindows()
        persistence.persistWorkspaceNow()
        applySyncToShownAgainWindow(windowId)
        appearance.scheduleWindowAppearanceStylesRefresh()
    }

    /**
     * Builds a new shown Bible window that copies its module and position from a source window.
     * The source is the active window if it is a shown Bible window, otherwise the first shown
     * Bible window. Without any source, the module falls back to the profile's primary Bible
     * module (or an empty string) and the position falls back to a fixed default reference.
     */
    private fun createBibleWindow() {
        val state = stateFlow.value
        val session = state.profileSession
        val activeBibleSource =
            session?.profile?.workspace?.activeWindowId
                ?.let { activeId ->
                    state.windows.firstOrNull {
                        it.id == activeId && it.shown && it.content is WorkspaceWindowContent.Bible
                    }
                }
        val sourceWindow =
            activeBibleSource
                ?: state.windows.shownWindows().firstOrNull { it.content is WorkspaceWindowContent.Bible }
        val sourceContent = sourceWindow?.content as? WorkspaceWindowContent.Bible
        // nextZIndex is incremented before creation, so the new window stacks above the existing
        // ones.
        store.nextZIndex += 1f
        // The id is derived from the current windows by the factory, so it must be computed from
        // the same snapshot the window is added to.
        val windowId = WorkspaceWindowFactory.nextBibleWindowId(state.windows)
        val resolvedModuleAbbreviation =
            sourceContent?.moduleAbbreviation
                ?: session?.profile?.prefs?.workspace?.primaryBibleModuleAbbreviation
                ?: ""
        val sourceReference =
            sourceContent?.let { it.reportedCurrentReference ?: it.currentReference }
                ?: BibleReference(bookNumber = 10, chapterNumber = 1, verseNumber = 1)
        val newWindow =
            WorkspaceWindowFactory.createBibleWindow(
                id = windowId,
                moduleAbbreviation = resolvedModuleAbbreviation,
                currentReference = sourceReference,
                bounds = layout.addedWindowBounds(WorkspaceFlowTiling.Kind.BIBLE),
                zIndex = store.nextZIndex,
                reportedCurrentReference = sourceContent?.reportedCurrentReference ?: sourceReference,
                shown = true,
            )
        // The window is appended at the end of the list before layout runs, so arrangeWindows
        // already sees it.
        stateFlow.update { current ->
            current.copy(windows = current.windows + newWindow)
        }
        // The new window inherits scale and shown features from the source window rather than
        // keeping settings of its own.
        seedBibleWindowLayoutSettings(windowId, sourceWindowId = sourceWindow?.id)
        layout.arrangeWindows()
        persistence.persistWorkspaceNow()
        // The source window is offered as the preferred sync driver, so the new window follows the
        // window it was copied from.
        applySyncToAddedWindow(windowId, sourceWindow?.id)
        appearance.scheduleWindowAppearanceStylesRefresh()
    }

    /**
     * Writes a per-window content scale and shown-features set into the device workspace profile.
     * When keepOwnSettings is set and both values already exist, nothing is written. Otherwise
     * each missing value is copied from a fallback window, else a scale of 100 and the
     * profile-wide features are used. For example, a reshown window with its own scale of 120 but
     * no features keeps 120 and takes its features from the fallback window.
     */
    private fun seedBibleWindowLayoutSettings(
        windowId: String,
        sourceWindowId: String?,
        keepOwnSettings: Boolean = false,
    ) {
        val session = stateFlow.value.profileSession ?: return
        val settings = bibleWindowMenu.bibleWindowSettingsContext() ?: return
        // Without keepOwnSettings, existingLayout is null, so the window's own stored values are
        // ignored and overwritten.
        val existingLayout = settings.windowLayout(windowId).takeIf { keepOwnSettings }
        if (
            existingLayout?.contentScalePercentage != null &&
            existingLayout.bibleShownFeatures != null
        ) {
            return
        }
        // The fallback order is: the explicit source, then the active window, then the first other
        // Bible window. The active window id is taken as-is and is not checked to be a Bible
        // window.
        val fallbackSourceId =
            sourceWindowId
                ?: stateFlow.value.profileSession?.profile?.workspace?.activeWindowId
                ?: stateFlow.value.windows.firstOrNull { it.content is WorkspaceWindowContent.Bible && it.id != windowId }?.id
        val scale =
            existingLayout?.contentScalePercentage
                ?: fallbackSourceId?.let { settings.resolvedContentScalePercentage(it) }
                ?: 100
        val features =
            existingLayout?.bibleShownFeatures
                ?: fallbackSourceId?.let { settings.perWindowShownFeatures(it) }
                ?: session.profile.prefs.bible.interaction.bibleShownFeatures
        val nextLocalProfile =
            session.deviceWorkspace.withWindowBibleSettings(
                windowId = windowId,
                contentScalePercentage = scale,
                shownFeatures = features,
            )
        persistence.persistDeviceProfileState(nextLocalProfile)
    }

    /**
     * Chooses a driver window for a newly shown window and schedules the new window to align with
     * it. The driver is the preferred window if it is shown and different from the added one, else
     * the active window if it is a shown Bible window, else the first other shown Bible window. If
     * none of these exist, nothing happens.
     */
    private fun applySyncToAddedWindow(
        addedWindowId: String,
        preferredDriverWindowId: String?,
    ) {
        val state = stateFlow.value
        val session = state.profileSession ?: return
        val globalSyncEnabled = session.profile.workspace.synchronizeBibleWindows
        val driverWindowId =
            preferredDriverWindowId
                ?.takeIf { id ->
                    state.windows.any {
                        it.id ==
                            id &&
                            it.shown &&
                            it.id !=
                            addedWindowId
                    }
                }
                ?: session.profile.workspace.activeWindowId
                    .takeIf { id ->
                        state.windows.any {
                            it.id ==
                                id &&
                                it.shown &&
                                it.content is WorkspaceWindowContent.Bible &&
                                it.id !=
                                addedWindowId
                        }
                    }
                ?: state.windows.shownWindows()
                    .firstOrNull {
                        it.id != addedWindowId &&
                            it.content is WorkspaceWindowContent.Bible
                    }?.id
                ?: return
        val driverContent = store.bibleWindowContent(driverWindowId) ?: return
        // With global sync off, the added window must opt in individually. That happens only when
        // the driver itself has per-window sync enabled.
        val needsPerWindowOptIn = !globalSyncEnabled
        // Global sync off and a driver that has not opted in means the added window is left
        // unsynchronized.
        if (!globalSyncEnabled && !driverContent.synchronizeWindow) {
            return
        }
        if (needsPerWindowOptIn) {
            // Turns on synchronizeWindow for the added window only, and leaves it alone when it is
            // already on.
            stateFlow.update { current ->
                current.copy(
                    windows =
                        current.windows.map { window ->
                            if (window.id != addedWindowId) return@map window
                            val content = window.content as? WorkspaceWindowContent.Bible ?: return@map window
                            if (content.synchronizeWindow) return@map window
                            window.copy(
                                content = content.copy(synchronizeWindow = true),
                            )
                        },
                )
            }
        }
        // The driver's reported position is preferred over its latched currentReference.
        val driverReference =
            driverContent.reportedCurrentReference ?: driverContent.currentReference
        biblePositionSync.scheduleAlignedBibleWindowSyncFromDriver(driverWindowId, driverReference)
    }

    /**
     * With global sync on, a reshown window is handled exactly like an added one. With global sync
     * off, it is synchronized only if it had opted in itself. Its driver is then chosen among the
     * other shown opted-in windows, preferring the active window and otherwise taking the first.
     * No candidate means no sync.
     */
    private fun applySyncToShownAgainWindow(windowId: String) {
        val state = stateFlow.value
        val session = state.profileSession ?: return
        val ownContent = store.bibleWindowContent(windowId) ?: return
        val globalSyncEnabled = session.profile.workspace.synchronizeBibleWindows
        if (globalSyncEnabled) {
            applySyncToAddedWindow(windowId, preferredDriverWindowId = null)
            return
        }
        if (!ownContent.synchronizeWindow) return
        val driverWindowId =
            state.windows.shownWindows()
                .filter { window ->
                    window.id != windowId &&
                        (window.content as? WorkspaceWindowContent.Bible)?.synchronizeWindow == true
                }.map { it.id }
                .let { synchronizeCandidates ->
                    session.profile.workspace.activeWindowId
                        .takeIf { it in synchronizeCandidates }
                        ?: synchronizeCandidates.firstOrNull()
                } ?: return
        val driverContent = store.bibleWindowContent(driverWindowId) ?: return
        val driverReference = driverContent.reportedCurrentReference ?: driverContent.currentReference
        biblePositionSync.scheduleAlignedBibleWindowSyncFromDriver(driverWindowId, driverReference)
    }

    /**
     * Marks a window as active in the in-memory profile only; no persistence is requested here. An
     * already active id returns early, before any menus are dismissed.
     */
    fun activateBibleWindow(id: String) {
        val session = stateFlow.value.profileSession ?: return
        if (session.profile.workspace.activeWindowId == id) return
        stateFlow.update { state ->
            val session = state.profileSession ?: return@update state
            state.copy(
                profileSession = session.copy(
                    profile =
                        session.profile.copy(
                            workspace = session.profile.workspace.copy(activeWindowId = id),
                        ),
                ),
            )
        }
        // Menus of other windows are dismissed, and the Bible session is notified only when the
        // window holds Bible content.
        bibleWindowMenu.dismissBibleWindowMenusExcept(id)
        notifyCurrentBibleWindowIfBible(id)
    }

    /**
     * Toggles a window between its favorite module and the module it showed before. For example, a
     * window on A with favorite F stores A and switches to F. The next toggle switches back to A,
     * and a third toggle stores A again and returns to F. With no favorite, only the assign hint
     * is posted.
     */
    fun onFavoriteBibleModuleToggled(id: String) {
        val content = store.bibleWindowContent(id) ?: return
        val favorite = content.favoriteModuleAbbreviation
        if (favorite.isBlank()) {
            stateFlow.update { it.copy(favoriteBibleModuleNotice = FavoriteBibleModuleNotice.AssignHint) }
            return
        }
        // The current module is remembered before switching, so the toggle back has a target.
        if (content.moduleAbbreviation != favorite) {
            store.updateWindow(id) { window ->
                val bible = window.content as? WorkspaceWindowContent.Bible ?: return@updateWindow window
                window.copy(
                    content = bible.copy(
                        preFavoriteModuleAbbreviation = bible.moduleAbbreviation,
                    ),
                )
            }
            onBibleModuleSelected(id, favorite)
        } else if (content.preFavoriteModuleAbbreviation.isNotBlank()) {
            onBibleModuleSelected(id, content.preFavoriteModuleAbbreviation)
        }
    }

    /**
     * Pins or unpins the window's current module as its favorite. Pinning a different module
     * replaces the old favorite. A blank current module does nothing. The matching notice is
     * posted and the workspace persisted immediately.
     */
    fun onFavoriteBibleModuleAssignmentToggled(id: String) {
        val content = store.bibleWindowContent(id) ?: return
        val current = content.moduleAbbreviation
        if (current.isBlank()) {
            return
        }
        // isPinned is computed once before the update, so the stored value and the notice agree.
        // Unpinning stores an empty string.
        val isPinned = current == content.favoriteModuleAbbreviation
        store.updateWindow(id) { window ->
            val bible = window.content as? WorkspaceWindowContent.Bible ?: return@updateWindow window
            window.copy(
                content =
                    bible.copy(
                        favoriteModuleAbbreviation = if (isPinned) "" else current,
                    ),
            )
        }
        stateFlow.update {
            it.copy(
                favoriteBibleModuleNotice =
                    if (isPinned) {
                        FavoriteBibleModuleNotice.Cleared
                    } else {
                        FavoriteBibleModuleNotice.Assigned(current)
                    },
            )
        }
        persistence.persistWorkspaceNow()
    }

    fun clearFavoriteBibleModuleNotice() {
        // Setting the notice to null removes any pending favorite notice from the UI state.
        stateFlow.update { it.copy(favoriteBibleModuleNotice = null) }
    }

    /**
     * Switching happens in two phases. First the module is set synchronously with
     * navigationRequestId bumped, and the workspace is persisted. Then a coroutine aligns the
     * previous position to the new module and applies it. The aligned position is applied only if
     * the window still shows that module and its request id is unchanged. Blank, unchanged or
     * non-Bible input is ignored.
     */
    fun onBibleModuleSelected(
        id: String,
        moduleAbbreviation: String,
    ) {
        val moduleAbbreviation = moduleAbbreviation.trim()
        if (moduleAbbreviation.isBlank()) return
        val content = store.bibleWindowContent(id) ?: return
        if (content.moduleAbbreviation == moduleAbbreviation) return

        // Dictionary balloons are closed before the switch, because they belong to the text being
        // replaced.
        dictionaryBalloon.closeAllBalloons()

        // Capture state before the coroutine starts
        val sourceModuleAbbreviation = content.moduleAbbreviation
        val currentReference = content.reportedCurrentReference ?: content.currentReference
        val sourceReference = currentReference.withDefaultVerse()
        // The history preference is read now, so a change made during alignment does not affect
        // this switch.
        val recordInHistory = bibleNavigationHistory.takingIntoAccountModuleInNavigationHistory()

        // Switch the module immediately; the position follows once aligned
        store.updateWindow(id) { window ->
            val content = (window.content as? WorkspaceWindowContent.Bible)
                ?: return@updateWindow window
            // This guards against the module having been changed between the check above and this
            // update.
            if (content.moduleAbbreviation == moduleAbbreviation) return@updateWindow window
            window.copy(
                content = content.copy(
                    moduleAbbreviation = moduleAbbreviation,
                    navigationRequestId = content.navigationRequestId + 1,
                ),
            )
        }
        persistence.persistWorkspaceNow()
        // This is the request id right after the switch. Any later navigation bumps it and makes
        // the alignment result stale.
        val switchedNavigationRequestId = store.bibleWindowContent(id)?.navigationRequestId

        store.profileScope.launch {
            val targetReference = biblePositionSync.alignBibleReferenceAcrossModules(
                sourceModuleAbbreviation = sourceModuleAbbreviation,
                targetModuleAbbreviation = moduleAbbreviation,
                reference = sourceReference,
            )

            store.updateWindow(id) { window ->
                val content = (window.content as? WorkspaceWindowContent.Bible)
                    ?: return@updateWindow window
                // The user picked yet another module while alignment was running, so this result
                // is dropped.
                if (content.moduleAbbreviation != moduleAbbreviation) return@updateWindow window
                // A navigation applied to the window while alignment ran takes precedence.
                if (content.navigationRequestId != switchedNavigationRequestId) return@updateWindow window
                // The history step goes from the old module's position to the aligned position in
                // the new module, so going back restores both the module and the place.
                var nextNavigationHistory = content.navigationHistory
                if (recordInHistory) {
                    val history = bibleNavigationHistory.bibleNavigationHistory(content.navigationHistory)
                    history.navigateFurther(
                        lastPosition = bibleNavigationHistory.toSavedBiblePosition(sourceReference, sourceModuleAbbreviation),
                        nextPosition = bibleNavigationHistory.toSavedBiblePosition(targetReference, moduleAbbreviation),
                    )
                    nextNavigationHistory = history.snapshot()
                }
                // Bump navigationRequestId only when the book or chapter changes.
                val targetChanged = content.currentReference.bookNumber != targetReference.bookNumber ||
                    content.currentReference.chapterNumber != targetReference.chapterNumber
                // content.currentReference still holds the position from before the switch. For
                // example, book 43 chapter 3 verse 16 aligned to 43:3:17 keeps the id, while
                // aligned to 43:4:1 bumps it.
                val newNavReq = if (targetChanged) content.navigationRequestId + 1 else content.navigationRequestId
                window.copy(
                    content = content.copy(
                        currentReference = targetReference,
                        reportedCurrentReference = targetReference,
                        navigationHistory = nextNavigationHistory,
                        navigationRequestId = newNavReq,
                        navigationSmoothScroll = false,
                    ),
                )
            }
            // These follow-up calls run even when the update above left the window unchanged.
            persistence.persistWorkspaceNow()
            appearance.scheduleWindowAppearanceStylesRefresh()
            biblePositionSync.scheduleEnsureVersificationPreparedForOpenBibleWindows(stateFlow.value.windows)
            biblePositionSync.synchronizeBibleWindowsNow()
            appearance.maybeEnableAppearanceStyleAutoSelection(id, moduleAbbreviation)
        }
    }

    /**
     * Moves a window to a reference and optionally records the move in its history, synchronizes
     * followers and clears the reading-plan item. Both history entries use the window's current
     * module. If the window is missing, the history starts empty and no window changes, but
     * follower sync and persistence still run.
     */
    fun onBiblePositionSelected(
        id: String,
        reference: BibleReference,
        recordInHistory: Boolean = true,
        synchronizeFollowers: Boolean = true,
        clearReadingPlanItem: Boolean = false,
        smoothScroll: Boolean = false,
        closeAllBalloons: Boolean = true,
    ) {
        val content = store.bibleWindowContent(id)
        // closeAllBalloons=false limits closing to balloons inside this window.
        if (closeAllBalloons) {
            dictionaryBalloon.closeAllBalloons()
        } else {
            dictionaryBalloon.closeBalloonsInBibleWindow(id)
        }
        if (clearReadingPlanItem) {
            readingPlanItem.clearCurrentReadingPlanItem()
        }
        var nextNavigationHistory = content?.navigationHistory ?: SavedBibleNavigationHistory.EMPTY
        if (recordInHistory && content != null) {
            val history =
                bibleNavigationHistory.bibleNavigationHistory(content.navigationHistory)
            // The history step starts from the reported position when there is one, so it records
            // where the user actually was.
            val fromReference = content.reportedCurrentReference ?: content.currentReference
            history.navigateFurther(
                lastPosition = bibleNavigationHistory.toSavedBiblePosition(fromReference, content.moduleAbbreviation),
                nextPosition = bibleNavigationHistory.toSavedBiblePosition(reference, content.moduleAbbreviation),
            )
            nextNavigationHistory = history.snapshot()
        }
        applyBibleWindowPlace(
            windowId = id,
            reference = reference,
            moduleAbbreviation = content?.moduleAbbreviation,
            navigationHistory = nextNavigationHistory,
            smoothScroll = smoothScroll,
        )
        if (synchronizeFollowers) {
            biblePositionSync.scheduleAlignedBibleWindowSyncFromDriver(id, reference, recordInHistory = recordInHistory)
        }
        // Commentary sync uses the position read back from the window after applying. It falls
        // back to the given reference when the window cannot be read.
        if (commentaryWindows.isCommentarySyncDriverWindow(id)) {
            val sessionReference = store.bibleWindowContent(id)
                ?.currentBibleReference()
                ?: reference
            commentaryWindows.scheduleDebouncedCommentarySync(sessionReference)
        }
        // Persists immediately and passes the reference as the visited place.
        persistence.persistWorkspaceNow(visitedReference = reference)
    }

    /**
     * Writes a new position into one Bible window. It always bumps navigationRequestId, which
     * pending module alignments compare against. A null or blank module keeps the window's current
     * module. Both currentReference and reportedCurrentReference are set, so the window counts as
     * already at the target.
     */
    internal fun applyBibleWindowPlace(
        windowId: String,
        reference: BibleReference,
        moduleAbbreviation: String?,
        navigationHistory: SavedBibleNavigationHistory,
        smoothScroll: Boolean = false,
    ) {
        val resolvedModule = moduleAbbreviation?.takeIf { it.isNotBlank() }
        // The snapshot is taken before the update so appearance can compare the old places with
        // the new ones.
        val previousWindows = stateFlow.value.windows
        stateFlow.update { state ->
            state.copy(
                windows =
                    state.windows.map { window ->
                        if (window.id != windowId) return@map window
                        val content = window.content as? WorkspaceWindowContent.Bible ?: return@map window
                        window.copy(
                            content =
                                content.copy(
                                    moduleAbbreviation = resolvedModule ?: content.moduleAbbreviation,
                                    currentReference = reference,
                                    reportedCurrentReference = reference,
                                    navigationRequestId = content.navigationRequestId + 1,
                                    navigationSmoothScroll = smoothScroll,
                                    navigationHistory = navigationHistory,
                                ),
                        )
                    },
            )
        }
        appearance.onBibleWindowPlacesApplied(previousWindows)
        // The window and reference are registered with biblePositionSync.
        // updateBibleWindowReference later asks the same object whether a reported reference is a
        // held navigation echo, and if so skips propagating it to followers.
        biblePositionSync.holdSyncUntilWindowMoves(windowId, reference)
    }

    /**
     * Public entry point. It leaves live commentary sync enabled, unlike onBibleScrollCommitted.
     */
    fun onBibleCurrentReferenceChanged(
        id: String,
        currentReference: BibleReference?,
        persistToProfile: Boolean = true,
        propagateSyncToFollowers: Boolean = true,
    ) {
        updateBibleWindowReference(
            id = id,
            currentReference = currentReference,
            persistToProfile = persistToProfile,
            propagateSyncToFollowers = propagateSyncToFollowers,
        )
    }

    /**
     * The panel fraction is stored first, then the reference is saved without propagating to
     * followers or scheduling live commentary sync. Finally the fraction itself is pushed to the
     * followers.
     */
    fun onBibleScrollCommitted(
        id: String,
        currentReference: BibleReference?,
        controlPanelHiddenFraction: Float,
    ) {
        updateDriverControlPanelHiddenFraction(id, controlPanelHiddenFraction)
        updateBibleWindowReference(
            id = id,
            currentReference = currentReference,
            persistToProfile = true,
            propagateSyncToFollowers = false,
            scheduleLiveCommentarySync = false,
        )
        biblePositionSync.syncControlPanelToFollowers(id, controlPanelHiddenFraction)
    }

    /**
     * Clamps to 0..1 and skips the update when the change is smaller than 0.001. For example, a
     * stored 0.5 ignores 0.5004, and an input of 1.7 is stored as 1.0.
     */
    private fun updateDriverControlPanelHiddenFraction(
        id: String,
        hiddenFraction: Float,
    ) {
        val clampedFraction = hiddenFraction.coerceIn(0f, 1f)
        stateFlow.update { state ->
            state.copy(
                windows =
                    state.windows.map { window ->
                        val bible = window.content as? WorkspaceWindowContent.Bible ?: return@map window
                        if (window.id != id) return@map window
                        if (abs(bible.controlPanelHiddenFraction - clampedFraction) < 0.001f) {
                            return@map window
                        }
                        window.copy(
                            content =
                                bible.copy(
                                    controlPanelHiddenFraction = clampedFraction,
                                ),
                        )
                    },
            )
        }
    }

    /**
     * Records the position a window reports, for example after scrolling. Reports are ignored
     * until a profile session exists and the startup load is resolved. A null report only clears
     * reportedCurrentReference. Follower sync is propagated only from the active window, only for
     * non-null references that are not navigation echoes, and only when the window set needs
     * synchronization.
     */
    private fun updateBibleWindowReference(
        id: String,
        currentReference: BibleReference?,
        persistToProfile: Boolean,
        propagateSyncToFollowers: Boolean,
        scheduleLiveCommentarySync: Boolean = true,
    ) {
        val session = stateFlow.value.profileSession ?: return
        if (!stateFlow.value.startupBibleWindowInitialLoadResolved) {
            return
        }
        val activeWindowId = session.profile.workspace.activeWindowId
        val synchronizeBibleWindows = session.profile.workspace.synchronizeBibleWindows
        val ignoredAsNavigationEcho =
            currentReference != null &&
                biblePositionSync.isHeldNavigationEcho(id, currentReference)
        val shouldPropagateToFollowers =
            propagateSyncToFollowers &&
                currentReference != null &&
                !ignoredAsNavigationEcho &&
                id == activeWindowId &&
                stateFlow.value.windows.bibleWindowSynchronizationNeeded(synchronizeBibleWindows)
        val existingContent = (stateFlow.value.windows.firstOrNull { it.id == id })?.content as? WorkspaceWindowContent.Bible
        // A null report for a window that has no reported position changes nothing.
        if (existingContent != null && currentReference == null && existingContent.reportedCurrentReference == null) return
        if (currentReference != null && existingContent != null) {
            val alreadyReported = existingContent.reportedCurrentReference == currentReference
            val alreadyLatched = existingContent.currentReference == currentReference
            // This handles a duplicate report: there is nothing to store, but follower sync is
            // rescheduled if propagation is due.
            if (alreadyReported && alreadyLatched) {
                if (!shouldPropagateToFollowers) {
                    return
                }
                biblePositionSync.scheduleAlignedBibleWindowSyncFromDriver(id, currentReference)
                return
            }
        }
        val previousBookNumber = existingContent?.currentBibleReference()?.bookNumber
        // History is updated only when the position actually moved. For example, a reported
        // position of null with currentReference already equal to the report yields false, so only
        // the reported field is filled in.
        val referenceChanged =
            existingContent != null &&
                currentReference != null &&
                (
                    (existingContent.reportedCurrentReference ?: existingContent.currentReference) != currentReference ||
                        existingContent.currentReference != currentReference
                )
        // The book change is compared against the window's previous resolved position, and feeds
        // the appearance call below.
        val bookNumberChanged =
            currentReference != null &&
                previousBookNumber != null &&
                currentReference.bookNumber != previousBookNumber
        stateFlow.update { state ->
            val windows =
                state.windows.map { window ->
                    if (window.id != id) return@map window
                    // Both fields are set together, so the window's latched position and its
                    // reported position match again.
                    val content = window.content as? WorkspaceWindowContent.Bible ?: return@map window
                    if (currentReference == null) {
                        window.copy(
                            content =
                                content.copy(
                                    reportedCurrentReference = null,
                                ),
                        )
                    } else {
                        val nextNavigationHistory =
                            if (referenceChanged) {
                                bibleNavigationHistory
                                    .bibleNavigationHistory(content.navigationHistory)
                                    .apply {
                                        updateCurrentPosition(
                                            bibleNavigationHistory.toSavedBiblePosition(currentReference, content.moduleAbbreviation),
                                        )
                                    }.snapshot()
                            } else {
                                content.navigationHistory
                            }
                        window.copy(
                            content =
                                content.copy(
                                    reportedCurrentReference = currentReference,
                                    currentReference = currentReference,
                                    navigationHistory = nextNavigationHistory,
                                ),
                        )
                    }
                }
            // Follower sync is scheduled with the new reference from inside the state update.
            if (shouldPropagateToFollowers) {
                biblePositionSync.scheduleAlignedBibleWindowSyncFromDriver(
                    id,
                    currentReference,
                )
            }
            state.copy(windows = windows)
        }
        // The session reference is the reported position tagged with the window's module, read
        // after the update. It is null when the report is null or the window is gone.
        val sessionReference =
            currentReference?.let { position ->
                store
                    .bibleWindowContent(id)
                    ?.let { content -> position.withModule(content.moduleAbbreviation) }
            }
        if (scheduleLiveCommentarySync) {
            if (currentReference != null && commentaryWindows.isCommentarySyncDriverWindow(id)) {
                commentaryWindows.scheduleDebouncedCommentarySync(sessionReference ?: currentReference)
            }
        }
        // The Bible session is notified even when sessionReference is null.
        bibleSession.onCurrentBiblePositionChanged(id, sessionReference)
        if (bookNumberChanged) {
            val moduleAbbreviation = store.bibleWindowContent(id)?.moduleAbbreviation
            // The else branch covers a window whose module can no longer be read. In that case
            // only a general appearance refresh is scheduled.
            if (moduleAbbreviation != null && previousBookNumber != null) {
                appearance.onBibleWindowBookChanged(id, moduleAbbreviation, previousBookNumber)
            } else {
                appearance.scheduleWindowAppearanceStylesRefresh()
            }
        }
        // The startup flag is checked again before persisting.
        if (!persistToProfile || !stateFlow.value.startupBibleWindowInitialLoadResolved) return
        // The visited reference is persisted only for the window the Bible session treats as
        // current. Other windows schedule persistence without one.
        val persistReference =
            if (sessionReference != null && id == bibleSession.state.value.currentBibleWindowId) {
                sessionReference
            } else {
                null
            }
        persistence.scheduleWorkspacePersistence(visitedReference = persistReference)
    }

    /**
     * Does nothing for missing or non-Bible windows. Otherwise the session is told the current
     * window first and then its position.
     */
    internal fun notifyCurrentBibleWindowIfBible(windowId: String) {
        val content = store.bibleWindowContent(windowId) ?: return
        bibleSession.onCurrentBibleWindowChanged(windowId)
        bibleSession.onCurrentBiblePositionChanged(windowId, content.currentBibleReference())
    }

    internal fun restoreBibleSessionFromWorkspace(activeWindowId: String) {
        val state = stateFlow.value
        // The reference-target window comes from profile preferences, else the session keeps its
        // own value. The session state is then rebuilt from the workspace windows.
        val referenceTarget =
            state.profileSession?.profile?.prefs?.bible?.interaction?.referenceTargetBibleWindowId
                ?: bibleSession.state.value.referenceTargetBibleWindowId
        bibleSession.restore(
            WorkspaceMappers.BibleSession.sessionStateFromWorkspace(
                state.windows,
                activeWindowId,
                referenceTarget,
            ),
        )
    }

}
