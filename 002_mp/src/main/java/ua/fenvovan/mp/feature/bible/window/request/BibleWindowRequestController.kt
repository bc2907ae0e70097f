/*
 * Turns actions on the reader's verse selection into changes of the shared window state. There are
 * three kinds of change: reading-place prompts, a reading place waiting to be persisted, and
 * pending requests for comparing verses across modules, creating a memorize passage or adding text
 * to a note. Each handler reads a snapshot of the state, builds a target or request from it, and
 * writes the result back with copy inside update. Each pending field is reset to null only by its
 * matching clear method. Reading-place content and custom book sets are cached in this object and
 * feed the covering lookup and setTarget.
 */
package ua.fenvovan.mp.feature.bible.window.request

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.memorize.MemorizeBibleCreateRequest
import ua.fenvovan.mp.feature.note.AddSelectionToNoteRequest
import ua.fenvovan.mp.feature.readingplace.ReadingPlaceActionPrompt

/**
 * One-shot request handlers for the Bible reader window.
 *
 * Owns reading-place and memorize follow-up behavior.
 * All handlers operate on [BibleWindowStateStore.stateFlow] directly.
 */
internal class BibleWindowRequestController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val toNativeLoadReference: (moduleAbbreviation: String, current: BibleReference) -> BibleReferenceNative,
    private val moduleCatalogRepository: ModuleCatalogRepository?,
    private val compositeBibleModules: CompositeBibleModules,
    private val currentVersificationId: (moduleAbbreviation: String) -> String?,
) {
    /**
     * This is the store's own flow instance, so every update made here is seen by all observers of
     * the store.
     */
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow

    /** Sibling controllers, looked up from the view model on each access. */
    private val actionMode get() = viewModel.actionMode
    private val sharing get() = viewModel.sharing

    // ---- Reading-place prefs cache ----

    internal var readingPlaceContent: ReadingPlaceProfileContent = ReadingPlaceProfileContent.DEFAULT
    internal var readingPlaceCustomBookSets: List<CustomBookSet> = emptyList()

    /**
     * Replaces both cached values at once. Until this runs, setReadingPlaceFromActionMode works
     * with DEFAULT content and an empty list of custom book sets.
     */
    internal fun onReadingPlacePrefsSynced(event: BibleWindowUiEvent.ReadingPlacePrefsSynced) {
        readingPlaceContent = event.content
        readingPlaceCustomBookSets = event.customBookSets
    }

    /**
     * Clears only the prompt; a pending persistence value set earlier stays in place.
     */
    internal fun dismissReadingPlacePrompt() {
        stateFlow.update { it.copy(readingPlacePrompt = null) }
    }

    internal fun clearPendingReadingPlacePersistence() {
        stateFlow.update { it.copy(pendingReadingPlacePersistence = null) }
    }

    // ---- Handlers ----

    internal fun setReadingPlaceFromActionMode() {
        val state = stateFlow.value
        // Only the first selected verse becomes the target. With no selection, or a first verse
        // that has no verse number, the method returns without touching state.
        val targetVerse = state.actionMode.verseSelection.selectedVerses().firstOrNull() ?: return
        val verseNumber = targetVerse.verseNumber ?: return
        val currentBookNumber = state.currentReference.bookNumber
        // The same book number is passed both as the current book and as the read book.
        val readBookNumber = currentBookNumber
        val covering = readingPlaceContent.covering(currentBookNumber, readingPlaceCustomBookSets, readBookNumber)
        val target = nativeReadingPlaceTarget(
            currentBookNumber = currentBookNumber,
            currentChapterNumber = targetVerse.chapterNumber,
            currentVerseNumber = verseNumber,
        )
        // Zero covering places shows NoCovering and one place is saved at once without asking.
        // With two or more, a Picker opens holding the prebuilt target, so confirmation can reuse
        // it without recomputing.
        when {
            covering.isEmpty() ->
                stateFlow.update { it.copy(readingPlacePrompt = ReadingPlaceActionPrompt.NoCovering) }
            covering.size == 1 ->
                persistReadingPlaceTarget(covering.first().id, target)
            else ->
                stateFlow.update {
                    it.copy(readingPlacePrompt = ReadingPlaceActionPrompt.Picker(places = covering, target = target))
                }
        }
    }

    /**
     * Applies the transform only while the prompt is a Picker. In any other case the state comes
     * back unchanged, so picker edits that arrive after dismissal are dropped.
     */
    internal fun updateReadingPlacePicker(transform: (ReadingPlaceActionPrompt.Picker) -> ReadingPlaceActionPrompt.Picker) {
        stateFlow.update { current ->
            val picker = current.readingPlacePrompt as? ReadingPlaceActionPrompt.Picker ?: return@update current
            current.copy(readingPlacePrompt = transform(picker))
        }
    }

    internal fun confirmReadingPlacePicker() {
        // Nothing happens unless a Picker is open and a place has been chosen in it.
        val picker = stateFlow.value.readingPlacePrompt as? ReadingPlaceActionPrompt.Picker ?: return
        val id = picker.selectedId ?: return
        persistReadingPlaceTarget(id, picker.target)
    }

    private fun persistReadingPlaceTarget(targetId: String, target: BibleReferenceNative) {
        // The timestamp passed to setTarget is the current Instant rendered with toString.
        val updated = readingPlaceContent.setTarget(targetId, target, Clock.System.now().toString())
        // The cache is updated before the state, so a later call sees this target even before
        // anything persists the pending value.
        readingPlaceContent = updated
        // Clearing the prompt and publishing the updated content happen in one atomic update, so
        // observers never see one change without the other.
        stateFlow.update {
            it.copy(
                readingPlacePrompt = null,
                pendingReadingPlacePersistence = updated,
            )
        }
        // Action mode is left only after the state change is published, and then any
        // individual-word selection is cancelled under the button id "reading_place".
        actionMode.performExitActionMode()
        actionMode.cancelIndividualWordsSelectionIfRequested(buttonId = "reading_place")
    }

    private fun nativeReadingPlaceTarget(
        currentBookNumber: Int,
        currentChapterNumber: Int,
        currentVerseNumber: Int,
    ): BibleReferenceNative {
        val moduleAbbreviation = stateFlow.value.moduleAbbreviation
        // The read abbreviation is resolved per book from the composite modules and is used only
        // for the versification lookup below.
        val readAbbreviation = compositeBibleModules.resolveReadAbbreviation(moduleAbbreviation, currentBookNumber)
        val native = toNativeLoadReference(
            moduleAbbreviation,
            BibleReference(
                bookNumber = currentBookNumber,
                chapterNumber = currentChapterNumber,
                verseNumber = currentVerseNumber,
                moduleAbbreviation = moduleAbbreviation,
            ),
        )
        // An empty module abbreviation is stored as null. The catalog's versification id takes
        // precedence, and the native one is kept when the catalog returns null or there is no
        // repository.
        return native.copy(
            moduleAbbreviation = moduleAbbreviation.takeIf { it.isNotEmpty() },
            versificationId = moduleCatalogRepository?.peekBibleModuleVersificationId(readAbbreviation)
                ?: native.versificationId,
        )
    }

    internal fun openVersesInDifferentModules() {
        val state = stateFlow.value
        // Without a verse selection nothing is queued and action mode stays active.
        if (!state.actionMode.verseSelection.hasSelection()) return
        stateFlow.update {
            it.copy(
                pendingOpenVersesInDifferentModules = VersesInDifferentModulesRequest(
                    "",
                    verseSelection = state.actionMode.verseSelection,
                    selectingIndividualWords = state.actionMode.selectingIndividualWords,
                    moduleAbbreviation = state.moduleAbbreviation,
                    bookNumber = state.currentReference.bookNumber,
                    bookAbbreviation = state.bookAbbreviation,
                    bookTitle = state.bookTitle,
                ),
            )
        }
        // Exits action mode with an explicit false argument, whereas the reading-place path calls
        // it with no argument.
        actionMode.performExitActionMode(false)
    }

    fun clearPendingOpenVersesInDifferentModules() {
        stateFlow.update { it.copy(pendingOpenVersesInDifferentModules = null) }
    }

    fun clearPendingMemorizeBibleCreate() {
        stateFlow.update { it.copy(pendingMemorizeBibleCreate = null) }
    }

    // ---- Note from selection ----

    fun clearPendingAddSelectionToNote() {
        stateFlow.update { it.copy(pendingAddSelectionToNote = null) }
    }

    internal fun createMemorizePassageFromActionMode() {
        val state = stateFlow.value
        // A request needs both a selection and a non-blank module abbreviation; if either is
        // missing, the state is left unchanged.
        if (!state.actionMode.verseSelection.hasSelection()) return
        if (state.moduleAbbreviation.isBlank()) return
        // Each selected verse is mapped to the module's native reference through
        // toNativeLoadReference. If the factory returns null, nothing is queued and action mode is
        // kept.
        val request = MemorizeBibleCreateRequest.fromVerseSelection(
            bibleModuleAbbreviation = state.moduleAbbreviation,
            bookNumber = state.currentReference.bookNumber,
            selection = state.actionMode.verseSelection,
            toNative = { nativeBookNumber, chapterNumber, verseNumber ->
                toNativeLoadReference(
                    state.moduleAbbreviation,
                    BibleReference(
                        bookNumber = nativeBookNumber,
                        chapterNumber = chapterNumber,
                        verseNumber = verseNumber,
                        moduleAbbreviation = state.moduleAbbreviation,
                    ),
                )
            },
            versificationId = currentVersificationId(state.moduleAbbreviation),
        ) ?: return
        // Here action mode is reset by swapping in a fresh BibleActionModeState in the same
        // update, instead of going through the action-mode controller.
        stateFlow.update {
            it.copy(
                pendingMemorizeBibleCreate = request,
                actionMode = BibleActionModeState(),
            )
        }
    }

    internal fun addSelectionToNote(
        insertAtCaret: Boolean,
        addAfterEmptyLine: Boolean = false,
    ) {
        // The selected verses are gathered with the COPY sharing settings; a null result means
        // there is nothing to add.
        val versesInfo = sharing.gatherSelectedVersesInfo(
            settings = syncedSettings.versesSharingPreferences.activeSettings(
                VersesSharingAction.COPY,
            ),
        ) ?: return
        // Prefers the text with the reference in the configured style and falls back to plain
        // verse text when that is blank. When both are blank, no request is made.
        val plainText = versesInfo.plainTextWithReferenceInConfiguredStyle.ifBlank { versesInfo.plainText }
        if (plainText.isBlank()) return
        // Queues the note request and clears action mode in a single update, so the selection
        // cannot outlive the request.
        stateFlow.update {
            it.copy(
                pendingAddSelectionToNote = AddSelectionToNoteRequest(
                    plainText = plainText,
                    htmlText = versesInfo.htmlTextWithReferenceInConfiguredStyle,
                    targetWindowId = "",
                    insertAtCaret = insertAtCaret,
                    addAfterEmptyLine = addAfterEmptyLine,
                ),
                actionMode = BibleActionModeState(),
            )
        }
    }
}
