package ua.fenvovan.mp.feature.bible.position

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleReferenceBounds
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.bible.versification.CurrentVersificationStructure
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

class BiblePositionSelectionViewModel(
    private val scope: CoroutineScope,
    private var profilePrefs: ProfilePrefs,
    versificationCatalog: VersificationCatalog,
) {

    private val stateFlow = MutableStateFlow(BiblePositionSelectionState())

    private val currentStructure = CurrentVersificationStructure(
        profilePrefs = { profilePrefs },
        versificationCatalog = versificationCatalog,
        scope = scope,
    )

    /** Cached reference bounds per module; cleared on versification change. */
    private val referenceBoundsByModule = mutableMapOf<String, BibleModuleReferenceBounds>()

    private var booksJob: Job? = null
    private var chaptersJob: Job? = null
    private var verseMaximumsJob: Job? = null
    private var versesJob: Job? = null
    private var keypadReferenceJob: Job? = null
    private var entryLocalizationJob: Job? = null
    private var entryValidationJob: Job? = null

    /** Resume arguments remembered while the picker is open. */
    private var pendingResume: BiblePositionSelectionUiEvent.Open.Resume? = null

    /**
     * Whether the caller asked for verse selection. The effective [requireVerseSelection]
     * flag is `callerRequires && interaction.suggestingVerseSelection` and is recomputed
     * whenever content is synced.
     */
    private var callerRequiresVerseSelection = false

    /**
     * Effective finest-level mode: the verse step exists only when the caller required a
     * verse ([callerRequiresVerseSelection]) and the `suggestingVerseSelection` tweak stands.
     */
    private var requireVerseSelection = false

    /**
     * Whether the entry popup is open over a picker mode. While it is, the active mode
     * reads as entry and picker-mode changes are ignored.
     */
    private var entryPopupActive = false

    /**
     * Folds fresh profile content into the picker: reorders the books when the book order
     * changes, and reloads the chapter and verse lists when the versification changes.
     */
    private fun syncProfileContent(content: ProfilePrefs) {
        // Unchanged content returns early, so no lists are reordered or reloaded.
        if (content == profilePrefs) return
        // Captured before profilePrefs is replaced, because activeSelectionMode reads the stored
        // mode from profilePrefs.
        val previousMode = activeSelectionMode()
        val versificationChanged =
            profilePrefs.workspace.versificationId != content.workspace.versificationId ||
                profilePrefs.workspace.versificationMode != content.workspace.versificationMode
        val booksOrderChanged =
            profilePrefs.bookSets.moduleDefinedBooksOrder != content.bookSets.moduleDefinedBooksOrder ||
                profilePrefs.bookSets.booksOrderFallback != content.bookSets.booksOrderFallback
        // Must come after the change checks above, which compare the old prefs against the new
        // content.
        profilePrefs = content
        // Runs after the assignment so the suggestingVerseSelection tweak is read from the new
        // content.
        refreshRequireVerseSelection()

        if (booksOrderChanged) {
            val currentBooks = stateFlow.value.books
            if (currentBooks.isNotEmpty()) {
                updateState { state ->
                    val reordered = booksInPreferredOrder(currentBooks, content)
                    // Keeps the selected book if the reordered list still has it, otherwise falls
                    // back to the first book, or to 0 (no book) when the list is empty.
                    val reloadedSelection = state.selectedBookNumber.takeIf { selected ->
                        reordered.any { it.bookNumber == selected }
                    } ?: reordered.firstOrNull()?.bookNumber ?: 0
                    state.copy(books = reordered, selectedBookNumber = reloadedSelection)
                }
            }
        }
        if (versificationChanged) {
            // Re-load the current selection's chapter/verse lists against the new structure.
            currentStructure.invalidate()
            // Cached bounds were computed against the old versification.
            referenceBoundsByModule.clear()
            val current = stateFlow.value
            // Entry mode has no chapter list; browse and keypad need one only past the book step
            // with a book selected.
            val needsChapters = when (activeSelectionMode()) {
                BiblePositionSelectionMode.ENTRY -> false
                BiblePositionSelectionMode.BROWSE,
                BiblePositionSelectionMode.KEYPAD ->
                    current.browseStep != BrowseStep.BOOKS && current.selectedBookNumber > 0
            }
            if (needsChapters) {
                loadChapters()
                // Verses reload only when the verse step is showing or a chapter is already
                // chosen.
                if (current.browseStep == BrowseStep.VERSES || current.selectedChapterNumber != null) {
                    loadVerses()
                }
                loadVerseMaximumsByChapter()
            }
        }
        // The stored selection mode may have changed with the new content, so the numbers are
        // carried across the switch.
        val nextMode = activeSelectionMode()
        val modeCarried = nextMode != previousMode
        if (modeCarried) carryNumbersAcrossPickSubModes(previousMode, nextMode)

        recomputeDerivedState()
        val showVerseCounts = content.bible.position.showVerseCountsWhenSelectingChapter
        if (showVerseCounts) {
            loadVerseMaximumsByChapter()
        } else {
            // Verse counts are hidden: drop the per-chapter maximums.
            updateState { it.copy(verseMaximumsByChapter = emptyMap()) }
        }

        updateKeypadReference()
    }

    /** Cancels all pending loads and resets the picker's session state. */
    private fun close() {
        booksJob?.cancel()
        chaptersJob?.cancel()
        verseMaximumsJob?.cancel()
        versesJob?.cancel()
        keypadReferenceJob?.cancel()
        entryLocalizationJob?.cancel()
        entryValidationJob?.cancel()
        pendingResume = null
        callerRequiresVerseSelection = false
        requireVerseSelection = false
        entryPopupActive = false
        updateState {
            it.copy(
                entryLocalizationDisabled = null,
                selectionMode = BiblePositionSelectionMode.BROWSE,
            )
        }
        recomputeDerivedState()
    }

    /**
     * Mode change from the selector's menu (entry excluded): persisted through the profile,
     * then the current numbers are carried across the pick sub-modes. Ignored while the
     * entry popup is open.
     */
    private fun modeChanged(mode: BiblePositionSelectionMode) {
        // Entry is never stored from the menu; it exists only while the popup is open.
        if (entryPopupActive || mode == BiblePositionSelectionMode.ENTRY) return
        val previousMode = activeSelectionMode()
        // Picking the current mode writes nothing to the profile.
        if (mode == previousMode) return

        updateProfileContent { prefs ->
            prefs.copy(bible = prefs.bible.copy(position = prefs.bible.position.copy(selectionMode = mode)))
        }
        carryNumbersAcrossPickSubModes(previousMode, mode)
        recomputeDerivedState()
    }

    /** Entry while the popup is open; otherwise the stored mode, with a stored entry read as browse. */
    private fun activeSelectionMode(): BiblePositionSelectionMode {
        if (entryPopupActive) return BiblePositionSelectionMode.ENTRY
        return when (val mode = profilePrefs.bible.position.selectionMode) {
            // A stored entry mode has no popup behind it, so it is shown as browse.
            BiblePositionSelectionMode.ENTRY -> BiblePositionSelectionMode.BROWSE
            BiblePositionSelectionMode.KEYPAD,
            BiblePositionSelectionMode.BROWSE -> mode
        }
    }

    /**
     * Keeps the selected numbers when the mode flips between keypad and browse:
     * browse → keypad fills the keypad from the selected chapter (or the first one);
     * keypad → browse drops an invalid verse. Nothing is carried while no book is selected,
     * nor on a browse → keypad flip made on the book step with no chapter chosen.
     */
    private fun carryNumbersAcrossPickSubModes(
        previousMode: BiblePositionSelectionMode,
        mode: BiblePositionSelectionMode,
    ) {
        val current = stateFlow.value
        // A book number of 0 or less means no book is selected.
        if (current.selectedBookNumber <= 0) return
        if (
            previousMode == BiblePositionSelectionMode.BROWSE &&
            mode == BiblePositionSelectionMode.KEYPAD &&
            current.browseStep == BrowseStep.BOOKS &&
            current.selectedChapterNumber == null
        ) {
            return
        }

        if (mode == BiblePositionSelectionMode.KEYPAD) {
            // Null when no chapter is selected and the chapter list is empty; the verse is then
            // left as it was.
            val chapterNumber = current.selectedChapterNumber
                ?: current.chapterNumbers.firstOrNull()
            updateState { state ->
                state.copy(
                    selectedChapterNumber = chapterNumber,
                    selectedVerseNumber = if (chapterNumber != null) {
                        verseNumberForKeypadDisplay(state.selectedVerseNumber)
                    } else {
                        state.selectedVerseNumber
                    },
                )
            }
            // Load the chapter list if it isn't there yet and resolve the keypad reference
            // from the carried chapter.
            if (current.chapterNumbers.isEmpty()) loadChapters()
            updateKeypadReference()
        } else if (previousMode == BiblePositionSelectionMode.KEYPAD) {
            // Leaving the keypad drops a verse that was flagged invalid and keeps a valid one.
            updateState { state ->
                state.copy(
                    selectedChapterNumber = state.selectedChapterNumber,
                    selectedVerseNumber = if (state.invalidVerse) null else state.selectedVerseNumber,
                )
            }
        }
    }

    /** Selects a book and loads its chapters; the keypad also gets the book's last chapter. */
    private fun selectBook(book: BiblePositionBookDescriptor) {
        val bookLastPosition = profilePrefs.bible.position.lastPositionsByBook[book.bookNumber]
        val combinedSelection = activeSelectionMode() == BiblePositionSelectionMode.KEYPAD

        // The last verse is kept only when the same book is selected again. The keypad gets the
        // book's last chapter, or 1 if there is none; for example, a last position in chapter 5
        // gives chapter 5. Browse leaves the chapter unset.
        updateState { state ->
            state.copy(
                selectedBookNumber = book.bookNumber,
                selectedVerseNumber = bookLastPosition
                    ?.takeIf { state.selectedBookNumber == book.bookNumber }
                    ?.verseNumber,
                invalidVerse = false,
                selectedChapterNumber = (if (combinedSelection) bookLastPosition else null)
                    ?.chapterNumber
                    ?: if (combinedSelection) 1 else null,
            )
        }
        recomputeDerivedState()
        loadChapters()
        loadVerseMaximumsByChapter()
        updateKeypadReference()
    }

    private fun navigateBack() {
        when (stateFlow.value.browseStep) {
            BrowseStep.CHAPTERS -> showBooks()
            BrowseStep.VERSES -> showChapters()
            // The book step is the first step, so back does nothing there.
            BrowseStep.BOOKS -> Unit
        }
    }

    private fun goToBook(book: BiblePositionBookDescriptor) {
        scope.launch {
            val reference = resolveBookStartReference(
                structure = currentStructure,
                module = stateFlow.value.moduleAbbreviation,
                book = book,
            ) ?: return@launch
            applyReference(reference)
        }
    }

    private fun showBooks() {
        // Entry mode has no browse steps to show.
        if (activeSelectionMode() == BiblePositionSelectionMode.ENTRY) return
        updateState { state ->
            state.copy(
                browseStep = BrowseStep.BOOKS,
                verseNumbers = emptyList(),
            )
        }
        recomputeDerivedState()
    }

    private fun showChapters() {
        when (activeSelectionMode()) {
            BiblePositionSelectionMode.ENTRY -> Unit
            // Without a verse step the keypad shows verse 1 in place of the stored verse.
            BiblePositionSelectionMode.KEYPAD -> updateState { state ->
                state.copy(
                    browseStep = BrowseStep.CHAPTERS,
                    selectedVerseNumber = verseNumberForKeypadDisplay(state.selectedVerseNumber),
                )
            }
            BiblePositionSelectionMode.BROWSE -> updateState { it.copy(browseStep = BrowseStep.CHAPTERS) }
        }
        recomputeDerivedState()
        updateKeypadReference()
    }

    private fun refreshRequireVerseSelection() {
        requireVerseSelection =
            callerRequiresVerseSelection && profilePrefs.bible.interaction.suggestingVerseSelection
    }

    /** Without a verse step the keypad shows verse 1. */
    private fun verseNumberForKeypadDisplay(storedVerseNumber: Int?): Int =
        storedVerseNumber?.takeIf { requireVerseSelection } ?: 1

    private fun entryTextChanged(text: String) {
        // The invalid flag is cleared on each edit; validateEntryText then checks the new text.
        updateState { state -> state.copy(entryText = text, invalidVerse = false) }
        recomputeDerivedState()
        validateEntryText()
    }

    private fun selectChapter(chapterNumber: Int) {
        // Without a verse step, picking a chapter goes straight to the chapter's start.
        if (!requireVerseSelection) {
            goToChapter(chapterNumber)
            return
        }
        val bookLastPosition = profilePrefs.bible.position.lastPositionsByBook[stateFlow.value.selectedBookNumber]
        // The verse is the book's last verse if it lies in this chapter, else 1, and it is null
        // while the verse list is empty.
        updateState { state ->
            state.copy(
                selectedChapterNumber = chapterNumber,
                selectedVerseNumber = (bookLastPosition
                    ?.takeIf { it.chapterNumber == chapterNumber }
                    ?.verseNumber
                    ?: 1).takeIf { state.verseNumbers.isNotEmpty() },
                browseStep = BrowseStep.VERSES,
                invalidVerse = false,
            )
        }
        recomputeDerivedState()
        loadVerses()
        updateKeypadReference()
    }

    private fun goToChapter(chapterNumber: Int) {
        val bookNumber = stateFlow.value.selectedBookNumber
        // With no book selected there is no chapter to resolve.
        if (bookNumber <= 0) return
        scope.launch {
            val reference = resolveChapterStartReference(
                structure = currentStructure,
                module = stateFlow.value.moduleAbbreviation,
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
            ) ?: return@launch
            applyReference(reference)
        }
    }

    private fun selectVerse(verseNumber: Int) {
        val state = stateFlow.value
        // Without a selected book and chapter no reference can be built.
        val book = state.selectedBook ?: return
        val chapterNumber = state.selectedChapterNumber ?: return
        applyReference(
            BibleReference(
                bookNumber = book.bookNumber,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
            ),
        )
    }

}
