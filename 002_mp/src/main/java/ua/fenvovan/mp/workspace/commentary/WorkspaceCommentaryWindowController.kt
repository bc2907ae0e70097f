/*
 * Manages the commentary windows of a workspace: it reveals a closed commentary window or creates
 * a new one up to WorkspaceMaxCommentaryWindows, points windows at articles, and keeps shown
 * commentary windows following a driving Bible window. Every change goes through the store's state
 * flow, usually followed by layout.arrangeWindows and persistWorkspaceNow. The driver is the
 * active shown Bible window, or else the first shown Bible window. Scroll activity from the driver
 * is debounced through the single commentarySyncJob on the profile scope, while direct syncs
 * cancel that job. Windows that stopped following regain synchronization when their verse matches
 * the driver's again.
 */
package ua.fenvovan.mp.workspace.commentary

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryArticleApplicabilityRange
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.layout.WorkspaceLayoutController
import ua.fenvovan.mp.workspace.model.WorkspaceFlowTiling
import ua.fenvovan.mp.workspace.model.WorkspaceMaxCommentaryWindows
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.shownWindows
import ua.fenvovan.mp.workspace.ui.WorkspaceWindowFactory

/**
 * When commentaryRepository is null, the footnotes filter in fillCommentaryModuleWhenMissing lets
 * every listed module through, so the first installed commentary module is taken.
 */
class WorkspaceCommentaryWindowController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val logger: Logger,
    private val dispatcherProvider: DispatcherProvider,
    private val commentaryRepository: CommentaryRepository? = null,
) {
    /**
     * A getter, so workspace.layout is read on every access instead of being captured once at
     * construction.
     */
    private val layout: WorkspaceLayoutController get() = workspace.layout
    private val state = store.stateFlow
    /**
     * Keyed by window id; registering again for the same id replaces the earlier query.
     */
    private val shownFragmentRangeQueries = mutableMapOf<String, () -> CommentaryArticleApplicabilityRange>()
    /**
     * Shared by the debounced and the immediate sync paths; each path cancels it so a stale
     * pending sync cannot run after a newer one.
     */
    private var commentarySyncJob: Job? = null

    /**
     * Stores the query and returns an unregister callback for the caller to keep.
     */
    fun registerShownFragmentRangeQuery(windowId: String, query: () -> CommentaryArticleApplicabilityRange): () -> Unit {
        shownFragmentRangeQueries[windowId] = query
        return {
            // Only unregister if the query has not been replaced in the meantime
            if (shownFragmentRangeQueries[windowId] === query) {
                shownFragmentRangeQueries.remove(windowId)
            }
        }
    }

    /**
     * Null when no Bible window is shown or the driver window never registered a query; the query
     * itself runs on every call.
     */
    fun currentShownFragmentRange(): CommentaryArticleApplicabilityRange? {
        val driverWindowId = commentarySyncDriverWindowId() ?: return null
        return shownFragmentRangeQueries[driverWindowId]?.invoke()
    }

    fun onAddCommentaryWindow() {
        // Restores the layout first, so the reveal or split below works on the normal layout.
        layout.restoreIfBibleMaximized()
        // A closed commentary window is reused before any new window is made.
        val closedWindow = nextClosedCommentaryWindow(state.value.windows)
        if (closedWindow != null) {
            showHiddenCommentaryWindow(closedWindow.id)
            return
        }
        // The count includes hidden commentary windows; at the cap the request is dropped
        // silently.
        val commentaryCount = state.value.windows.count { it.content is WorkspaceWindowContent.Commentary }
        if (commentaryCount >= WorkspaceMaxCommentaryWindows) {
            return
        }
        // The new window starts at the driver's current place, or at a fixed fallback reference
        // when no Bible window is shown.
        val syncContent = commentarySyncDriverContent()
        // May be empty when no commentary window has a module yet; fillCommentaryModuleWhenMissing
        // then chooses one after creation.
        val moduleAbbreviation = lastKnownCommentaryModuleAbbreviation()
        val reference = syncContent?.currentBibleReference() ?: BibleReference(10, 1, 1)
        createCommentaryWindow(
            moduleAbbreviation = moduleAbbreviation,
            reference = reference,
            synchronizeWindow = true,
        )
    }

    private fun nextClosedCommentaryWindow(windows: List<WorkspaceWindow>): WorkspaceWindow? {
        return WorkspaceWindowFactory.nextClosedWindow(windows) { it.content is WorkspaceWindowContent.Commentary }
    }

    /**
     * Builds, places, stores and persists a new shown commentary window, then optionally syncs it
     * and fills a blank module; returns the new window id.
     */
    private fun createCommentaryWindow(
        moduleAbbreviation: String,
        reference: BibleReference,
        synchronizeWindow: Boolean,
        showMode: CommentaryShowMode = CommentaryShowMode.CURRENT_VERSE,
        hyperlink: CommentaryHyperlinkData? = null,
        tappedFootnoteMarker: String? = null,
    ): String {
        layout.restoreIfBibleMaximized()
        val currentState = state.value
        val profileSession = currentState.profileSession
        // The source window is the active window only if it is shown, whatever its content kind.
        val activeWindowId = profileSession?.profile?.workspace?.activeWindowId
        val sourceWindow = activeWindowId?.let { id ->
            currentState.windows.firstOrNull { it.id == id && it.shown }
        }
        // Raised before the window is built, so the new window gets the highest z-index and sits
        // on top.
        store.nextZIndex += 1f
        val windowId = WorkspaceWindowFactory.nextCommentaryWindowId(currentState.windows)
        // Split the active window when possible, otherwise place the new window by the flow tiling
        val splitBounds = layout.freeSplitBounds(sourceWindow)
        // The second part of the split result becomes the new window's bounds; the first part, if
        // any, is applied to the source window below.
        val newWindowBounds = splitBounds?.second
            ?: layout.addedWindowBounds(WorkspaceFlowTiling.Kind.COMMENTARY)
        val newWindow = WorkspaceWindowFactory.createCommentaryWindow(
            id = windowId,
            moduleAbbreviation = moduleAbbreviation,
            currentReference = reference,
            bounds = newWindowBounds,
            zIndex = store.nextZIndex,
            showMode = showMode,
            synchronizeWindow = synchronizeWindow,
            shown = true,
            hyperlink = hyperlink,
            tappedFootnoteMarker = tappedFootnoteMarker,
        )
        // The source window is looked up again by id inside the update, so it is only resized if
        // it still exists in the current list.
        state.update { current ->
            val windows = current.windows.toMutableList()
            if (splitBounds != null) {
                val sourceBounds = splitBounds.first
                if (sourceBounds != null) {
                    val sourceIndex = windows.indexOfFirst { it.id == sourceWindow?.id }
                    if (sourceIndex >= 0) {
                        windows[sourceIndex] = windows[sourceIndex].copy(bounds = sourceBounds)
                    }
                }
            }
            windows += newWindow
            current.copy(windows = windows)
        }
        // Sync and module filling read and update the window by id, so they run only after it has
        // been added to state.
        layout.arrangeWindows()
        persistence.persistWorkspaceNow()
        if (synchronizeWindow) {
            syncCommentaryWindowFromBible(windowId)
        }
        fillCommentaryModuleWhenMissing(windowId)
        return windowId
    }

    /**
     * Reveals a closed window with a fresh top z-index, re-arranges and persists, then resyncs it
     * if it was following the Bible.
     */
    private fun showHiddenCommentaryWindow(windowId: String) {
        store.nextZIndex += 1f
        state.update { current ->
            current.copy(
                windows = WorkspaceWindowFactory.withClosedWindowShownAtEnd(
                    current.windows,
                    windowId,
                    store.nextZIndex,
                ),
            )
        }
        layout.arrangeWindows()
        persistence.persistWorkspaceNow()
        val commentary = commentaryWindowContent(windowId)
        // A window that was not following keeps the reference it had when closed.
        if (commentary?.synchronizeWindow == true) {
            syncCommentaryWindowFromBible(windowId)
        }
        fillCommentaryModuleWhenMissing(windowId)
    }

    fun onCommentaryModuleSelected(windowId: String, moduleAbbreviation: String) {
        // Blank names are ignored, and a name equal to the current one after trimming changes
        // nothing.
        val trimmedAbbreviation = moduleAbbreviation.trim()
        if (trimmedAbbreviation.isBlank()) return
        val current = commentaryWindowContent(windowId) ?: return
        if (current.moduleAbbreviation == trimmedAbbreviation) return
        // navigationRequestId is incremented, so each module switch counts as a distinct
        // navigation request.
        updateCommentaryWindow(windowId) { commentary ->
            commentary.copy(
                moduleAbbreviation = trimmedAbbreviation,
                navigationRequestId = commentary.navigationRequestId + 1L,
            )
        }
        persistence.persistWorkspaceNow()
    }

    /**
     * Unknown windows and an unchanged mode are ignored; otherwise the new mode is stored and
     * persisted.
     */
    fun onCommentaryShowModeSelected(windowId: String, mode: CommentaryShowMode) {
        val current = commentaryWindowContent(windowId) ?: return
        if (current.showMode == mode) return
        updateCommentaryWindow(windowId) { commentary ->
            commentary.copy(showMode = mode)
        }
        persistence.persistWorkspaceNow()
    }

    /**
     * Turning synchronization on pulls the driver's reference at once; turning it off leaves the
     * shown reference where it is.
     */
    fun onCommentaryWindowSynchronizationChanged(windowId: String, synchronize: Boolean) {
        val current = commentaryWindowContent(windowId) ?: return
        if (current.synchronizeWindow == synchronize) return
        updateCommentaryWindow(windowId) { commentary ->
            commentary.copy(synchronizeWindow = synchronize)
        }
        if (synchronize) {
            syncCommentaryWindowFromBible(windowId)
        }
    }

    /**
     * Returns false when no commentary window is shown, and never opens one; otherwise the first
     * shown commentary window is pointed at the article.
     */
    fun onCommentaryForVerseGo(moduleAbbreviation: String, reference: BibleReference): Boolean {
        val shownWindowId = state.value.windows
            .firstOrNull { it.shown && it.content is WorkspaceWindowContent.Commentary }
            ?.id
            ?: return false
        applyCommentaryArticleTarget(
            windowId = shownWindowId,
            moduleAbbreviation = moduleAbbreviation.trim(),
            reference = reference,
        )
        return true
    }

    /**
     * Target order: the given window if it is a shown commentary window, then the first shown
     * commentary window, then a reused closed one, then a new unsynchronized window if under the
     * cap; at the cap nothing happens.
     */
    fun onCommentaryOpenArticle(
        moduleAbbreviation: String,
        reference: BibleReference,
        windowId: String? = null,
        hyperlink: CommentaryHyperlinkData? = null,
        tappedFootnoteMarker: String? = null,
    ) {
        layout.restoreIfBibleMaximized()
        val trimmedAbbreviation = moduleAbbreviation.trim()
        val currentState = state.value
        // An id naming a hidden or non-commentary window is ignored rather than revealed.
        val explicitShownSlot = windowId
            ?.takeIf { id -> currentState.windows.any { it.id == id && it.shown && it.content is WorkspaceWindowContent.Commentary } }
        if (explicitShownSlot != null) {
            applyCommentaryArticleTarget(explicitShownSlot, trimmedAbbreviation, reference, hyperlink, tappedFootnoteMarker)
            return
        }
        val shownCommentary = currentState.windows
            .firstOrNull { it.shown && it.content is WorkspaceWindowContent.Commentary }
        if (shownCommentary != null) {
            applyCommentaryArticleTarget(shownCommentary.id, trimmedAbbreviation, reference, hyperlink, tappedFootnoteMarker)
            return
        }
        val closedWindow = nextClosedCommentaryWindow(currentState.windows)
        if (closedWindow != null) {
            // Revealing may sync the window from the Bible, but the article target applied next
            // overrides that and switches following off.
            showHiddenCommentaryWindow(closedWindow.id)
            applyCommentaryArticleTarget(closedWindow.id, trimmedAbbreviation, reference, hyperlink, tappedFootnoteMarker)
            return
        }
        val commentaryCount = currentState.windows.count { it.content is WorkspaceWindowContent.Commentary }
        if (commentaryCount >= WorkspaceMaxCommentaryWindows) {
            return
        }
        // A blank module falls back to the most recently known commentary module, which may itself
        // be empty.
        val abbreviation = trimmedAbbreviation.ifBlank { lastKnownCommentaryModuleAbbreviation() }
        createCommentaryWindow(
            moduleAbbreviation = abbreviation,
            reference = reference,
            synchronizeWindow = false,
            hyperlink = hyperlink,
            tappedFootnoteMarker = tappedFootnoteMarker,
        )
    }

    /**
     * Points a window at an article: it stops following the Bible, both references are set to the
     * target, and a blank module keeps the window's current one.
     */
    private fun applyCommentaryArticleTarget(
        windowId: String,
        moduleAbbreviation: String,
        reference: BibleReference,
        hyperlink: CommentaryHyperlinkData? = null,
        tappedFootnoteMarker: String? = null,
    ) {
        updateCommentaryWindow(windowId) { commentary ->
            commentary.copy(
                moduleAbbreviation = moduleAbbreviation.ifBlank { commentary.moduleAbbreviation },
                currentReference = reference,
                syncFollowReference = reference,
                synchronizeWindow = false,
                navigationRequestId = commentary.navigationRequestId + 1L,
                hyperlink = hyperlink,
                tappedFootnoteMarker = tappedFootnoteMarker,
            )
        }
        persistence.persistWorkspaceNow()
        // A plain verse article may already match the driving Bible place
        if (hyperlink == null && tappedFootnoteMarker == null) {
            // If the driver is at the same verse, the window is switched back to following
            // immediately.
            commentarySyncDriverContent()?.currentBibleReference()?.let { restoreCommentarySyncIfMatching(it) }
        }
    }

    /**
     * Events from any window but the driver are ignored; a Bible driver's module abbreviation is
     * attached to the reported reference.
     */
    fun onBibleCommentaryScrollActivity(windowId: String, reference: BibleReference) {
        if (!isCommentarySyncDriverWindow(windowId)) return
        val driverReference = store.bibleWindowContent(windowId)
            ?.let { content -> reference.withModule(content.moduleAbbreviation) }
            ?: reference
        scheduleDebouncedCommentarySync(driverReference)
    }

    internal fun scheduleDebouncedCommentarySync(driverReference: BibleReference, force: Boolean = false) {
        // The forced path drops any pending debounced sync and applies the reference
        // synchronously.
        if (force) {
            commentarySyncJob?.cancel()
            commentarySyncJob = null
            syncCommentaryWindowsFromBible(driverReference)
            return
        }
        commentarySyncJob?.cancel()
        // Debounce example: scroll events at 0, 100 and 150 ms each cancel the previous job, so
        // only the last runs, near 350 ms.
        commentarySyncJob = store.profileScope.launch {
            delay(200L)
            syncCommentaryWindowsFromBible(driverReference)
        }
    }

    /**
     * Restoring first lets windows that just regained following take part in the same pass below.
     */
    private fun syncCommentaryWindowsFromBible(driverReference: BibleReference) {
        restoreCommentarySyncIfMatching(driverReference)
        state.update { current ->
            current.copy(
                windows = current.windows.map { window ->
                    val commentary = window.content as? WorkspaceWindowContent.Commentary ?: return@map window
                    if (!window.shown || !commentary.synchronizeWindow) return@map window
                    val previousReference = commentary.effectiveReference()
                    // A window already at the driver's verse is left alone, unless it is in
                    // SHOWN_FRAGMENT mode, which is always refreshed.
                    val referenceChanged = !previousReference.matchesCommentaryPlace(driverReference)
                    val shownFragmentNeedsRefresh = commentary.showMode == CommentaryShowMode.SHOWN_FRAGMENT
                    if (!referenceChanged && !shownFragmentNeedsRefresh) {
                        return@map window
                    }
                    // syncFollowTick is incremented, so each refresh differs even when the
                    // reference stays the same; hyperlink and footnote targets are cleared.
                    window.copy(
                        content = commentary.copy(
                            currentReference = driverReference,
                            syncFollowReference = driverReference,
                            reportedCurrentReference = driverReference,
                            syncFollowTick = commentary.syncFollowTick + 1L,
                            hyperlink = null,
                            tappedFootnoteMarker = null,
                        ),
                    )
                },
            )
        }
    }

    /**
     * Stops following on shown commentary windows only; hidden windows keep their flag and can
     * follow again when shown.
     */
    internal fun breakShownCommentarySynchronization() {
        state.update { current ->
            current.copy(
                windows = current.windows.map { window ->
                    val commentary = window.content as? WorkspaceWindowContent.Commentary ?: return@map window
                    if (!window.shown || !commentary.synchronizeWindow) return@map window
                    window.copy(
                        content = commentary.copy(
                            synchronizeWindow = false,
                        ),
                    )
                },
            )
        }
    }

    // Re-enables synchronization for shown commentary windows that already show the driver's place
    private fun restoreCommentarySyncIfMatching(driverReference: BibleReference) {
        state.update { current ->
            current.copy(
                windows = current.windows.map { window ->
                    val commentary = window.content as? WorkspaceWindowContent.Commentary ?: return@map window
                    // Only shown windows that are not following are candidates.
                    if (!window.shown || commentary.synchronizeWindow) return@map window
                    val commentaryReference = commentary.effectiveReference()
                    if (!commentaryReference.matchesCommentaryPlace(driverReference)) return@map window
                    window.copy(
                        content = commentary.copy(
                            synchronizeWindow = true,
                            hyperlink = null,
                            tappedFootnoteMarker = null,
                        ),
                    )
                },
            )
        }
    }

    /**
     * Only book, chapter and verse are compared, after withDefaultVerse on both sides, so a module
     * difference does not count.
     */
    private fun BibleReference.matchesCommentaryPlace(other: BibleReference): Boolean {
        val a = withDefaultVerse()
        val b = other.withDefaultVerse()
        return a.bookNumber == b.bookNumber &&
            a.chapterNumber == b.chapterNumber &&
            a.verseNumber == b.verseNumber
    }

    private fun syncCommentaryWindowFromBible(windowId: String) {
        // Without a driver Bible window nothing changes.
        val driverReference = commentarySyncDriverContent()?.currentBibleReference() ?: return
        // A pending debounced sync is dropped, so it cannot later overwrite this direct update.
        commentarySyncJob?.cancel()
        commentarySyncJob = null
        updateCommentaryWindow(windowId) { commentary ->
            commentary.copy(
                currentReference = driverReference,
                syncFollowReference = driverReference,
                reportedCurrentReference = driverReference,
                syncFollowTick = commentary.syncFollowTick + 1L,
                hyperlink = null,
                tappedFootnoteMarker = null,
            )
        }
    }

    /**
     * Fills a blank module with the first installed commentary module that is no Bible's footnotes
     * module, listed on the io dispatcher. If listing fails the error is logged and the module
     * stays blank.
     */
    private fun fillCommentaryModuleWhenMissing(windowId: String) {
        val commentary = commentaryWindowContent(windowId)
        // Returns when the window is missing, is not a commentary window, or already has a module.
        if (commentary?.moduleAbbreviation?.isBlank() != true) return
        store.profileScope.launch {
            val moduleAbbreviation = withContext(dispatcherProvider.io) {
                runCatching { moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.COMMENTARY) }
                    .onFailure { error ->
                        logger.log("Commentary modules listing failed: ${error.message.orEmpty()}")
                    }
                    .getOrNull()
                    ?.firstOrNull { commentaryRepository?.readModuleInfo(it)?.footnotes != true }
            }
            // Null when the listing failed, was empty, or held only footnotes modules.
            if (moduleAbbreviation == null) return@launch
            // The module may have been chosen while the listing was running
            if (commentaryWindowContent(windowId)?.moduleAbbreviation?.isBlank() != true) return@launch
            updateCommentaryWindow(windowId) { commentary ->
                commentary.copy(moduleAbbreviation = moduleAbbreviation)
            }
            persistence.persistWorkspaceNow()
        }
    }

    /**
     * Shown windows sort before hidden ones and the sort is stable, so the first shown commentary
     * window with a module wins; empty string when none has one.
     */
    private fun lastKnownCommentaryModuleAbbreviation(): String {
        return state.value.windows
            .sortedByDescending { it.shown }
            .firstNotNullOfOrNull { window ->
                (window.content as? WorkspaceWindowContent.Commentary)?.moduleAbbreviation?.takeIf { it.isNotBlank() }
            }
            .orEmpty()
    }

    /**
     * Null when no driver exists or the driver's content is not Bible content.
     */
    private fun commentarySyncDriverContent(): WorkspaceWindowContent.Bible? {
        val currentState = state.value
        val driverWindowId = commentarySyncDriverWindowId() ?: return null
        return currentState.windows.firstOrNull { it.id == driverWindowId }?.content as? WorkspaceWindowContent.Bible
    }

    // The active Bible window drives synchronization; otherwise the first shown Bible window
    private fun commentarySyncDriverWindowId(): String? {
        val currentState = state.value
        val activeWindowId = currentState.profileSession?.profile?.workspace?.activeWindowId
        // The active window counts only while shown; a hidden or non-Bible active window passes
        // the role to the first shown Bible window.
        val activeWindow = currentState.windows.firstOrNull { it.id == activeWindowId && it.shown }
        if (activeWindow?.content is WorkspaceWindowContent.Bible) {
            return activeWindow.id
        }
        return currentState.windows.shownWindows().firstOrNull { it.content is WorkspaceWindowContent.Bible }?.id
    }

    /**
     * False for every id while no Bible window is shown.
     */
    internal fun isCommentarySyncDriverWindow(windowId: String): Boolean {
        return commentarySyncDriverWindowId() == windowId
    }

    /**
     * Null for an unknown id or a window with other content.
     */
    private fun commentaryWindowContent(windowId: String): WorkspaceWindowContent.Commentary? {
        return state.value.windows.firstOrNull { it.id == windowId }?.content as? WorkspaceWindowContent.Commentary
    }

    private fun updateCommentaryWindow(
        windowId: String,
        transform: (WorkspaceWindowContent.Commentary) -> WorkspaceWindowContent.Commentary,
    ) {
        // Windows whose content is not commentary are returned unchanged, so the transform only
        // ever receives commentary content.
        store.updateWindow(windowId) { window ->
            val commentary = window.content as? WorkspaceWindowContent.Commentary ?: return@updateWindow window
            window.copy(content = transform(commentary))
        }
    }
}

/** Delay before a commentary window is opened. */
private const val COMMENTARY_OPENING_DELAY_MS: Long = 200

/** Extra items added to the dictionary navigation history popup. */
private const val DICTIONARY_NAVIGATION_HISTORY_POPUP_ADDITIONAL_ITEMS_COUNT: Int = 1
