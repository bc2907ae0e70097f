/*
 * Handles cross-reference work for one Bible window: it answers taps on cross-reference markers by
 * opening a balloon or passing on a Bible hyperlink, loads in-text cross-references for every
 * loaded chapter, and posts requests for verse cross-reference screens. Every change is written
 * into the store's shared MutableStateFlow, and background work runs in the store's coroutine
 * scope. Each background load records contentLoader.loadGeneration first and drops its result if
 * that number has changed by the time it finishes. Starting a load cancels the previous job of the
 * same kind. Request fields set here stay set until the matching clear method is called.
 */
package ua.fenvovan.mp.feature.bible.window.crossreference

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.hyperlink.parseHtmlContentHyperlink
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.loading.BibleWindowContentLoader
import ua.fenvovan.mp.feature.crossreference.CrossReferenceInBibleTextItem
import ua.fenvovan.mp.feature.crossreference.CrossReferencesBalloonVerseTextLoader
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseRequest
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextChapter
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextLoader
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesRequest
import ua.fenvovan.mp.feature.crossreference.buildCrossReferencesBalloonHtml

/**
 * Verse positions from the text go through toNativeLoadReference or toCurrentChapterVerse before
 * they are stored. A null crossReferencesInBibleTextLoader turns off in-text loading. A null
 * crossReferencesBalloonVerseTextLoader leaves balloons without referenced verse text.
 */
internal class BibleWindowCrossReferenceController(
    private val store: BibleWindowStateStore,
    private val viewModel: BibleWindowViewModel,
    private val logger: Logger,
    private val toNativeLoadReference: (String, BibleReference) -> BibleReferenceNative,
    private val toCurrentChapterVerse: (
        String,
        Int,
        Int,
        Int,
    ) -> BibleChapterVerse,
    private val crossReferencesInBibleTextLoader: CrossReferencesInBibleTextLoader?,
    private val crossReferencesBalloonVerseTextLoader: CrossReferencesBalloonVerseTextLoader?,
) {
    /**
     * Scope and flow come from the store, so other users of the store see every update made here,
     * and jobs launched here follow that scope's lifetime.
     */
    private val scope: CoroutineScope = store.scope
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow
    /**
     * Holds only the most recent balloon verse-text load. A new balloon cancels it before it
     * starts its own load.
     */
    internal var crossReferencesBalloonJob: Job? = null

    private var crossReferencesLoadJob: Job? = null
    /**
     * Filter and sort order are passed to every chapter load. They are changed only through the
     * two change handlers, which reload when a value really changes.
     */
    private var crossReferencesInBibleTextFilter: CrossReferenceInBibleTextFilter =
        CrossReferenceInBibleTextFilter.DEFAULT
    private var crossReferencesSortedByRelevance: Boolean = true

    /**
     * These getters read through viewModel on each access rather than keeping their own reference.
     */
    private val contentLoader: BibleWindowContentLoader get() = viewModel.contentLoader
    private val find get() = viewModel.find
    private val actionMode get() = viewModel.actionMode
    private val remarks get() = viewModel.remarks
    private val footnotes get() = viewModel.footnotes
    internal fun onCrossReferencesContentReloadRequested(
        event: BibleWindowUiEvent.CrossReferencesContentReloadRequested,
    ) {
        // Only a positive request id starts a reload. Zero or a negative id is ignored.
        if (event.requestId > 0L) {
            reloadInTextCrossReferences()
        }
    }

    /**
     * Chooses among four outcomes in a fixed order: embedded balloon HTML, then the popup-off
     * hyperlink path, then an item balloon, then only highlighting the word. Each path highlights
     * the tapped word.
     */
    internal fun onCrossReferenceActivated(
        wordKey: BibleWordKey,
        markerContent: String?,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ) {
        val current = stateFlow.value
        // Items are looked up by chapter and then by native verse. A chapter or verse with no
        // entry gives an empty list.
        val items = current.chapterCrossReferences[wordKey.chapterNumber]
            ?.itemsByNativeVerse
            ?.get(wordKey.verseNumber)
            .orEmpty()
        val body = markerContent?.trim().orEmpty()
        // Marker text is sorted case-insensitively. For example, "b:..." goes to the B: path, and
        // "<A href=...>" with no B: prefix counts as balloon HTML. Blank text matches neither.
        val bodyLooksLikeSynodalBalloonHtml = body.isNotEmpty() &&
            !body.startsWith("B:", ignoreCase = true) &&
            (body.contains("<a", ignoreCase = true) || body.contains("<nobr", ignoreCase = true))
        val expandedBalloonHtml = if (bodyLooksLikeSynodalBalloonHtml) body else null
        val bHrefMarkerContent = body.takeIf { it.startsWith("B:", ignoreCase = true) }
        // bHrefReference can still be null if the B: text yields no bibleReference, and then the
        // item path below is used.
        val bHrefReference = bHrefMarkerContent?.let {
            parseHtmlContentHyperlink(it).bibleReference
        }

        logger.log(
            "CR activated: key=$wordKey popup=${current.appliedShownFeatures.showCrossReferencesInPopup} items=${items.size} markerLen=${body.length} hasBalloonHtml=${expandedBalloonHtml != null} hasBHref=${bHrefReference != null}",
        )

        // Embedded balloon HTML opens a balloon whether the popup setting is on or not.
        if (expandedBalloonHtml != null) {
            // When loaded items exist, they take the place of the embedded HTML, so the balloon is
            // built from them and can later gain verse text.
            if (items.isNotEmpty()) {
                openCrossReferencesBalloon(
                    wordKey = wordKey,
                    items = items,
                    scrollWordLocation = scrollWordLocation,
                )
                return
            }
            openCrossReferencesBalloonHtml(
                wordKey = wordKey,
                html = expandedBalloonHtml,
                scrollWordLocation = scrollWordLocation,
            )
            return
        }

        // With the popup off, a B: marker is handed over as a footnote Bible hyperlink.
        if (!current.appliedShownFeatures.showCrossReferencesInPopup) {
            if (bHrefReference != null) {
                // The word is highlighted before the hyperlink is handed on, so the tapped marker
                // stays marked in the text.
                store.highlightWord(wordKey, BibleContentWordKind.CROSS_REFERENCE, scrollWordLocation)
                // The target is given the window's current module abbreviation, whatever module
                // the parsed reference carried.
                footnotes.onFootnoteBibleHyperlinkActivated(
                    bHrefReference.copy(
                        moduleAbbreviation = current.moduleAbbreviation,
                    ),
                )
                return
            }

            // Item-list fallback when the marker has no B: reference.
            if (items.isEmpty()) {
                logger.log("CR inline skipped: no B: marker and no items for $wordKey")
                store.highlightWord(wordKey, BibleContentWordKind.CROSS_REFERENCE, scrollWordLocation)
                return
            }
            // Cross-reference marker word numbers start at 10000.
            val itemIndex = wordKey.wordNumber - 10000
            // With items of size 3, word number 10002 picks index 2. Word number 10005 is out of
            // range and falls back to the first item. An empty list never reaches this line
            // because of the check above.
            val item = items.getOrNull(itemIndex) ?: items.firstOrNull() ?: return
            store.highlightWord(wordKey, BibleContentWordKind.CROSS_REFERENCE, scrollWordLocation)
            footnotes.onFootnoteBibleHyperlinkActivated(
                item.targetReference.copy(
                    moduleAbbreviation = current.moduleAbbreviation,
                ),
            )
            return
        }

        // Popup mode with loaded items opens the structured balloon.
        if (items.isNotEmpty()) {
            openCrossReferencesBalloon(
                wordKey = wordKey,
                items = items,
                scrollWordLocation = scrollWordLocation,
            )
            return
        }

        if (!expandedBalloonHtml.isNullOrBlank()) {
            openCrossReferencesBalloonHtml(
                wordKey = wordKey,
                html = expandedBalloonHtml,
                scrollWordLocation = scrollWordLocation,
            )
            return
        }

        // Nothing to show, but the word is still highlighted so the tap has a visible effect.
        logger.log("CR balloon skipped: no items and no embedded HTML for $wordKey")
        store.highlightWord(wordKey, BibleContentWordKind.CROSS_REFERENCE, scrollWordLocation)
    }

    /**
     * Opens in two phases: the list HTML is shown at once, then the referenced verse texts are
     * loaded in the background and the balloon HTML is replaced if they arrive in time.
     */
    private fun openCrossReferencesBalloon(
        wordKey: BibleWordKey,
        items: List<CrossReferenceInBibleTextItem>,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ) {
        val current = stateFlow.value
        val showModuleInfo = current.appliedShownFeatures.showCrossReferencesModuleInfo
        val baseHtml = buildCrossReferencesBalloonHtml(
            items = items,
            showModuleInfo = showModuleInfo,
        )
        // Open the balloon first; verse texts are loaded afterwards and are optional.
        openCrossReferencesBalloonHtml(
            wordKey = wordKey,
            html = baseHtml,
            scrollWordLocation = scrollWordLocation,
        )
        val verseLoader = crossReferencesBalloonVerseTextLoader
        // With no verse loader or a blank module, the balloon keeps its base HTML.
        if (verseLoader == null || current.moduleAbbreviation.isBlank()) {
            return
        }
        // Module and generation are captured before launching, so the job checks against the state
        // at the moment the balloon opened.
        val loadModuleAbbreviation = current.moduleAbbreviation
        val generationAtLoad = contentLoader.loadGeneration
        // Cancelling here ensures that a slow load for an earlier balloon cannot overwrite a newer
        // one.
        crossReferencesBalloonJob?.cancel()
        crossReferencesBalloonJob = scope.launch {
            // A failure is logged and treated as an empty map, which leaves the base HTML in
            // place.
            val versePayloadResult = runCatching {
                verseLoader.loadReferencedVerseHtmlByItemIndex(
                    bibleModuleAbbreviation = loadModuleAbbreviation,
                    items = items,
                )
            }
            versePayloadResult.exceptionOrNull()?.let { error ->
                logger.log("CR balloon verse load failed: ${error.message.orEmpty()}")
            }
            val versePayloadByIndex = versePayloadResult.getOrElse { emptyMap() }
            // A content reload since the tap makes the result stale, so it is dropped.
            if (generationAtLoad != contentLoader.loadGeneration) {
                return@launch
            }
            if (versePayloadByIndex.isEmpty()) {
                return@launch
            }
            val viewer = stateFlow.value.footnoteViewer
            // matchesActivation checks that the viewer still shows this word and scroll location.
            // If the balloon was closed or another marker opened, nothing is changed.
            if (viewer == null || !viewer.matchesActivation(wordKey, scrollWordLocation)) {
                return@launch
            }
            val upgradedHtml = buildCrossReferencesBalloonHtml(
                items = items,
                showModuleInfo = showModuleInfo,
                referencedVerseHtmlByItemIndex = versePayloadByIndex,
                bibleModuleAbbreviation = loadModuleAbbreviation,
            )
            // The same check runs again inside update because the viewer can change between the
            // read above and this write. update applies the lambda to the latest value.
            stateFlow.update { state ->
                val activeViewer = state.footnoteViewer
                if (activeViewer == null ||
                    !activeViewer.matchesActivation(wordKey, scrollWordLocation)
                ) {
                    return@update state
                }
                // Only html is replaced, so the rest of the open viewer's state is kept.
                state.copy(footnoteViewer = activeViewer.copy(html = upgradedHtml))
            }
        }
    }

    /**
     * Replaces any open viewer with a cross-reference viewer and closes the remark editor in the
     * same update. A null html becomes an empty string.
     */
    private fun openCrossReferencesBalloonHtml(
        wordKey: BibleWordKey,
        html: String?,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ) {
        store.highlightWord(wordKey, BibleContentWordKind.CROSS_REFERENCE, scrollWordLocation)
        // The remark editor's sync hold is cleared before the editor is set to null below.
        remarks.clearRemarkEditorSyncApplyHold()
        stateFlow.update { state ->
            state.copy(
                remarkEditor = null,
                footnoteViewer = BibleFootnoteViewerState(
                    wordKey = wordKey,
                    html = html.orEmpty(),
                    scrollWordLocation = scrollWordLocation,
                    crossReferences = true,
                ),
                pendingStudyArticleBalloonEvictionGeneration =
                    state.pendingStudyArticleBalloonEvictionGeneration + 1L,
            )
        }
    }

    internal fun onCrossReferencesInBibleTextFilterChanged(
        filter: CrossReferenceInBibleTextFilter,
    ) {
        // Filters that normalize to the same value count as unchanged and cause no reload.
        val normalized = filter.normalized()
        if (normalized == crossReferencesInBibleTextFilter) return
        crossReferencesInBibleTextFilter = normalized
        reloadInTextCrossReferences()
    }

    internal fun onCrossReferencesSortedByRelevanceChanged(sortedByRelevance: Boolean) {
        // Setting the same sort order again causes no reload.
        if (sortedByRelevance == crossReferencesSortedByRelevance) return
        crossReferencesSortedByRelevance = sortedByRelevance
        reloadInTextCrossReferences()
    }

    /** Reloads in-text cross-references for all loaded chapters, or clears them when they are not shown. */
    internal fun reloadInTextCrossReferences() {
        val currentState = stateFlow.value
        if (!currentState.appliedShownFeatures.showCrossReferences ||
            currentState.moduleAbbreviation.isBlank()
        ) {
            // The revision is raised even when clearing, so observers see a change even if the map
            // was already empty.
            stateFlow.update { state ->
                state.copy(
                    chapterCrossReferences = emptyMap(),
                    inTextCrossReferenceRevision = state.inTextCrossReferenceRevision + 1,
                )
            }
            return
        }

        // One native book number, taken from the current reference, is used for every loaded
        // chapter.
        val nativeBookNumber = toNativeLoadReference(
            currentState.moduleAbbreviation,
            currentState.currentReference,
        ).bookNumber
        // Only the latest in-text load may finish, and the generation below also rejects results
        // from before a content reload.
        crossReferencesLoadJob?.cancel()
        val generationAtLoad = contentLoader.loadGeneration
        crossReferencesLoadJob = scope.launch {
            // The chapter list is the snapshot read at call time, not the state when the job runs.
            val loadedByChapter = loadCrossReferencesForChapters(
                moduleAbbreviation = currentState.moduleAbbreviation,
                bookNumber = nativeBookNumber,
                chapterContents = currentState.chapterContents,
            )
            if (generationAtLoad != contentLoader.loadGeneration) {
                return@launch
            }
            stateFlow.update { state ->
                state.copy(
                    chapterCrossReferences = loadedByChapter,
                    inTextCrossReferenceRevision = state.inTextCrossReferenceRevision + 1,
                )
            }
            // When find-in-book is open, its matches are recomputed after the cross-reference map
            // is replaced.
            if (stateFlow.value.findInBook.open) {
                find.recomputeFindMatches()
            }
        }
    }

    /**
     * Loads the in-text cross-references for each chapter.
     * Returns an empty map when the loader or the show-cross-references feature is unavailable; a chapter
     * whose load fails gets an empty entry.
     */
    internal suspend fun loadCrossReferencesForChapters(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterContents: List<BibleChapterContent>,
    ): Map<Int, CrossReferencesInBibleTextChapter> {
        val loader = crossReferencesInBibleTextLoader
        // This checks contentLoader.shownFeatures, not the state's appliedShownFeatures that the
        // caller checked. Either being off gives an empty map.
        if (loader == null || !contentLoader.shownFeatures.showCrossReferences || chapterContents.isEmpty()) {
            return emptyMap()
        }
        val loaded = mutableMapOf<Int, CrossReferencesInBibleTextChapter>()
        // Chapters load one after another within the calling coroutine. If two contents share a
        // chapter number, the later result replaces the earlier one.
        for (chapterContent in chapterContents) {
            // Distinct positive verse numbers present in this chapter.
            val visibleVerseNumbers = chapterContent.blocks
                .asSequence()
                .flatMap { block -> block.words.asSequence() }
                .map { word -> word.verseNumber }
                .filter { it > 0 }
                .distinct()
                .toList()
            // Only verse numbers that appear in the chapter's words are requested, so the load is
            // limited to visible verses.
            val result = runCatching {
                loader.loadChapter(
                    bibleModuleAbbreviation = moduleAbbreviation,
                    nativeBookNumber = bookNumber,
                    nativeChapterNumber = chapterContent.chapterNumber,
                    nativeVerseNumbers = visibleVerseNumbers,
                    filter = crossReferencesInBibleTextFilter,
                    sortedByRelevance = crossReferencesSortedByRelevance,
                )
            }
            result.exceptionOrNull()?.let { error ->
                if (error is CancellationException) throw error
                logger.log(
                    "In-text cross-references load failed for " +
                        "$moduleAbbreviation/$bookNumber/${chapterContent.chapterNumber}: " +
                        error.message.orEmpty(),
                )
            }
            // Every input chapter gets a key. For example, if chapter 3 fails, it maps to EMPTY
            // while chapters 2 and 4 keep their results.
            loaded[chapterContent.chapterNumber] = result.getOrNull() ?: CrossReferencesInBibleTextChapter.EMPTY
        }
        return loaded
    }

    /**
     * Converts a native word key to a current chapter and verse. If the conversion gives no verse
     * number, the native verse number is used.
     */
    internal fun openCrossReferencesForVerseFromNativeWordKey(wordKey: BibleWordKey) {
        val current = stateFlow.value
        val currentVerse = toCurrentChapterVerse(
            current.moduleAbbreviation,
            current.currentReference.bookNumber,
            wordKey.chapterNumber,
            wordKey.verseNumber,
        )
        openCrossReferencesForVerse(
            chapterNumber = currentVerse.chapterNumber,
            verseNumber = currentVerse.verseNumber ?: wordKey.verseNumber,
        )
    }

    /** Remembers the long-pressed verse position for user-defined cross-references. */
    internal fun feedPositionToUserDefinedCrossReferences(
        event: BibleWindowUiEvent.ActionModeLongPress,
    ) {
        val current = stateFlow.value
        // The verse comes from verseKey, otherwise from the word key. With neither, it logs and
        // stores nothing.
        val verse = event.verseKey
            ?: event.wordKey?.let { BibleChapterVerse(it.chapterNumber, it.verseNumber) }
            ?: run {
                agentDebugLog("vm", "feed: no verse", hypothesisId = "LP")
                return
            }
        val verseNumber = verse.verseNumber ?: run {
            agentDebugLog("vm", "feed: no verse number", hypothesisId = "LP")
            return
        }
        agentDebugLog("vm", "feed position", mapOf("verse" to verse.toString()), hypothesisId = "LP")
        val currentVerse = toCurrentChapterVerse(
            current.moduleAbbreviation,
            current.currentReference.bookNumber,
            verse.chapterNumber,
            verseNumber,
        )
        // The pending position uses the current book and module along with the converted chapter
        // and verse, and it replaces any earlier position.
        stateFlow.update {
            it.copy(
                pendingUserDefinedCrossReferencesPosition = BibleReference(
                    bookNumber = current.currentReference.bookNumber,
                    chapterNumber = currentVerse.chapterNumber,
                    verseNumber = currentVerse.verseNumber ?: verseNumber,
                    moduleAbbreviation = current.moduleAbbreviation,
                ),
            )
        }
    }

    internal fun openCrossReferencesForVerseFromActionMode() {
        val current = stateFlow.value
        // Acts only when exactly one item is selected and it resolves to one verse with a number.
        // Otherwise nothing happens and action mode stays open.
        if (current.actionMode.selectedItemCount != 1) return
        val selectedVerse = current.actionMode.verseSelection.selectedVerses().singleOrNull() ?: return
        val verseNumber = selectedVerse.verseNumber ?: return
        val currentVerse = toCurrentChapterVerse(
            current.moduleAbbreviation,
            current.currentReference.bookNumber,
            selectedVerse.chapterNumber,
            verseNumber,
        )
        openCrossReferencesForVerse(
            chapterNumber = currentVerse.chapterNumber,
            verseNumber = currentVerse.verseNumber ?: verseNumber,
        )
        // Action mode is exited only after a request has been posted.
        actionMode.performExitActionMode()
    }

    /**
     * A blank module means no request is posted. Otherwise any earlier pending request is
     * replaced.
     */
    private fun openCrossReferencesForVerse(chapterNumber: Int, verseNumber: Int) {
        val current = stateFlow.value
        if (current.moduleAbbreviation.isBlank()) return
        stateFlow.update {
            it.copy(
                pendingOpenCrossReferencesForVerse = CrossReferencesForVerseRequest(
                    "",
                    current.moduleAbbreviation,
                    current.bookAbbreviation,
                    current.bookTitle,
                    BibleReference(
                        bookNumber = current.currentReference.bookNumber,
                        chapterNumber = chapterNumber,
                        verseNumber = verseNumber,
                        moduleAbbreviation = current.moduleAbbreviation,
                    ),
                ),
            )
        }
    }

    /**
     * Setting the field to null means this request will not be handled again.
     */
    fun clearPendingOpenCrossReferencesForVerse() {
        stateFlow.update { it.copy(pendingOpenCrossReferencesForVerse = null) }
    }

    internal fun openUserDefinedCrossReferencesFromActionMode() {
        val current = stateFlow.value
        // Requires some selection and a module. A missing extent or a missing endpoint verse
        // number also stops the request.
        if (!current.actionMode.verseSelection.hasSelection()) return
        if (current.moduleAbbreviation.isBlank()) return
        // The request spans from the leftmost to the rightmost selected verse; a single verse has
        // equal endpoints.
        val (leftVerse, rightVerse) = current.actionMode.verseSelection.selectedExtent() ?: return
        val leftVerseNumber = leftVerse.verseNumber ?: return
        val rightVerseNumber = rightVerse.verseNumber ?: return
        // Each endpoint is converted on its own, so the two ends may fall in different chapters
        // after conversion.
        val leftCurrent = toCurrentChapterVerse(
            current.moduleAbbreviation,
            current.currentReference.bookNumber,
            leftVerse.chapterNumber,
            leftVerseNumber,
        )
        val rightCurrent = toCurrentChapterVerse(
            current.moduleAbbreviation,
            current.currentReference.bookNumber,
            rightVerse.chapterNumber,
            rightVerseNumber,
        )
        stateFlow.update {
            it.copy(
                pendingOpenUserDefinedCrossReferences = UserDefinedCrossReferencesRequest(
                    "",
                    current.moduleAbbreviation,
                    current.bookAbbreviation,
                    BibleReference(
                        bookNumber = current.currentReference.bookNumber,
                        chapterNumber = leftCurrent.chapterNumber,
                        verseNumber = leftCurrent.verseNumber ?: leftVerseNumber,
                        moduleAbbreviation = current.moduleAbbreviation,
                    ),
                    BibleReference(
                        bookNumber = current.currentReference.bookNumber,
                        chapterNumber = rightCurrent.chapterNumber,
                        verseNumber = rightCurrent.verseNumber ?: rightVerseNumber,
                        moduleAbbreviation = current.moduleAbbreviation,
                    ),
                ),
            )
        }
        // As with the single-verse path, action mode is closed only after the request has been
        // stored.
        actionMode.performExitActionMode()
    }

    /**
     * Clears the user-defined request once it has been handled.
     */
    fun clearPendingOpenUserDefinedCrossReferences() {
        stateFlow.update { it.copy(pendingOpenUserDefinedCrossReferences = null) }
    }

    /**
     * Clears the position stored by feedPositionToUserDefinedCrossReferences.
     */
    fun clearPendingUserDefinedCrossReferencesPosition() {
        stateFlow.update { it.copy(pendingUserDefinedCrossReferencesPosition = null) }
    }

}
