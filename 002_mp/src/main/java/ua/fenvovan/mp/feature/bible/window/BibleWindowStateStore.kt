/*
 * Holds the mutable state of one Bible reading window together with the coroutine scope its work
 * runs in. It also offers helpers used by several controllers: a timed word highlight, conversion
 * of a module's verse to the current versification, the verse range to act on, and remark edits.
 * Controllers change state through stateFlow.update. The highlight and remark helpers launch into
 * the store's scope, and remark edits update the state first and write to the repository
 * afterwards.
 */
package ua.fenvovan.mp.feature.bible.window

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleChapterMarkup
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.markup.BibleRemarkChanges
import ua.fenvovan.mp.domain.bible.markup.BibleVerseRemark
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextChapter
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation

/**
 * Owns a reading window's [BibleWindowState] flow and its window-scoped coroutine scope, shared by
 * every controller of [BibleWindowViewModel], and the few state helpers more than one controller
 * needs.
 */
class BibleWindowStateStore(
    private val viewModel: BibleWindowViewModel,
    private val bibleMarkupRepository: BibleMarkupRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger,
    private val highlightDurationMillis: Long,
    private val toCurrentChapterVerse: (String, Int, Int, Int) -> BibleChapterVerse,
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences?,
) {
    /** Window-scoped; cancelled when the window closes. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    /**
     * Public and mutable, so every controller reads and changes the same window state; changes
     * made with update are atomic.
     */
    val stateFlow: MutableStateFlow<BibleWindowState> = MutableStateFlow(BibleWindowState())

    /**
     * The pending clear of the latest highlight; each call to highlightWord replaces it.
     */
    private var highlightClearJob: Job? = null

    /** Start and end of a verse range, in the window's current versification. */
    data class CurrentVerseRange(
        val start: BibleReference,
        val end: BibleReference,
    )

    /** Cross-references and annotations loaded for a chunk of chapters, with their load times. */
    data class ApplyOverlays(
        val crossReferences: Map<Int, CrossReferencesInBibleTextChapter>,
        val crsMs: Long,
        val annotations: AnnotationsInBibleTextBook?,
        val annotationsMs: Long,
    )

    /** Highlights the activated word for [highlightDurationMillis], then clears the highlight. */
    fun highlight(event: BibleWindowUiEvent.WordActivated) {
        highlightWord(event.wordKey, event.wordKind, event.scrollWordLocation)
    }

    fun highlightWord(
        wordKey: BibleWordKey,
        wordKind: BibleContentWordKind,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ) {
        // Cancelling the earlier clear keeps it from cutting the new highlight short. With a 2000
        // ms duration, word A at 0 ms and word B at 500 ms, A's clear is cancelled and B stays
        // highlighted until 2500 ms.
        highlightClearJob?.cancel()
        stateFlow.update {
            it.copy(
                highlightedWordKey = wordKey,
                highlightedWordKind = wordKind,
                highlightedScrollWordLocation = scrollWordLocation,
            )
        }
        highlightClearJob = scope.launch {
            delay(highlightDurationMillis)
            // A newer highlight of another word is left alone.
            stateFlow.update {
                if (it.highlightedWordKey != wordKey) {
                    it
                } else {
                    it.copy(
                        highlightedWordKey = null,
                        highlightedWordKind = null,
                        highlightedScrollWordLocation = null,
                    )
                }
            }
        }
    }

    /** A module's (book, chapter, verse) as a reference in the current versification. */
    fun nativeVerseAsCurrentReference(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): BibleReference {
        // The converter gives the chapter and possibly the verse in the current versification. The
        // book number is kept as given, and a null verse falls back to the module's own verse
        // number. For example, book 19, chapter 10, verse 3 converted to chapter 9 with a null
        // verse gives 19:9:3.
        val current = toCurrentChapterVerse(moduleAbbreviation, bookNumber, chapterNumber, verseNumber)
        return BibleReference(
            bookNumber = bookNumber,
            chapterNumber = current.chapterNumber,
            verseNumber = current.verseNumber ?: verseNumber,
        )
    }

    /**
     * The selected verses' extent while action mode has a selection, otherwise the current verse.
     * Null when no module is loaded.
     */
    fun selectedOrCurrentVerseRange(state: BibleWindowState): CurrentVerseRange? {
        if (state.moduleAbbreviation.isBlank()) return null
        val bookNumber = state.currentReference.bookNumber
        // The selection is used only while action mode is active; an active mode with nothing
        // selected falls through to the current verse.
        val extent = state.actionMode.verseSelection.selectedExtent()
        if (state.actionMode.active && extent != null) {
            // The selection holds only chapters and verses. The book comes from the current
            // reference, and a null verse at either end is taken as verse 1.
            val (first, last) = extent
            return CurrentVerseRange(
                start = nativeVerseAsCurrentReference(
                    state.moduleAbbreviation, bookNumber, first.chapterNumber, first.verseNumber ?: 1,
                ),
                end = nativeVerseAsCurrentReference(
                    state.moduleAbbreviation, bookNumber, last.chapterNumber, last.verseNumber ?: 1,
                ),
            )
        }
        val reference = state.currentReference.withDefaultVerse()
        return CurrentVerseRange(start = reference, end = reference)
    }

    /**
     * Applies remark changes to the shown chapters at once, then writes them to the markup
     * repository on the IO dispatcher.
     */
    fun applyRemarkChanges(
        updatedRemarks: Map<BibleWordKey, BibleVerseRemark>,
        removedWordKeys: Set<BibleWordKey>,
    ) {
        // Nothing is applied, not even to state, when there are no changes or no module is loaded.
        if (updatedRemarks.isEmpty() && removedWordKeys.isEmpty()) return
        val current = stateFlow.value
        if (current.moduleAbbreviation.isBlank()) return
        // Module and book are captured now, so the repository write targets what was shown at the
        // time of the edit even if the window moves on before the IO work runs.
        val moduleAbbreviation = current.moduleAbbreviation
        val bookNumber = current.currentReference.bookNumber
        // Every chapter touched by an upsert or a removal is rebuilt once. Upserts in chapters 3
        // and 5 plus a removal in chapter 5 rebuild chapters 3 and 5.
        val chapters = updatedRemarks.keys.map { it.chapterNumber }.toSet() +
            removedWordKeys.map { it.chapterNumber }.toSet()
        stateFlow.update {
            // A chapter with no markup yet starts from BibleChapterMarkup.EMPTY, and each chapter
            // gets only the upserts and removals whose keys fall in it.
            val updatedChapterMarkup = it.chapterMarkup.toMutableMap().apply {
                chapters.forEach { chapterNumber ->
                    this[chapterNumber] = BibleRemarkChanges.applyToChapterMarkup(
                        markup = get(chapterNumber) ?: BibleChapterMarkup.EMPTY,
                        upserts = updatedRemarks.filterKeys { key -> key.chapterNumber == chapterNumber },
                        removals = removedWordKeys.filter { key -> key.chapterNumber == chapterNumber }.toSet(),
                    )
                }
            }
            it.copy(chapterMarkup = updatedChapterMarkup)
        }
        // The write runs in the window scope on the IO dispatcher and is not awaited. The state
        // was already changed above, and no result of the write is read back here.
        scope.launch(dispatcherProvider.io) {
            bibleMarkupRepository.applyRemarkChanges(
                moduleAbbreviation = moduleAbbreviation,
                bookNumber = bookNumber,
                upserts = updatedRemarks,
                removals = removedWordKeys,
            )
        }
    }
}
