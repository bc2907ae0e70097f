/*
 * Holds two flags and a set of private helpers that each take a BiblePositionSelectionState and
 * return a changed copy: verse-entry and digit steps, keypad part selection, backspace resets,
 * clearing the book, and caching verse data per chapter. The helpers read the view model's flags
 * and selection mode through a passed-in instance rather than changing any state of their own.
 * recomputeDerivedState is the step that pulls it together: from the raw selection fields and the
 * active mode it fills the derived fields, which are the references, whether apply is enabled, the
 * book-selection flags and the keypad chapter and verse maxima.
 */
package ua.fenvovan.mp.feature.bible.position

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetMemberships
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

class BiblePositionSelectionViewModel {
    /**
     * Read by applyBackspaceFinalState: when true, backspace leaves the current verse and its
     * digits in place instead of resetting them to 1.
     */
    private var requireVerseSelection = false

    /**
     * Copied into every recomputed state as entryPopupActive, so the state reflects this flag only
     * after recomputeDerivedState runs.
     */
    private var entryPopupActive = false

    // ── State transition helpers ──────────────────────────────────────────────

    /** Moves the keypad to the verse part; the typed chapter is kept only if the book has it. */
    private fun applyVerseEntryState(state: BiblePositionSelectionState): BiblePositionSelectionState {
        val part = KeypadNumberPart.VERSE
        // Digits that do not parse, or name a chapter the book lacks, give null; for example "12"
        // with chapters 1..10 clears selectedChapterNumber.
        val chapterNumber = state.keypadChapterDigits.toIntOrNull()?.takeIf { it in state.chapterNumbers }
        return state.copy(
            selectedChapterNumber = chapterNumber,
            activePart = part,
            isEditingField = true,
        )
    }

    /** After pressing a digit in the Verse field. */
    private fun applyVerseDigitEnteredState(chapterNumber: Int, verseNumber: Int, candidate: String, state: BiblePositionSelectionState): BiblePositionSelectionState {
        // Stores the chapter, the verse and the typed verse digits together, so the selection and
        // the keypad text match; isEditingField is turned off here.
        return state.copy(
            activePart = KeypadNumberPart.VERSE,
            isEditingField = false,
            selectedChapterNumber = chapterNumber,
            selectedVerseNumber = verseNumber,
            keypadVerseDigits = candidate,
        )
    }

    /** After selecting a keypad part; the chapter part turns into the verse part when verse entry is forced. */
    private fun applyEntryPartSelectionState(part: KeypadNumberPart, viewModel: BiblePositionSelectionViewModel, state: BiblePositionSelectionState): BiblePositionSelectionState {
        // Only CHAPTER is redirected, and only when shouldForceVerseEntry says so; VERSE and other
        // parts pass through unchanged.
        val resolvedPart = if (part == KeypadNumberPart.CHAPTER && viewModel.shouldForceVerseEntry(state)) KeypadNumberPart.VERSE else part
        val rawChapter = state.keypadChapterDigits.toIntOrNull()
        // Unlike applyVerseEntryState, an unusable chapter entry keeps the existing
        // selectedChapterNumber; for example digits "" with chapter 3 selected keeps 3.
        val chapterNumber = (if (rawChapter != null && rawChapter in state.chapterNumbers) rawChapter else null)
            ?: state.selectedChapterNumber
        return state.copy(
            activePart = resolvedPart,
            isEditingField = true,
            selectedChapterNumber = chapterNumber,
        )
    }

    /** After backspace: the verse falls back to 1. */
    private fun applyBackspaceResetState(state: BiblePositionSelectionState): BiblePositionSelectionState =
        state.copy(
            selectedVerseNumber = 1,
            keypadVerseDigits = "1",
            isEditingField = true,
        )

    /** After backspace: the chapter falls back to 1 (or the first chapter), the verse to 1 unless a verse is required. */
    private fun applyBackspaceFinalState(viewModel: BiblePositionSelectionViewModel, state: BiblePositionSelectionState): BiblePositionSelectionState {
        val chapterNumber = when {
            // Chapter 1 is preferred; otherwise the first listed chapter is used, so [5, 6] gives
            // 5, and an empty list gives null.
            1 in state.chapterNumbers -> 1
            else -> state.chapterNumbers.firstOrNull()
        }
        // With no chapters at all, the selection is null but the keypad still shows "1".
        val chapterDigits = chapterNumber?.toString() ?: "1"
        // The verse and its digits are chosen by the same flag, so they stay consistent with each
        // other.
        val verse = if (viewModel.requireVerseSelection) {
            state.selectedVerseNumber
        } else {
            1
        }
        val verseDigits = if (viewModel.requireVerseSelection) {
            state.keypadVerseDigits
        } else {
            "1"
        }
        return state.copy(
            keypadChapterDigits = chapterDigits,
            keypadVerseDigits = verseDigits,
            isEditingField = true,
            selectedChapterNumber = chapterNumber,
            selectedVerseNumber = verse,
        )
    }

    /** Clears the selected book, chapter and verse. */
    private fun applyClearedBookState(state: BiblePositionSelectionState): BiblePositionSelectionState =
        state.copy(
            selectedBookNumber = 0,
            selectedChapterNumber = null,
            selectedVerseNumber = null,
        )

    /** Caches the verse numbers loaded for a keypad chapter. */
    private fun withKeypadVerseNumbers(chapterNumber: Int, loadedVerseNumbers: List<Int>, state: BiblePositionSelectionState): BiblePositionSelectionState =
        state.copy(
            keypadVerseNumbersByChapter = state.keypadVerseNumbersByChapter + (chapterNumber to loadedVerseNumbers),
        )

    /** Caches the highest verse number of a chapter. */
    private fun withKeypadVerseMaximum(chapterNumber: Int, maxVerseNumber: Int, state: BiblePositionSelectionState): BiblePositionSelectionState =
        state.copy(
            verseMaximumsByChapter = state.verseMaximumsByChapter + (chapterNumber to maxVerseNumber),
        )

    /** Re-computes derived fields (references, entryResolution, isBookSelection, …). */
    private fun recomputeDerivedState(viewModel: BiblePositionSelectionViewModel, current: BiblePositionSelectionState): BiblePositionSelectionState {
        // If no loaded book carries selectedBookNumber (for example 0 after
        // applyClearedBookState), selectedBook is null and there is no browse reference.
        val selectedBook = current.books.firstOrNull { it.bookNumber == current.selectedBookNumber }
        // Without a selected chapter, browsing falls back to the book's first listed chapter.
        val browseChapterNumber = current.selectedChapterNumber ?: current.chapterNumbers.firstOrNull()
        val pickReference = if (selectedBook != null) {
            // A selected verse that is not in the current chapter's verse list is replaced by
            // defaultVerseNumber of that list.
            val verseNumber = current.selectedVerseNumber?.takeIf { it in current.verseNumbers } ?: defaultVerseNumber(current.verseNumbers)
            if (browseChapterNumber != null && verseNumber != null) {
                BibleReference(selectedBook.bookNumber, browseChapterNumber, verseNumber)
            } else {
                null
            }
        } else {
            null
        }
        // A resolution computed for different text than the current entry is treated as Pending,
        // so a reference from old text can never be applied.
        val staleResolution = current.entryResolutionText != current.entryText
        val effectiveResolution = if (staleResolution) PositionEntryResolution.Pending else current.entryResolution
        val entryReference = (effectiveResolution as? PositionEntryResolution.Valid)?.reference
        val entryApplyEnabled = entryReference != null
        // Each mode takes its reference from its own source: the valid entry resolution, the
        // keypad reference, or the browse pick.
        val modelSelectedReference = when (viewModel.activeSelectionMode()) {
            BiblePositionSelectionMode.ENTRY -> entryReference
            BiblePositionSelectionMode.KEYPAD -> current.keypadReference
            BiblePositionSelectionMode.BROWSE -> pickReference
        }
        // Only ENTRY mode gates apply on a valid resolution; KEYPAD and BROWSE always allow it.
        val applyEnabled = when (viewModel.activeSelectionMode()) {
            BiblePositionSelectionMode.ENTRY -> entryApplyEnabled
            BiblePositionSelectionMode.KEYPAD -> true
            BiblePositionSelectionMode.BROWSE -> true
        }
        // Browse counts as choosing a book either at the BOOKS step or whenever no matching book
        // is found.
        val atBooksStep = current.browseStep == BrowseStep.BOOKS || selectedBook == null
        val isKeypadBookSelection = viewModel.activeSelectionMode() == BiblePositionSelectionMode.KEYPAD
        val isBrowseBookSelection = viewModel.activeSelectionMode() == BiblePositionSelectionMode.BROWSE && atBooksStep
        val isBookSelection = isBrowseBookSelection || isKeypadBookSelection
        // True when any loaded book number lies outside BookSetMemberships.allCanonical.
        val hasApocryphaBooks = current.books.any { it.bookNumber !in BookSetMemberships.allCanonical }
        val showBackButton = viewModel.activeSelectionMode() == BiblePositionSelectionMode.BROWSE && current.browseStep != BrowseStep.BOOKS
        val keypadMaxChapter = maxContentNumber(current.chapterNumbers)
        val keypadChapterDigits = current.keypadChapterDigits.toIntOrNull()
        val keypadMaxVerse = if (keypadChapterDigits != null) {
            // The verse maximum is looked up in order: the cached verse list for the keypad
            // chapter, then the current verse list (only if that chapter is the selected one),
            // then a cached positive maximum. For example, with no list cached and a stored
            // maximum of 31, the result is 31; with nothing found, it is null.
            val fromVerseList = current.keypadVerseNumbersByChapter[keypadChapterDigits]
                ?.takeIf { it.isNotEmpty() }
                ?: current.verseNumbers.takeIf { current.selectedChapterNumber == keypadChapterDigits && it.isNotEmpty() }
            fromVerseList?.let { maxContentNumber(it) }
                ?: current.verseMaximumsByChapter[keypadChapterDigits]?.takeIf { it > 0 }
        } else null
        // chapterNavOpen needs a book number above 0; in KEYPAD mode it opens without waiting,
        // otherwise only once chapters have finished loading and at least one exists.
        return current.copy(
            mode = viewModel.activeSelectionMode(),
            entryPopupActive = viewModel.entryPopupActive,
            selectedBook = selectedBook,
            browseReference = pickReference,
            entryReference = entryReference,
            selectedReference = modelSelectedReference,
            headerApplyEnabled = applyEnabled,
            entryGoEnabled = entryApplyEnabled,
            entryResolution = effectiveResolution,
            isKeypadBookSelection = isKeypadBookSelection,
            isPickBookSelection = isBrowseBookSelection,
            isBookSelection = isBookSelection,
            pickSubMode = when(viewModel.activeSelectionMode()){
                BiblePositionSelectionMode.BROWSE -> BiblePositionSelectionMode.BROWSE
                BiblePositionSelectionMode.KEYPAD -> BiblePositionSelectionMode.KEYPAD
                // ENTRY mode keeps the previous pickSubMode, so the last browse or keypad choice
                // survives while the text entry is in use.
                BiblePositionSelectionMode.ENTRY -> current.pickSubMode
            },
            maxChapterNumber = keypadMaxChapter,
            maxVerseNumber = keypadMaxVerse,
            chapterNavOpen = current.selectedBookNumber > 0 && (viewModel.activeSelectionMode() == BiblePositionSelectionMode.KEYPAD || (!current.chaptersLoading && current.chapterNumbers.isNotEmpty())),
            hasApocryphaBooks = hasApocryphaBooks,
            canNavigateBack = showBackButton,
        )
    }

}
