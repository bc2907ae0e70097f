/*
 * Lets the user choose a Bible position in three ways: typed text that is resolved in the
 * background, chapter and verse digits entered on a keypad, or stepping through books, chapters
 * and verses. Every method reads and writes the shared state flow through updateState and follows
 * each change with recomputeDerivedState, so derived fields stay in line. Coroutines run in the
 * injected scope. The requireVerseSelection flag decides whether a finished chapter number opens
 * that chapter at once or moves the keypad on to verse entry.
 */
package ua.fenvovan.mp.feature.bible.position

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.versification.CurrentVersificationStructure
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

class BiblePositionSelectionViewModel(
    private val recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<BiblePositionSelectionState>,
    private val currentStructure: CurrentVersificationStructure
) {
    /**
     * Each new validation cancels the previous job, so a stale resolution does not keep running
     * alongside a newer one.
     */
    private var entryValidationJob: Job? = null
    /**
     * When false, keypad and browse selection end at the chapter level; when true, a chapter leads
     * on to verse entry.
     */
    private var requireVerseSelection = false

    private fun validateAndApplyEntry() {
        // The text is read before launching, so the pending state, the resolution and the final
        // check all use the same snapshot.
        val entryText = state.value.entryText
        entryValidationJob?.cancel()
        entryValidationJob = scope.launch {
            updateState {
                it.copy(
                    entryText = entryText,
                    entryResolution = PositionEntryResolution.Pending
                )
            }
            // Marking the entry Pending first lets the derived state reflect an unresolved entry
            // while resolution runs.
            recomputeDerivedState()

            val current = state.value
            // Module, language and book list come from the state after the pending update, not
            // from the earlier snapshot.
            val resolution = resolvePositionEntryText(
                currentStructure = currentStructure,
                recognizeBibleReferences = recognizeBibleReferences,
                selectedModuleAbbreviation = current.moduleAbbreviation,
                selectedModuleLanguage = current.moduleLanguage,
                text = entryText,
                books = current.books
            )
            updateState {
                it.copy(
                    entryText = entryText,
                    entryResolution = resolution
                )
            }
            recomputeDerivedState()
            // Apply only if the entry text has not changed meanwhile
            if (state.value.entryText == entryText) {
                (resolution as? PositionEntryResolution.Valid)?.reference?.let { applyReference(it) }
            }
        }
    }

    private fun applySelectedReference() {
        val current = state.value
        if (activeSelectionMode() == BiblePositionSelectionMode.KEYPAD) {
            // With no book chosen yet, confirming in keypad mode does nothing.
            if (current.selectedBookNumber <= 0) {
                return
            }
            if (!requireVerseSelection) {
                // Chapter fallback example: with chapters 1 to 50, typed "12" opens chapter 12.
                // Typed "99" falls back to the selected chapter, or else to the first chapter.
                val typedChapter = current.keypadChapterDigits.toIntOrNull()
                val chapterNumber = typedChapter?.takeIf { it in current.chapterNumbers }
                    ?: current.selectedChapterNumber
                    ?: current.chapterNumbers.firstOrNull()
                chapterNumber?.let(::goToChapter)
                return
            }
            current.selectedReference?.let(::applyReference)
            return
        }

        when {
            // In browse mode, confirming a step goes to the book or chapter. Only on the last step
            // is the full reference applied.
            current.browseStep == BrowseStep.BOOKS -> current.selectedBook?.let(::goToBook)
            current.browseStep == BrowseStep.CHAPTERS -> {
                val chapterNumber = current.selectedChapterNumber
                    ?: current.chapterNumbers.firstOrNull()
                chapterNumber?.let(::goToChapter)
            }
            else -> {
                current.selectedReference?.let(::applyReference)
            }
        }
    }

    private fun handleKeypadDigit(digit: Int) {
        val current = state.value
        // Digits are ignored without a book or while an earlier digit is still being processed.
        if (current.selectedBookNumber <= 0 || current.keypadDigitBusy) {
            return
        }
        scope.launch {
            updateState { it.copy(keypadDigitBusy = true) }
            recomputeDerivedState()
            // On failure the busy flag is cleared before rethrowing, so the keypad does not stay
            // locked.
            val reference = try {
                when (state.value.keypadPhase) {
                    KeypadNumberPart.CHAPTER -> enterChapterDigit(digit)
                    KeypadNumberPart.VERSE -> enterVerseDigit(digit)
                }
            } catch (error: Throwable) {
                updateState { it.copy(keypadDigitBusy = false) }
                recomputeDerivedState()
                throw error
            }
            updateState { it.copy(keypadDigitBusy = false) }
            recomputeDerivedState()
            if (reference != null) {
                // Short pause before the completed reference is applied
                delay(500)
                applyReference(reference)
            }
        }
    }

    private suspend fun enterChapterDigit(digit: Int): BibleReference? {
        val current = state.value
        val replacingExisting = current.keypadEntryReplacesValue
        // The digit either replaces the shown number or is appended. With "1" shown, a 5 gives
        // "15", or just "5" in replace mode.
        val candidate = if (replacingExisting && current.keypadChapterDigits.isNotEmpty()) {
            digit.toString()
        } else {
            current.keypadChapterDigits + digit
        }
        // If the candidate is rejected, an already valid chapter is kept while appending with
        // verse selection on. The same digit then becomes the first verse digit.
        if (!hasNumberPrefix(current.chapterNumbers, candidate)) {
            val existingChapterNumber = current.keypadChapterDigits.toIntOrNull()
            if (
                !replacingExisting
                && existingChapterNumber != null
                && current.chapterNumbers.contains(existingChapterNumber)
                && requireVerseSelection
            ) {
                beginVerseEntry()
                return enterVerseDigit(digit)
            }
            return null
        }

        val chapterNumber = candidate.toIntOrNull()
        updateState { enterChapterDigitUpdate(chapterNumber, candidate, current, it) }
        recomputeDerivedState()
        loadVerses()
        updateKeypadReference()
        // The chapter finishes early only when it is listed and canContinueNumber reports that no
        // longer chapter can follow. The chapter list is taken from the snapshot read before the
        // update.
        if (chapterNumber != null
            && chapterNumber in current.chapterNumbers
            && !canContinueNumber(current.chapterNumbers, candidate)
        ) {
            if (requireVerseSelection) {
                beginVerseEntry()
            } else {
                goToChapter(chapterNumber)
            }
        }
        return null
    }

    private fun beginVerseEntry() {
        updateState { beginVerseEntryUpdate(it) }
        recomputeDerivedState()
    }

    private suspend fun enterVerseDigit(digit: Int): BibleReference? {
        val current = state.value
        // Verse digits need a typed chapter that exists in the current chapter list.
        val chapterNumber = current.keypadChapterDigits.toIntOrNull() ?: return null
        if (chapterNumber !in current.chapterNumbers) {
            return null
        }

        val maxVerse = maxVerseNumberForKeypadChapter(chapterNumber) ?: return null
        // Same replace-or-append rule as for chapters, checked against the chapter's highest verse
        // number.
        val candidate = if (current.keypadEntryReplacesValue && current.keypadVerseDigits.isNotEmpty()) {
            digit.toString()
        } else {
            current.keypadVerseDigits + digit
        }
        if (!isValidKeypadNumberEntry(candidate, maxVerse)) {
            return null
        }

        val verseNumber = candidate.toIntOrNull() ?: return null

        updateState { enterVerseDigitUpdate(chapterNumber, verseNumber, candidate, it) }
        recomputeDerivedState()
        updateKeypadReference()

        // A reference is returned only once the verse entry is complete. handleKeypadDigit then
        // applies it after its pause, and null leaves the keypad waiting for more digits.
        return if (!isKeypadNumberEntryComplete(candidate, maxVerse)) {
            null
        } else {
            BibleReference(
                bookNumber = current.selectedBookNumber,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber
            )
        }
    }

    private fun selectKeypadPart(part: KeypadNumberPart) {
        // The verse part cannot be chosen when verse selection is not required.
        if (part == KeypadNumberPart.VERSE && !requireVerseSelection) {
            return
        }
        updateState { selectKeypadPartUpdate(part, this, it) }
        recomputeDerivedState()
        // Verses are reloaded because switching parts may change which chapter the keypad refers
        // to.
        loadVerses()
        updateKeypadReference()
    }

}
