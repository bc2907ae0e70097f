/*
 * Pure helpers in the companion object turn a BiblePositionSelectionState or ProfilePrefs into an
 * updated copy, and none of them mutates its input. The prefs helpers rebuild the nested
 * prefs.bible.position value to change one position setting, and most read the new value by
 * casting the event to one specific subtype. The state helpers move the browse step between BOOKS,
 * CHAPTERS and VERSES, and keep the selected numbers and keypad digit strings in step with each
 * other. Helpers that need the view model's private fields, such as currentReference or
 * requireVerseSelection, take the instance as a parameter, so currentReference must be assigned
 * before openState runs.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLastPosition
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

@StabilityInferred(parameters = 0)
class BiblePositionSelectionViewModel {

    /**
     * Read only by selectBookState: when true, picking a book restores that book's last verse;
     * when false, the verse becomes 1.
     */
    private var requireVerseSelection: Boolean = false
    /**
     * lateinit, so openState throws UninitializedPropertyAccessException if it runs before this is
     * assigned.
     */
    private lateinit var currentReference: BibleReference

    /**
     * A companion object may read private members of its class, which is how these helpers reach
     * currentReference and requireVerseSelection through a passed-in instance.
     */
    companion object {
        /**
         * The event must be ShowVerseCountsWhenSelectingChapterChanged; any other subtype makes
         * the cast throw ClassCastException.
         */
        private fun showVerseCountsChanged(
            event: BiblePositionSelectionUiEvent,
            prefs: ProfilePrefs
        ): ProfilePrefs =
            prefs.copy(
                bible = prefs.bible.copy(
                    position = prefs.bible.position.copy(
                        showVerseCountsWhenSelectingChapter =
                            (event as BiblePositionSelectionUiEvent.ShowVerseCountsWhenSelectingChapterChanged).showVerseCounts
                    )
                )
            )

        /**
         * Drops only verseCounts and leaves every other field, including step and selections, as
         * it was.
         */
        private fun resetStateForEvent(state: BiblePositionSelectionState): BiblePositionSelectionState =
            state.copy(
                verseCounts = emptyMap()
            )

        /**
         * Like the other prefs helpers, this copies three levels (prefs, bible, position) so that
         * only showButtonsBackground changes; the event must be ShowButtonsBackgroundChanged.
         */
        private fun buttonsBackgroundChanged(
            event: BiblePositionSelectionUiEvent,
            prefs: ProfilePrefs
        ): ProfilePrefs =
            prefs.copy(
                bible = prefs.bible.copy(
                    position = prefs.bible.position.copy(
                        showButtonsBackground =
                            (event as BiblePositionSelectionUiEvent.ShowButtonsBackgroundChanged).showButtonsBackground
                    )
                )
            )

        /**
         * The event must be FitAllButtonsWithoutScrollingChanged, otherwise the cast throws.
         */
        private fun fitAllButtonsChanged(
            event: BiblePositionSelectionUiEvent,
            prefs: ProfilePrefs
        ): ProfilePrefs =
            prefs.copy(
                bible = prefs.bible.copy(
                    position = prefs.bible.position.copy(
                        fitAllButtonsWithoutScrolling =
                            (event as BiblePositionSelectionUiEvent.FitAllButtonsWithoutScrollingChanged).fitAll
                    )
                )
            )

        /**
         * The event must be NewTestamentFromNewLineChanged, otherwise the cast throws.
         */
        private fun newTestamentFromNewLineChanged(
            event: BiblePositionSelectionUiEvent,
            prefs: ProfilePrefs
        ): ProfilePrefs =
            prefs.copy(
                bible = prefs.bible.copy(
                    position = prefs.bible.position.copy(
                        startNewTestamentFromNewLine =
                            (event as BiblePositionSelectionUiEvent.NewTestamentFromNewLineChanged).fromNewLine
                    )
                )
            )

        /**
         * The event must be ShowApocryphaIfPresentChanged, otherwise the cast throws.
         */
        private fun apocryphaIfPresentChanged(
            event: BiblePositionSelectionUiEvent,
            prefs: ProfilePrefs
        ): ProfilePrefs =
            prefs.copy(
                bible = prefs.bible.copy(
                    position = prefs.bible.position.copy(
                        showApocryphaIfPresent =
                            (event as BiblePositionSelectionUiEvent.ShowApocryphaIfPresentChanged).showApocrypha
                    )
                )
            )

        /**
         * The event must be BookLayoutChanged, otherwise the cast throws.
         */
        private fun bookLayoutChanged(
            event: BiblePositionSelectionUiEvent,
            prefs: ProfilePrefs
        ): ProfilePrefs =
            prefs.copy(
                bible = prefs.bible.copy(
                    position = prefs.bible.position.copy(
                        bookLayout = (event as BiblePositionSelectionUiEvent.BookLayoutChanged).layout
                    )
                )
            )

        /**
         * Clears entryText only; fastEntryText and its resolution stay as they were.
         */
        private fun entryTextCleared(state: BiblePositionSelectionState): BiblePositionSelectionState =
            state.copy(entryText = "")

        /**
         * Gives the same result as modeChangedPrefs called with BROWSE.
         */
        private fun browseModeApplied(prefs: ProfilePrefs): ProfilePrefs =
            prefs.copy(
                bible = prefs.bible.copy(
                    position = prefs.bible.position.copy(
                        selectionMode = BiblePositionSelectionMode.BROWSE
                    )
                )
            )

        /**
         * keepBooks decides whether the loaded book list and moduleLanguage survive reopening;
         * booksLoading is set to its inverse, so a cleared list is shown as loading.
         */
        private fun openState(
            event: BiblePositionSelectionUiEvent.Open,
            keepBooks: Boolean,
            booksOrderChanged: Boolean,
            viewModel: BiblePositionSelectionViewModel,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState {
            // Computed from currentReference before the copy, so the fast-entry field can show the
            // current position as its default while fastEntryText is empty.
            val fastEntryDefaultText = toFastPositionEntryText(viewModel.currentReference)
            // The empty fastEntryText is paired with Invalid(EMPTY) so the resolution matches the
            // text. The keypad starts in the CHAPTER phase with digits taken from the current
            // reference; chapter 3, for example, gives keypadChapterDigits "3".
            return state.copy(
                moduleAbbreviation = event.moduleAbbreviation,
                moduleLanguage = if (keepBooks) state.moduleLanguage else "",
                entryPopup = event.entryPopup,
                books = if (keepBooks) {
                    // Re-sorts the kept books only when the profile's book order has changed;
                    // otherwise the existing list is reused unchanged.
                    if (booksOrderChanged) event.profilePrefs.bookSets.booksOrder().sorted(state.books) else state.books
                } else {
                    // The caller has to reload the books, because booksLoading is true in this
                    // branch.
                    emptyList()
                },
                booksLoading = !keepBooks,
                entryText = "",
                step = BrowseStep.BOOKS,
                selectedBookNumber = viewModel.currentReference.bookNumber,
                selectedChapterNumber = viewModel.currentReference.chapterNumber,
                selectedVerseNumber = viewModel.verseNumberForKeypadDisplay(
                    viewModel.currentReference.verseNumber
                ),
                chapterNumbers = emptyList(),
                chapterNumbersLoading = false,
                verseNumbers = emptyList(),
                verseNumbersLoading = false,
                verseCounts = emptyMap(),
                fastEntryText = "",
                fastEntryResetCursorOnTextChange = false,
                fastEntryCursorToEnd = false,
                fastEntryDefaultText = fastEntryDefaultText,
                fastEntryResolution = PositionEntryResolution.Invalid(PositionEntryError.EMPTY),
                keypadChapterDigits = viewModel.currentReference.chapterNumber.toString(),
                keypadVerseDigits = viewModel.verseNumberForKeypadDisplay(
                    viewModel.currentReference.verseNumber
                ).toString(),
                keypadPhase = KeypadNumberPart.CHAPTER,
                keypadAutoSubmitVerseEnabled = true,
                keypadOverflowAfterVerseDigit = false,
                chapterVerseCounts = emptyMap(),
                pendingScrollTargetBookNumber = null
            )
        }

        /**
         * Restores the step and selections from the Resume payload and copies its keypad digit
         * strings as they are, without recomputing them from the numbers.
         */
        private fun applyResume(
            resume: BiblePositionSelectionUiEvent.Open.Resume,
            browseStep: BrowseStep,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                step = browseStep,
                selectedBookNumber = resume.bookNumber,
                selectedChapterNumber = resume.chapterNumber,
                selectedVerseNumber = resume.verseNumber,
                keypadChapterDigits = resume.keypadChapterDigits,
                keypadVerseDigits = resume.keypadVerseDigits,
                keypadPhase = resume.keypadPhase,
                keypadAutoSubmitVerseEnabled = true
            )

        /**
         * Moves to the verse list but leaves the keypad fields untouched, unlike autoJumpChapters.
         * The chapter comes from the parameter rather than from reference.chapterNumber.
         */
        private fun autoJumpVerses(
            reference: BibleReference,
            chapterNumber: Int,
            verseNumberForCurrentChapter: Int,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                step = BrowseStep.VERSES,
                selectedBookNumber = reference.bookNumber,
                selectedChapterNumber = chapterNumber,
                selectedVerseNumber = verseNumberForCurrentChapter
            )

        /**
         * Also seeds the keypad and puts it in the VERSE phase, so the next digit edits the verse:
         * chapter 5 and verse 12 give "5" and "12".
         */
        private fun autoJumpChapters(
            reference: BibleReference,
            chapterNumber: Int,
            verseNumberForCurrentChapter: Int,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                step = BrowseStep.CHAPTERS,
                selectedBookNumber = reference.bookNumber,
                selectedChapterNumber = chapterNumber,
                selectedVerseNumber = verseNumberForCurrentChapter,
                keypadChapterDigits = chapterNumber.toString(),
                keypadVerseDigits = verseNumberForCurrentChapter.toString(),
                keypadPhase = KeypadNumberPart.VERSE,
                keypadAutoSubmitVerseEnabled = true
            )

        /**
         * Sorts the currentBooks argument rather than state.books, so the caller chooses which
         * list gets reordered.
         */
        private fun syncBooks(
            content: ProfilePrefs,
            currentBooks: List<BiblePositionBookDescriptor>,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                books = content.bookSets.booksOrder().sorted(currentBooks)
            )

        /**
         * Despite the name, this leaves books untouched and clears only verseCounts.
         */
        private fun clearBooks(state: BiblePositionSelectionState): BiblePositionSelectionState =
            state.copy(
                verseCounts = emptyMap()
            )

        /**
         * Returns to BOOKS and empties the chapter, verse and keypad data. It keeps books, module
         * fields, the selected numbers and the fast-entry fields, so a later openState with
         * keepBooks can reuse the list.
         */
        private fun closeState(state: BiblePositionSelectionState): BiblePositionSelectionState =
            state.copy(
                entryPopup = false,
                entryText = "",
                step = BrowseStep.BOOKS,
                chapterNumbers = emptyList(),
                chapterNumbersLoading = false,
                verseNumbers = emptyList(),
                verseNumbersLoading = false,
                verseCounts = emptyMap(),
                keypadChapterDigits = "",
                keypadVerseDigits = "",
                keypadPhase = KeypadNumberPart.CHAPTER,
                keypadAutoSubmitVerseEnabled = true,
                keypadOverflowAfterVerseDigit = false,
                chapterVerseCounts = emptyMap(),
                pendingScrollTargetBookNumber = null
            )

        /**
         * General form of browseModeApplied that writes any selection mode.
         */
        private fun modeChangedPrefs(
            mode: BiblePositionSelectionMode,
            prefs: ProfilePrefs
        ): ProfilePrefs =
            prefs.copy(
                bible = prefs.bible.copy(
                    position = prefs.bible.position.copy(
                        selectionMode = mode
                    )
                )
            )

        /**
         * A null chapter falls back to "1". The verse digits come from the state's current
         * selectedVerseNumber via verseNumberForKeypadDisplay.
         */
        private fun carryChapterNumber(
            chapterNumber: Int?,
            viewModel: BiblePositionSelectionViewModel,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                step = BrowseStep.BOOKS,
                keypadChapterDigits = (chapterNumber ?: 1).toString(),
                keypadVerseDigits = viewModel.verseNumberForKeypadDisplay(
                    state.selectedVerseNumber
                ).toString(),
                keypadPhase = KeypadNumberPart.CHAPTER,
                keypadAutoSubmitVerseEnabled = true
            )

        /**
         * Gives the same result as showBooksState: it changes only the step.
         */
        private fun resetNumbers(state: BiblePositionSelectionState): BiblePositionSelectionState =
            state.copy(
                step = BrowseStep.BOOKS
            )

        /**
         * Example: a last position of chapter 4 verse 7 selects chapter 4 and shows keypad digits
         * "4". With no last position, selectedChapterNumber is null and the keypad shows "1".
         */
        private fun selectBookState(
            book: BiblePositionBookDescriptor,
            bookLastPosition: BiblePositionBookLastPosition?,
            viewModel: BiblePositionSelectionViewModel,
            combinedSelection: Boolean,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                selectedBookNumber = book.bookNumber,
                selectedChapterNumber = bookLastPosition?.chapterNumber,
                selectedVerseNumber = if (viewModel.requireVerseSelection) {
                    // Restores the stored verse, which may be null when the book has no last
                    // position.
                    bookLastPosition?.verseNumber
                } else {
                    // Without required verse selection, the verse is fixed at 1 whatever the last
                    // position was.
                    1
                },
                step = if (combinedSelection) {
                    // In combined selection the step stays at BOOKS; otherwise it advances to the
                    // chapter list.
                    BrowseStep.BOOKS
                } else {
                    BrowseStep.CHAPTERS
                },
                verseNumbers = emptyList(),
                verseCounts = emptyMap(),
                keypadChapterDigits = (bookLastPosition?.chapterNumber ?: 1).toString(),
                keypadVerseDigits = viewModel.verseNumberForKeypadDisplay(
                    bookLastPosition?.verseNumber
                ).toString(),
                keypadPhase = KeypadNumberPart.CHAPTER,
                keypadAutoSubmitVerseEnabled = true,
                chapterVerseCounts = emptyMap()
            )

        private fun showBooksState(state: BiblePositionSelectionState): BiblePositionSelectionState =
            state.copy(
                step = BrowseStep.BOOKS
            )

        /**
         * Changes only the step; the chapter and verse lists are left for the caller to fill.
         */
        private fun showChaptersState(state: BiblePositionSelectionState): BiblePositionSelectionState =
            state.copy(
                step = BrowseStep.CHAPTERS
            )

        /**
         * shouldForceVerseEntry sees the state before this copy, and only keypadPhase and the
         * auto-submit flag are changed.
         */
        private fun showChaptersKeypad(
            viewModel: BiblePositionSelectionViewModel,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                keypadPhase = if (viewModel.shouldForceVerseEntry(state)) {
                    KeypadNumberPart.VERSE
                } else {
                    KeypadNumberPart.CHAPTER
                },
                keypadAutoSubmitVerseEnabled = true
            )

        /**
         * The verse is restored only when the book's last position is in the chosen chapter. With
         * a last position of 3:9, choosing chapter 3 gives verse 9, and choosing chapter 4 gives
         * null.
         */
        private fun selectChapterState(
            bookLastPosition: BiblePositionBookLastPosition?,
            chapterNumber: Int,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                selectedChapterNumber = chapterNumber,
                selectedVerseNumber = bookLastPosition
                    ?.takeIf { it.chapterNumber == chapterNumber }
                    ?.verseNumber,
                step = BrowseStep.VERSES
            )

        /**
         * Updates only the text and the cursor-reset flag; fastEntryResolution is not recomputed
         * here.
         */
        private fun entryTextState(
            text: String,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                fastEntryText = text,
                fastEntryResetCursorOnTextChange = true
            )

        /**
         * current is used only for the chapterNumbers check, and state is the value that is
         * copied. With candidate "12" and chapters 1 to 10, the digits show "12" but
         * selectedChapterNumber becomes null. The verse digits go back to "1" and auto-submit is
         * turned off.
         */
        private fun enterChapterDigitState(
            chapterNumber: Int?,
            candidate: String,
            current: BiblePositionSelectionState,
            state: BiblePositionSelectionState
        ): BiblePositionSelectionState =
            state.copy(
                // Only keep the chapter if the current book actually has it
                selectedChapterNumber = chapterNumber?.takeIf { current.chapterNumbers.contains(it) },
                selectedVerseNumber = null,
                keypadChapterDigits = candidate,
                keypadVerseDigits = "1",
                keypadAutoSubmitVerseEnabled = false
            )
    }
}
