/*
 * Keeps the state of a Bible position picker in a MutableStateFlow and sends one-off commands,
 * such as a chosen reference or changed profile prefs, through a buffered channel. Work runs on a
 * Default-dispatcher scope. The entry text is first filled in from the current reference once
 * books are loaded, then checked with a 250 ms debounce through resolvePositionEntryText. Most
 * state changes are followed by recomputeDerivedState, which passes the whole state through
 * derivedState. Localization and validation each keep a single job, and a new call cancels the
 * previous one.
 */
package ua.fenvovan.mp.feature.bible.position

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.BibleBookChapter
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.versification.CurrentVersificationStructure
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class BiblePositionSelectionViewModel(
    private val recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    currentReference: BibleReference,
    currentStructure: CurrentVersificationStructure,
    profilePrefs: ProfilePrefs,
) {
    /**
     * SupervisorJob lets one failed child coroutine fail without cancelling the scope or its other
     * children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val stateFlow = MutableStateFlow(
        BiblePositionSelectionState(
            reference = currentReference,
        ),
    )
    /**
     * With BUFFERED capacity, send suspends only when the buffer is full, so each send is launched
     * in the scope rather than called directly.
     */
    private val commandsChannel = Channel<BiblePositionSelectionUiCommand>(Channel.BUFFERED)

    private var currentReference = currentReference
    private val currentStructure = currentStructure
    private var profilePrefs = profilePrefs
    /**
     * These jobs let a new localization or validation call cancel one that is still running, so an
     * older result cannot land after a newer one.
     */
    private var entryLocalizationJob: Job? = null
    private var entryValidationJob: Job? = null

    /**
     * Gives null when the module does not use native numbering or the bounds have no entry for the
     * selected book and this chapter. A stored maximum of 0 also becomes null because of takeIf.
     */
    private suspend fun nativeBoundsMaxVerseNumber(chapterNumber: Int): Int? {
        val state = stateFlow.value
        if (!currentStructure.usesNativeNumbering(state.moduleAbbreviation)) return null
        val bounds = referenceBounds(state.moduleAbbreviation)
        return bounds.maxVerseNumberByBookAndChapter.get(
            BibleBookChapter(
                bookNumber = state.selectedBookNumber,
                chapterNumber = chapterNumber,
            ),
        )?.takeIf { it > 0 }
    }

    private fun rememberKeypadVerseMaximum(
        chapterNumber: Int,
        maxVerseNumber: Int,
    ) {
        // A non-positive maximum is ignored. An unchanged value, for example 31 already stored for
        // chapter 3, returns early so the state is not rewritten.
        if (maxVerseNumber <= 0) return
        if (stateFlow.value.verseMaximumsByChapter[chapterNumber] == maxVerseNumber) return
        updateState {
            copy(
                verseMaximumsByChapter = verseMaximumsByChapter.plus(chapterNumber to maxVerseNumber),
            )
        }
    }

    private fun localizeEntryText() {
        entryLocalizationJob?.cancel()
        entryLocalizationJob = scope.launch {
            val current = stateFlow.value
            // Localization happens at most once: it stops if the user has typed, the text is
            // already localized, or no books are loaded yet.
            if (current.entryEditedByUser || current.entryLocalized || current.books.isEmpty()) return@launch
            val book = current.books.firstOrNull {
                it.bookNumber == currentReference.bookNumber
            } ?: return@launch
            updateState {
                // A missing verse number falls back to 1, so chapter 3 with no verse gives the
                // book abbreviation followed by "3:1".
                copy(
                    entryText = "${displayBookAbbreviation(book)} ${currentReference.chapterNumber}:${currentReference.verseNumber ?: 1}",
                    entryLocalized = true,
                )
            }
            recomputeDerivedState()
            // The new text must be validated again, because the earlier result was for the text
            // before localization.
            validateEntryText()
        }
    }

    private fun validateEntryText() {
        entryValidationJob?.cancel()
        entryValidationJob = scope.launch {
            val current = stateFlow.value
            val sourceText = current.entryText
            // The initial entry is still waiting for the book list, so it stays pending.
            if (!current.entryEditedByUser && !current.entryLocalized && current.booksLoading) {
                updateState {
                    copy(
                        validatedEntryText = sourceText,
                        entryResolution = PositionEntryResolution.Pending,
                    )
                }
                recomputeDerivedState()
                return@launch
            }
            // Blank text skips the pending state and the delay, and is resolved at once.
            if (sourceText.isNotBlank()) {
                updateState {
                    copy(
                        validatedEntryText = sourceText,
                        entryResolution = PositionEntryResolution.Pending,
                    )
                }
                recomputeDerivedState()
                // Debounce typing before resolving the entry.
                delay(250)
            }
            // If the text changed during the delay, this result would be stale, so it is dropped.
            if (stateFlow.value.entryText != sourceText) return@launch
            // The module, language and books come from the snapshot taken before the delay, not
            // from the current state.
            val resolution = resolvePositionEntryText(
                currentStructure = currentStructure,
                recognizeBibleReferences = recognizeBibleReferences,
                moduleAbbreviation = current.moduleAbbreviation,
                moduleLanguage = current.moduleLanguage,
                text = sourceText,
                books = current.books,
            )
            updateState {
                copy(
                    validatedEntryText = sourceText,
                    entryResolution = resolution,
                )
            }
            recomputeDerivedState()
        }
    }

    private fun recomputeDerivedState() {
        updateState {
            derivedState(this)
        }
    }

    private fun applyReference(reference: BibleReference) {
        val moduleAbbreviation = stateFlow.value.moduleAbbreviation
        // The module abbreviation is read before launching, so the command uses the module that
        // was active at the time of the call.
        scope.launch {
            commandsChannel.send(BiblePositionSelectionUiCommand.ReferenceSelected(reference.withModule(moduleAbbreviation)))
        }
    }

    private fun updateProfileContent(
        transform: ProfilePrefs.() -> ProfilePrefs,
    ) {
        // The local copy is replaced before the command is sent, so the recomputation below and
        // later transforms see the new prefs.
        val updated = profilePrefs.transform()
        profilePrefs = updated
        scope.launch {
            commandsChannel.send(BiblePositionSelectionUiCommand.UpdateProfileContent(updated))
        }
        recomputeDerivedState()
    }

    private fun updateState(
        transform: BiblePositionSelectionState.() -> BiblePositionSelectionState,
    ) {
        // update retries the transform when there is concurrent writes, so a transform may run
        // more than once and should have no side effects.
        stateFlow.update { it.transform() }
    }

    companion object {
        private fun withBookQuery(
            event: BiblePositionSelectionUiEvent,
            state: BiblePositionSelectionState,
        ): BiblePositionSelectionState {
            // The cast throws ClassCastException for any other event type.
            event as BiblePositionSelectionUiEvent.BookQueryChanged
            return state.copy(
                bookQuery = event.query,
            )
        }
    }
}
