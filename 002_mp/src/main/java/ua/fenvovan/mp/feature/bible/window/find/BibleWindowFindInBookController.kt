/*
 * Runs the find-in-book panel of a Bible window on top of the shared BibleWindowState held in the
 * store's MutableStateFlow. Each user event first updates the find state and then usually calls
 * recomputeFindMatches. That function runs FindInBibleBookEngine in a coroutine on the store's
 * scope, over the chapters currently published by scrolling. Results are written back only if the
 * panel is still open and the content loader's generation has not changed. Whenever a match
 * becomes active, stateAfterFindMatchNavigation opens or closes the Remark editor and footnote
 * viewer to suit where the match was found. Two small handlers also toggle the content width
 * adjusters.
 */
package ua.fenvovan.mp.feature.bible.window.find

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.ProcessMemoryMonitor
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookEngine
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookMatch
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookMatchSource
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorConfirmation
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.FindInBibleBookState
import ua.fenvovan.mp.feature.bible.window.loading.BibleWindowContentLoader
import ua.fenvovan.mp.feature.bible.window.loading.BibleWindowMemoryWatch
import ua.fenvovan.mp.feature.bible.window.markup.BibleWindowRemarkController

/**
 * Apart from the remembered query and the two jobs, all state this controller reads or writes
 * lives in store.stateFlow, which is shared with the view model that supplies the loader, memory
 * watch and remark controller.
 */
class BibleWindowFindInBookController(
    private val store: BibleWindowStateStore,
    private val viewModel: BibleWindowViewModel,
    private val processMemoryMonitor: ProcessMemoryMonitor,
) {
    private val scope: CoroutineScope = store.scope
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow
    /**
     * These are getters, so each access reads the view model's current object instead of one
     * captured at construction.
     */
    private val contentLoader: BibleWindowContentLoader get() = viewModel.contentLoader
    private val memoryWatch: BibleWindowMemoryWatch get() = viewModel.memoryWatch
    private val remarks: BibleWindowRemarkController get() = viewModel.remarks

    /**
     * Written on every keystroke, before the debounce fires. Closing the panel replaces the whole
     * find state, so this field is the only thing that carries the query over to the next open.
     */
    private var lastFindInBookQuery: String = ""
    /**
     * Cancelled and replaced on every keystroke, cancelled on submit and cancelled on close, so at
     * most one delayed query update is pending.
     */
    private var findQueryDebounceJob: Job? = null
    /**
     * Cancelled at the start of each recompute, so only the latest search can reach the final
     * state update.
     */
    private var findMatchesJob: Job? = null

    /**
     * A fresh default instance, so matches, the active index and the options of the last search
     * are replaced by the defaults.
     */
    internal fun closedFindInBookState(): FindInBibleBookState = FindInBibleBookState()

    internal fun onFindPanelToggled(open: Boolean) {
        if (open) {
            stateFlow.update {
                it.copy(
                    findInBook = it.findInBook.copy(
                        open = true,
                        query = lastFindInBookQuery,
                        activeMatchIndex = -1,
                    ),
                )
            }
            // A restored non-blank query is searched at once and jumps to its first match.
            recomputeFindMatches(preferFirstMatch = lastFindInBookQuery.isNotBlank())
        } else {
            // Drops a pending debounced query. Otherwise it would still run its search after the
            // panel has closed, even though that search would then exit early.
            findQueryDebounceJob?.cancel()
            findQueryDebounceJob = null
            stateFlow.update { it.copy(findInBook = closedFindInBookState()) }
        }
    }

    /**
     * Returning the same instance when nothing changes avoids building a new state copy for a
     * repeated request.
     */
    internal fun onContentWidthAdjustersRevealRequested() {
        stateFlow.update { state ->
            if (state.contentWidthAdjustersVisible) state
            else state.copy(contentWidthAdjustersVisible = true)
        }
    }

    internal fun onContentWidthAdjustersHideRequested() {
        stateFlow.update { state ->
            if (!state.contentWidthAdjustersVisible) state
            else state.copy(contentWidthAdjustersVisible = false)
        }
    }

    internal fun onFindQueryChanged(query: String) {
        lastFindInBookQuery = query
        findQueryDebounceJob?.cancel()
        // Each call cancels the previous job, so only the last query fires. Example: typing "lo"
        // and then "lov" within 300 ms searches only "lov", 300 ms after the last keystroke.
        findQueryDebounceJob = scope.launch {
            // Debounce typing before searching
            delay(300L)
            stateFlow.update {
                // While the panel is closed the state is left alone. The query survives only in
                // lastFindInBookQuery, and the recompute that follows returns early.
                if (!it.findInBook.open) it
                else it.copy(
                    findInBook = it.findInBook.copy(
                        query = query,
                        activeMatchIndex = -1,
                    ),
                )
            }
            recomputeFindMatches(preferFirstMatch = true)
        }
    }

    internal fun onFindSearchSubmitted(query: String) {
        lastFindInBookQuery = query
        findQueryDebounceJob?.cancel()
        findQueryDebounceJob = null
        val state = stateFlow.value.findInBook
        // Submitting the query that already has matches acts as "next", so pressing submit
        // repeatedly steps through the matches instead of searching again.
        if (state.query == query && state.matches.isNotEmpty()) {
            onFindGoToNext()
            return
        }
        stateFlow.update {
            if (!it.findInBook.open) it
            else it.copy(
                findInBook = it.findInBook.copy(
                    query = query,
                    activeMatchIndex = -1,
                ),
            )
        }
        recomputeFindMatches(preferFirstMatch = true)
    }

    internal fun onFindOptionToggled(option: FindInBibleBookOption) {
        stateFlow.update {
            val current = it.findInBook
            // Each option flips exactly one flag. The active index is reset because the old index
            // refers to the previous match list.
            val updatedOptions = when (option) {
                FindInBibleBookOption.CASE_SENSITIVE -> current.options.copy(
                    caseSensitive = !current.options.caseSensitive,
                )
                FindInBibleBookOption.WHOLE_WORDS -> current.options.copy(
                    wholeWords = !current.options.wholeWords,
                )
                FindInBibleBookOption.REGEX -> current.options.copy(
                    regexEnabled = !current.options.regexEnabled,
                )
            }
            it.copy(
                findInBook = current.copy(
                    options = updatedOptions,
                    activeMatchIndex = -1,
                ),
            )
        }
        recomputeFindMatches(preferFirstMatch = true)
    }

    internal fun onFindGoToNext() {
        stateFlow.update { state ->
            val find = state.findInBook
            val matches = find.matches
            if (matches.isEmpty()) return@update state
            val currentIndex = find.activeMatchIndex
            // There is no wrap-around. With 3 matches, -1 becomes 0, 1 becomes 2, and 2 stays at
            // 2.
            val nextIndex = when (currentIndex) {
                -1 -> 0
                matches.lastIndex -> currentIndex
                else -> currentIndex + 1
            }
            val updated = state.copy(
                findInBook = find.copy(activeMatchIndex = nextIndex),
            )
            // getOrNull yields null if the stored index lies outside the list, and a null match
            // leaves the overlays unchanged.
            stateAfterFindMatchNavigation(updated, matches.getOrNull(nextIndex))
        }
    }

    internal fun onFindGoToPrevious() {
        stateFlow.update { state ->
            val find = state.findInBook
            val matches = find.matches
            if (matches.isEmpty()) return@update state
            val currentIndex = find.activeMatchIndex
            // There is no wrap-around. An index of -1 or 0 stays put, and 2 becomes 1.
            val previousIndex = when (currentIndex) {
                -1, 0 -> currentIndex
                else -> currentIndex - 1
            }
            val updated = state.copy(
                findInBook = find.copy(activeMatchIndex = previousIndex),
            )
            stateAfterFindMatchNavigation(updated, matches.getOrNull(previousIndex))
        }
    }

    internal fun onScrollPublishedChaptersUpdated(chapterNumbers: Set<Int>) {
        // Read before the updates below, so the recompute depends on whether the panel was open
        // when the event arrived.
        val findWasOpen = stateFlow.value.findInBook.open
        // A memory sample is taken on every published-chapter change, and memoryPressure is read
        // from the state after it has been applied.
        memoryWatch.applyMemorySample(processMemoryMonitor.currentSample())
        stateFlow.update { current ->
            if (current.scrollPublishedChapterNumbers == chapterNumbers) current
            else current.copy(scrollPublishedChapterNumbers = chapterNumbers)
        }
        if (stateFlow.value.memoryPressure) {
            memoryWatch.logMemoryPressure("chapter-inserted")
        }
        if (findWasOpen) {
            // Called without preferFirstMatch, so the active match is kept where it is still in
            // range instead of jumping back to the first one.
            recomputeFindMatches()
        }
    }

    /**
     * Rebuilds Find matches via [FindInBibleBookEngine] in a new job, cancelling the previous one. Skips stale
     * results if content changed or Find closed mid-flight.
     */
    internal fun recomputeFindMatches(preferFirstMatch: Boolean = false) {
        findMatchesJob?.cancel()
        // The generation is captured before launching. It is compared before the engine runs and
        // again inside the final update, so results computed over content that was replaced
        // mid-search are discarded.
        val generation = contentLoader.loadGeneration
        findMatchesJob = scope.launch {
            val snapshot = stateFlow.value
            if (!snapshot.findInBook.open) return@launch
            val insertedChapters = snapshot.scrollPublishedChapterNumbers
            // Only chapters in the published set are searched. Chapters whose content is held but
            // not published yield no matches.
            val chapterContents = snapshot.chapterContents.filter { it.chapterNumber in insertedChapters }
            if (generation != contentLoader.loadGeneration) return@launch
            val matches = FindInBibleBookEngine.findMatches(
                query = snapshot.findInBook.query,
                options = snapshot.findInBook.options,
                chapterContents = chapterContents,
                insertedChapterNumbers = insertedChapters,
                chapterMarkup = snapshot.chapterMarkup,
                shownFeatures = snapshot.appliedShownFeatures,
                chapterCrossReferences = snapshot.chapterCrossReferences,
            )
            // Example: the old index is 5 and the new list has 3 matches, giving 2 (the last
            // index). The old index is -1 with preferFirstMatch false, giving -1. Any non-empty
            // result with preferFirstMatch true gives 0.
            val activeIndex = when {
                matches.isEmpty() -> -1
                preferFirstMatch -> 0
                snapshot.findInBook.activeMatchIndex in matches.indices ->
                    snapshot.findInBook.activeMatchIndex
                snapshot.findInBook.activeMatchIndex >= matches.size -> matches.lastIndex
                else -> -1
            }
            // The open and generation checks are repeated here because the state may have changed
            // between the snapshot and this write.
            stateFlow.update { current ->
                if (!current.findInBook.open || generation != contentLoader.loadGeneration) {
                    return@update current
                }
                val updated = current.copy(
                    findInBook = current.findInBook.copy(
                        matches = matches,
                        activeMatchIndex = activeIndex,
                    ),
                )
                // Passes the same filtered chapter list that was searched, so a footnote's text is
                // looked up in the chapters the match came from.
                stateAfterFindMatchNavigation(updated, matches.getOrNull(activeIndex), chapterContents)
            }
        }
    }

    /**
     * Updates the Remark editor and footnote viewer when a Find match becomes active: Remark and footnote matches
     * open the matching overlay, verse text matches close clean overlays.
     */
    private fun stateAfterFindMatchNavigation(
        state: BibleWindowState,
        match: FindInBibleBookMatch?,
        chapterContents: List<BibleChapterContent> = state.chapterContents,
    ): BibleWindowState {
        // Without a match, the Remark editor and footnote viewer are left exactly as they are.
        if (match == null) return state
        return when (match.source) {
            FindInBibleBookMatchSource.REMARK -> {
                // A Remark match without a word key leaves the state unchanged.
                val key = match.remarkWordKey ?: return state
                val existing = state.remarkEditor
                when {
                    // The editor already shows this word outside an edit session: keep it, only close the
                    // footnote viewer.
                    existing?.wordKey == key && existing.isEditing == false ->
                        state.copy(footnoteViewer = null)
                    // Unsaved Remark changes: ask to discard them before switching to the matched word.
                    existing != null && existing.isDirty -> state.copy(
                        remarkEditor = existing.copy(
                            pendingConfirmation = BibleRemarkEditorConfirmation.DISCARD_CHANGES,
                            pendingSwitchWordKey = key,
                            pendingSwitchStartEditing = false,
                            pendingExitActionMode = false,
                            pendingActionModeSubmode = null,
                        ),
                        footnoteViewer = null,
                    )
                    else -> {
                        // The hold is cleared before the editor is replaced by one built from the
                        // current state for the matched word.
                        remarks.clearRemarkEditorSyncApplyHold()
                        state.copy(
                            remarkEditor = remarks.remarkEditorStateFor(key, false, state),
                            footnoteViewer = null,
                        )
                    }
                }
            }
            FindInBibleBookMatchSource.FOOTNOTE -> {
                val key = match.footnoteWordKey ?: return state
                // The footnote body is the marker content for this word key in the searched
                // chapters. If nothing is found, orEmpty gives an empty html string.
                val footnoteText = BibleChapterContent.markerContentFor(
                    chapterContents,
                    key,
                    BibleContentWordKind.FOOTNOTE_MARKER,
                ).orEmpty()
                // The range excludes its end. Example: offsets 4 and 9 highlight characters 4
                // through 8 of the footnote's plain text.
                val range = match.startOffsetInSegment until match.endOffsetInSegment
                // Cleared in both branches below, whether or not the viewer already shows this
                // match.
                remarks.clearRemarkEditorSyncApplyHold()
                val existing = state.footnoteViewer
                when {
                    // The viewer already shows this match: only close the Remark editor.
                    existing != null &&
                        existing.wordKey == key &&
                        existing.highlightPlainTextRange == range ->
                        state.copy(remarkEditor = null)
                    else -> state.copy(
                        remarkEditor = null,
                        footnoteViewer = BibleFootnoteViewerState(
                            wordKey = key,
                            html = footnoteText,
                            highlightPlainTextRange = range,
                        ),
                    )
                }
            }
            FindInBibleBookMatchSource.VERSE_TEXT -> {
                val editor = state.remarkEditor
                // Only an editor with no unsaved changes and no active edit session is closed. A
                // dirty or editing editor stays open, so a verse-text match never discards Remark
                // work.
                val withoutCleanFootnote = if (editor != null &&
                    !editor.isDirty &&
                    !editor.isEditing
                ) {
                    remarks.clearRemarkEditorSyncApplyHold()
                    state.copy(remarkEditor = null)
                } else {
                    state
                }
                // Any footnote viewer is always closed for a verse-text match.
                if (withoutCleanFootnote.footnoteViewer != null) {
                    withoutCleanFootnote.copy(footnoteViewer = null)
                } else {
                    withoutCleanFootnote
                }
            }
        }
    }
}
