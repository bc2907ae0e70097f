/*
 * Keeps the Bible position selection state in a shared MutableStateFlow and loads the structure
 * behind it: books for the module, then chapters for the selected book, then verse maximums and
 * verses. Each load runs in a coroutine launched on the injected scope and is held in a job field,
 * so a new request cancels the one still running. Most steps change state through updateState and
 * then call recomputeDerivedState. When books finish loading, the active selection mode picks the
 * next step: entry mode localizes and validates the text, and keypad mode loads chapters or
 * refreshes the keypad reference.
 */
package ua.fenvovan.mp.feature.bible.position

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.versification.CurrentVersificationStructure
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

// Non-visual state holder for biblePositionSelection.
class BiblePositionSelectionViewModel(
    private val scope: CoroutineScope,
    private val stateFlow: MutableStateFlow<BiblePositionSelectionState>,
    private val state: StateFlow<BiblePositionSelectionState>,
    private val currentStructure: CurrentVersificationStructure,
) {

    // When true, the keypad goes straight to verse entry for single-chapter books.
    private var requireVerseSelection = false

    // Cancellable jobs for structural loading.
    private var booksJob: Job? = null
    private var chaptersJob: Job? = null
    /**
     * Backspace clears digits only in the part the keypad is editing. The derived state, verses
     * and keypad reference are then refreshed so they match the shorter number.
     */
    private fun handleKeypadBackspace() {
        when (stateFlow.value.keypadPhase) {
            KeypadNumberPart.VERSE -> updateState { current -> clearVerseKeypadDigits(current) }

            KeypadNumberPart.CHAPTER -> updateState { current -> clearChapterKeypadDigits(this, current) }
        }
        recomputeDerivedState()
        loadVerses()
        updateKeypadReference()
    }


    // True when verse selection is required and the book has only one chapter.
    private fun shouldForceVerseEntry(state: BiblePositionSelectionState): Boolean {
        // For example, with requireVerseSelection true, chapters [1] give true, while [1, 2] or an
        // empty list give false.
        return requireVerseSelection && state.chapterNumbers.size == 1
    }



    private fun loadBooks() {
        // Cancelling first keeps a slower load for an earlier module from overwriting the newer
        // book list.
        booksJob?.cancel()
        booksJob = scope.launch {
            updateState {
                it.copy(
                    booksLoading = true,
                )
            }
            recomputeDerivedState()
            // The module is read after the loading flag is set, so the load targets the module
            // current at that moment.
            val targetModuleAbbreviation = stateFlow.value.moduleAbbreviation
            // coroutineScope suspends until every child that loadBooksForModule launches has
            // finished, so the flag below is cleared only after the books are in.
            coroutineScope {
                loadBooksForModule(targetModuleAbbreviation)
            }

            updateState {
                it.copy(
                    booksLoading = false,
                )
            }
            // This must follow clearing booksLoading, because validateSelectedBookNumber does
            // nothing while books are loading.
            validateSelectedBookNumber()
            recomputeDerivedState()
            when (activeSelectionMode()) {
                BiblePositionSelectionMode.ENTRY -> {
                    localizeEntryText()
                    validateEntryText()
                }
                BiblePositionSelectionMode.KEYPAD -> {
                    if (stateFlow.value.selectedBookNumber > 0) {
                        // loadChapters only launches its own job, so the resume and auto-jump
                        // calls below may run before chapters arrive.
                        loadChapters()
                    } else {
                        updateKeypadReference()
                    }
                }
                BiblePositionSelectionMode.BROWSE -> Unit
            }

            applyResumeIfPending()
            applyAutoJumpToVerseSelectionIfPending()
        }
    }


    // Clear selectedBookNumber once books are loaded if it is not among them.
    private fun validateSelectedBookNumber() {
        val currentState = stateFlow.value
        // For example, a selected book 19 that is missing from the loaded books gets cleared. A
        // number of 0 or less means nothing is selected and is left as is.
        if (!currentState.booksLoading &&
            currentState.selectedBookNumber > 0 &&
            currentState.books.none { it.bookNumber == currentState.selectedBookNumber }
        ) {
            updateState {
                clearSelectedBookNumber(it)
            }
        }
    }

    private fun loadChapters() {
        chaptersJob?.cancel()
        chaptersJob = scope.launch {
            // One snapshot supplies both module and book, so state changes during the query don't
            // change which book is listed.
            val currentState = stateFlow.value

            updateState {
                it.copy(
                    chaptersLoading = currentState.selectedBookNumber > 0,
                )
            }
            recomputeDerivedState()

            val chapterNumbers = if (currentState.selectedBookNumber > 0) {
                // runCatching also catches CancellationException. Rethrowing it lets a cancelled
                // job stop instead of writing an empty chapter list. Any other failure yields an
                // empty list.
                runCatching {
                    currentStructure.listChapterNumbers(
                        moduleAbbreviation = currentState.moduleAbbreviation,
                        bookNumber = currentState.selectedBookNumber,
                    )
                }.onFailure { if (it is CancellationException) throw it }
                    .getOrDefault(emptyList())
            } else {
                emptyList()
            }

            updateState { state ->
                val selectedChapterNumber = state.selectedChapterNumber?.takeIf { it in chapterNumbers }
                // Digits are kept if they parse to an existing chapter, otherwise they fall back
                // to the first one. For example, "7" with chapters 1..5 becomes "1", and with no
                // chapters it becomes "".
                val nextKeypadChapterDigits =
                    state.keypadChapterDigits.takeIf { it.toIntOrNull() in chapterNumbers }
                        ?: chapterNumbers.firstOrNull()?.toString().orEmpty()
                val nextState = state.copy(
                    chaptersLoading = false,
                    chapterNumbers = chapterNumbers,
                    selectedChapterNumber = selectedChapterNumber,
                    keypadChapterDigits = nextKeypadChapterDigits,
                    selectedVerseNumber = if (selectedChapterNumber != null) state.selectedVerseNumber else null,
                )
                if (activeSelectionMode() == BiblePositionSelectionMode.KEYPAD && shouldForceVerseEntry(nextState)) {
                    nextState.copy(
                        keypadPhase = KeypadNumberPart.VERSE,
                        isKeypadAutoSwitchEnabled = true,
                    )
                } else {
                    nextState
                }
            }

            // Look up the verse maximum for the chapter entered on the keypad.
            if (activeSelectionMode() == BiblePositionSelectionMode.KEYPAD) {
                // Only digits that parse to a chapter in the freshly loaded list are used.
                stateFlow.value.keypadChapterDigits.toIntOrNull()
                    ?.takeIf { it in chapterNumbers }
                    ?.let { keypadChapterNumber ->
                        maxVerseNumberForKeypadChapter(keypadChapterNumber)
                    }
            }
            recomputeDerivedState()
            loadVerseMaximumsByChapter()

            // Verses are reloaded only while browsing is on the verses step.
            if (stateFlow.value.browseStep == BrowseStep.VERSES) {
                loadVerses()
            }
            updateKeypadReference()
        }
    }

}
