/*
 * Drives a Bible position picker with three modes: browse (book, then chapter, then verse), keypad
 * (typed chapter and verse digits) and entry (free text resolved into a reference). The UI sends
 * events through onEvent and reads a single StateFlow. One-shot outcomes, a chosen reference or an
 * updated profile, go out on a buffered command channel. Data loads run as coroutines in one
 * scope, and each kind of load keeps its own Job that is cancelled before it restarts. Almost
 * every state change is followed by recomputeDerivedState, which rebuilds the fields read by the
 * UI. Top-level functions resolve typed entries and book or chapter start references, and check
 * keypad digit input.
 */
package ua.fenvovan.mp.feature.bible.position

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleReferenceBounds
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.versification.CurrentVersificationStructure
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import ua.fenvovan.mp.domain.bible.reference.BibleBookChapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLastPosition
import ua.fenvovan.mp.domain.bookset.BookSetMemberships
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference

/**
 * Session data is split between the state flow and plain fields. profilePrefs, entryPopupActive
 * and requireVerseSelection sit outside the flow but are read by activeSelectionMode and
 * recomputeDerivedState. A change to them is therefore followed by a recompute, so the derived
 * fields don't lag behind.
 */
class BiblePositionSelectionViewModel(
    internal val moduleStructureRepository: BibleModuleStructureRepository,
    internal val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    private val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    internal val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * SupervisorJob keeps one failed load from cancelling the scope and every sibling load. The
     * main dispatcher keeps the mutable fields and the state writes on one thread. close cancels
     * only the individual jobs, so the scope stays usable for the next open.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    /**
     * All writes go through updateState, so every change is an atomic update of this one value.
     */
    private val _state = MutableStateFlow(BiblePositionSelectionState())

    val state: StateFlow<BiblePositionSelectionState> = _state.asStateFlow()

    /**
     * With BUFFERED capacity, sends from the launched coroutines usually don't suspend.
     * receiveAsFlow hands each command to a single collector. Commands sent while nobody collects
     * wait in the buffer.
     */
    private val commandsChannel = Channel<BiblePositionSelectionUiCommand>(Channel.BUFFERED)

    val commands: Flow<BiblePositionSelectionUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Supplies chapter and verse lists for the active versification. invalidate() is called
     * whenever the module or the versification settings change.
     */
    private val currentStructure = CurrentVersificationStructure(moduleStructureRepository, versificationCoordinator)

    /**
     * Local copy of the profile. updateProfileContent changes it right away and also emits
     * UpdateProfileContent. open and syncProfileContent compare incoming content against it to see
     * what changed.
     */
    internal var profilePrefs = ProfilePrefs.DEFAULT

    /**
     * Reference the picker was opened with, tagged with its module. localizeEntryText and the
     * auto-jump read it.
     */
    private var currentReference = BibleReference(1, 1, 1)

    /**
     * Per-module cache filled by referenceBounds and keyed by the trimmed abbreviation. A
     * versification change clears it completely, and a module change removes the old and new
     * entries.
     */
    private val referenceBoundsByModule = mutableMapOf<String, BibleModuleReferenceBounds>()

    /**
     * Each loader cancels its previous job of the same kind before launching a new one. A slower,
     * older load therefore can't overwrite the result of a newer one.
     */
    private var booksJob: Job? = null

    private var chaptersJob: Job? = null

    private var verseMaximumsJob: Job? = null

    private var versesJob: Job? = null

    private var keypadReferenceJob: Job? = null

    private var entryLocalizationJob: Job? = null

    /**
     * Shared by validateEntryText and validateAndApplyEntry, so starting either cancels the other.
     */
    private var entryValidationJob: Job? = null

    /**
     * Set in open and consumed once by applyAutoJumpToVerseSelectionIfPending after the book list
     * is available.
     */
    private var pendingAutoJumpToVerseSelection = false

    /**
     * Set in open only for the same module outside the entry popup. applyResumeIfPending clears it
     * after one use.
     */
    private var pendingResume: BiblePositionSelectionUiEvent.Open.Resume? = null

    /**
     * The caller's wish. The effective requireVerseSelection also needs the profile's
     * suggestingVerseSelection, and refreshRequireVerseSelection combines the two.
     */
    private var callerRequiresVerseSelection = true

    private var requireVerseSelection = true

    /**
     * While true, activeSelectionMode reports ENTRY whatever the stored mode is.
     */
    private var entryPopupActive = false

    /**
     * Handles each event synchronously on the caller's thread. Any loading is launched into the
     * scope and writes its result to the state later.
     */
    fun onEvent(event: BiblePositionSelectionUiEvent) {
        when (event) {
            is BiblePositionSelectionUiEvent.Open -> open(event)
            is BiblePositionSelectionUiEvent.SyncProfileContent -> syncProfileContent(event.profilePrefs)
            BiblePositionSelectionUiEvent.Close -> close()
            is BiblePositionSelectionUiEvent.BookQueryChanged ->
                updateState { it.copy(bookQuery = event.query) }
            is BiblePositionSelectionUiEvent.ModeChanged -> modeChanged(event.mode)
            is BiblePositionSelectionUiEvent.ShowVerseCountsWhenSelectingChapterChanged -> {
                // Each display toggle changes only the local profile, emits the updated profile
                // and recomputes the derived state.
                updateProfileContent {
                    it.copy(
                        bible = it.bible.copy(
                            position = it.bible.position.copy(
                                showVerseCountsWhenSelectingChapter = event.showVerseCounts,
                            ),
                        ),
                    )
                }
                // Turning the counts on starts a load of per-chapter verse maximums. Turning them
                // off empties the map so chapter buttons show no counts.
                if (event.showVerseCounts) {
                    loadVerseMaximumsByChapter()
                } else {
                    updateState { it.copy(verseMaximumsByChapter = emptyMap()) }
                }
            }
            is BiblePositionSelectionUiEvent.ShowButtonsBackgroundChanged ->
                updateProfileContent {
                    it.copy(
                        bible = it.bible.copy(
                            position = it.bible.position.copy(showButtonsBackground = event.showButtonsBackground),
                        ),
                    )
                }
            is BiblePositionSelectionUiEvent.FitAllButtonsWithoutScrollingChanged ->
                updateProfileContent {
                    it.copy(
                        bible = it.bible.copy(
                            position = it.bible.position.copy(
                                fitAllButtonsWithoutScrolling = event.fitAll,
                            ),
                        ),
                    )
                }
            is BiblePositionSelectionUiEvent.NewTestamentFromNewLineChanged ->
                updateProfileContent {
                    it.copy(
                        bible = it.bible.copy(
                            position = it.bible.position.copy(newTestamentFromNewLine = event.fromNewLine),
                        ),
                    )
                }
            is BiblePositionSelectionUiEvent.ShowApocryphaIfPresentChanged -> {
                updateProfileContent {
                    it.copy(
                        bible = it.bible.copy(
                            position = it.bible.position.copy(showApocryphaIfPresent = event.showApocrypha),
                        ),
                    )
                }
                // Only the derived state is rebuilt, which refreshes hasApocryphaBooks from the
                // books already loaded. The book list itself is not reloaded here.
                recomputeDerivedState()
            }
            is BiblePositionSelectionUiEvent.BookLayoutChanged -> {
                updateProfileContent {
                    it.copy(bible = it.bible.copy(position = it.bible.position.copy(bookLayout = event.layout)))
                }
                // Only the derived selectedBook object is cleared and selectedBookNumber stays.
                // The next recomputeDerivedState rebuilds selectedBook from that number.
                if (event.layout != BiblePositionBookLayout.LIST) {
                    updateState { it.copy(selectedBook = null) }
                }
            }
            is BiblePositionSelectionUiEvent.SelectBook -> selectBook(event.book)
            is BiblePositionSelectionUiEvent.GoToBook -> goToBook(event.book)
            BiblePositionSelectionUiEvent.ShowBooks -> showBooks()
            BiblePositionSelectionUiEvent.ShowChapters -> showChapters()
            BiblePositionSelectionUiEvent.NavigateBack -> navigateBack()
            is BiblePositionSelectionUiEvent.SelectChapter -> selectChapter(event.chapterNumber)
            is BiblePositionSelectionUiEvent.GoToChapter -> goToChapter(event.chapterNumber)
            is BiblePositionSelectionUiEvent.SelectVerse -> selectVerse(event.verseNumber)
            is BiblePositionSelectionUiEvent.EntryTextChanged -> entryTextChanged(event.text)
            BiblePositionSelectionUiEvent.ValidateAndApplyEntry -> validateAndApplyEntry()
            BiblePositionSelectionUiEvent.ApplySelectedReference -> applySelectedReference()
            is BiblePositionSelectionUiEvent.KeypadDigit -> handleKeypadDigit(event.digit)
            is BiblePositionSelectionUiEvent.KeypadSelectPart -> selectKeypadPart(event.part)
            BiblePositionSelectionUiEvent.KeypadBackspace -> handleKeypadBackspace()
        }
    }

    private fun open(event: BiblePositionSelectionUiEvent.Open) {
        // The old module and profile settings are compared before profilePrefs is overwritten.
        // This is the only point where the previous values are still at hand.
        val previousState = _state.value
        val moduleChanged = previousState.moduleAbbreviation != event.moduleAbbreviation
        val structureChanged = profilePrefs.workspace.versificationId != event.profilePrefs.workspace.versificationId ||
            profilePrefs.workspace.versificationMode != event.profilePrefs.workspace.versificationMode
        val booksOrderChanged = profilePrefs.bookSets.moduleDefinedBooksOrder != event.profilePrefs.bookSets.moduleDefinedBooksOrder ||
            profilePrefs.bookSets.booksOrderFallback != event.profilePrefs.bookSets.booksOrderFallback

        profilePrefs = event.profilePrefs
        entryPopupActive = event.entryPopup
        // Outside the popup a stored ENTRY mode is rewritten to BROWSE and persisted. This matches
        // how activeSelectionMode already reads it.
        if (!event.entryPopup && profilePrefs.bible.position.selectionMode == BiblePositionSelectionMode.ENTRY) {
            updateProfileContent { prefs ->
                prefs.copy(
                    bible = prefs.bible.copy(
                        position = prefs.bible.position.copy(selectionMode = BiblePositionSelectionMode.BROWSE),
                    ),
                )
            }
        }
        // The cached structure is dropped so chapter and verse lists are rebuilt. On a module
        // change, the bounds for both the previous and the new module are removed so they load
        // fresh.
        if (moduleChanged || structureChanged) {
            currentStructure.invalidate()
            if (moduleChanged) {
                referenceBoundsByModule.remove(previousState.moduleAbbreviation)
                referenceBoundsByModule.remove(event.moduleAbbreviation)
            }
        }
        currentReference = event.currentReference.withModule(event.moduleAbbreviation)
        // A resume is ignored inside the entry popup or when it was saved for another module.
        pendingResume = event.resume?.takeUnless {
            event.entryPopup || it.moduleAbbreviation != event.moduleAbbreviation
        }
        // The auto-jump is armed only when there is no resume, the caller asked for it, and the
        // reference has book, chapter and verse all above zero. A reference with verse 0 or a null
        // verse doesn't arm it.
        pendingAutoJumpToVerseSelection = pendingResume == null &&
            event.autoJumpToVerseSelection &&
            currentReference.hasCompleteVerseSelection()
        callerRequiresVerseSelection = event.requireVerseSelection
        // Runs after profilePrefs and callerRequiresVerseSelection are both set, because it
        // combines the two.
        refreshRequireVerseSelection()

        // Loaded books are reused only for the same module and book order and only if some were
        // loaded; otherwise the list is reloaded and the search state reset.
        val keepLoadedBooks = !moduleChanged && !booksOrderChanged && previousState.books.isNotEmpty()
        // The search query survives only when the loaded books are kept. Otherwise it is reset to
        // empty text.
        updateState { state ->
            state.copy(
                moduleAbbreviation = event.moduleAbbreviation,
                bookQuery = if (keepLoadedBooks && !booksOrderChanged) state.bookQuery else "",
            )
        }
        recomputeDerivedState()

        // With books kept, the mode-specific follow-up runs now. Otherwise loadBooks runs the same
        // follow-up once loading finishes.
        if (keepLoadedBooks) {
            validateSelectedBookNumber()
            when (activeSelectionMode()) {
                BiblePositionSelectionMode.ENTRY -> {
                    localizeEntryText()
                    validateEntryText()
                }
                BiblePositionSelectionMode.KEYPAD ->
                    if (_state.value.selectedBookNumber > 0) {
                        loadChapters()
                    } else {
                        updateKeypadReference()
                    }
                BiblePositionSelectionMode.BROWSE -> Unit
            }
        } else {
            loadBooks()
        }
        // Resume and auto-jump both need the book list. Here they run only when books are kept;
        // otherwise loadBooks applies them after loading.
        if (keepLoadedBooks) {
            applyResumeIfPending()
            applyAutoJumpToVerseSelectionIfPending()
        }
    }

    // Restores the saved browsing position for the same module, if its book is still present.
    private fun applyResumeIfPending() {
        val resume = pendingResume ?: return
        // Cleared before any check, so a resume is tried at most once even when its book is
        // missing.
        pendingResume = null
        if (resume.bookNumber <= 0) {
            return
        }
        _state.value.books.firstOrNull { it.bookNumber == resume.bookNumber } ?: return
        // A saved VERSES step is kept only when a chapter was saved and a verse step is required;
        // any other saved step is used as is. Example: step VERSES, chapter 5 and no verse
        // requirement gives CHAPTERS.
        val browseStep = when {
            resume.browseStep != BrowseStep.VERSES -> resume.browseStep
            resume.chapterNumber != null && requireVerseSelection -> BrowseStep.VERSES
            else -> BrowseStep.CHAPTERS
        }
        updateState {
            it.copy(
                selectedBookNumber = resume.bookNumber,
                selectedChapterNumber = resume.chapterNumber,
                selectedVerseNumber = resume.verseNumber,
                browseStep = browseStep,
                keypadPhase = resume.keypadPhase,
                keypadChapterDigits = resume.keypadChapterDigits,
                keypadVerseDigits = resume.keypadVerseDigits,
            )
        }
        recomputeDerivedState()
        // Chapters load unless the browse picker stays on the book step. The keypad always needs
        // the chapter list, even on the book step.
        if (browseStep != BrowseStep.BOOKS || activeSelectionMode() == BiblePositionSelectionMode.KEYPAD) {
            loadChapters()
        }
        updateKeypadReference()
    }

    // Moves straight to verse selection for the current reference when the caller asked for it.
    private fun applyAutoJumpToVerseSelectionIfPending() {
        // Returns without clearing the flag when verse selection isn't required. The flag is
        // cleared only once the check passes.
        if (!pendingAutoJumpToVerseSelection || !requireVerseSelection) {
            return
        }
        pendingAutoJumpToVerseSelection = false
        val reference = currentReference
        if (!reference.hasCompleteVerseSelection()) {
            return
        }
        val chapterNumber = reference.chapterNumber
        val verseNumber = reference.verseNumber ?: return
        // Entry mode has no verse step, so nothing changes. The keypad gets chapter and verse
        // digits filled and is put in its verse phase; browse goes to the verse step.
        when (activeSelectionMode()) {
            BiblePositionSelectionMode.ENTRY -> Unit
            BiblePositionSelectionMode.KEYPAD -> {
                updateState {
                    it.copy(
                        selectedBookNumber = reference.bookNumber,
                        selectedChapterNumber = chapterNumber,
                        keypadPhase = KeypadNumberPart.VERSE,
                        keypadChapterDigits = chapterNumber.toString(),
                        keypadVerseDigits = verseNumber.toString(),
                        browseStep = BrowseStep.VERSES,
                    )
                }
                recomputeDerivedState()
                loadChapters()
                updateKeypadReference()
            }
            BiblePositionSelectionMode.BROWSE -> {
                updateState {
                    it.copy(
                        selectedBookNumber = reference.bookNumber,
                        selectedChapterNumber = chapterNumber,
                        browseStep = BrowseStep.VERSES,
                    )
                }
                recomputeDerivedState()
                loadChapters()
            }
        }
    }

    /**
     * Example: (1, 3, 16) is complete. (1, 3, null) and (0, 3, 16) are not.
     */
    private fun BibleReference.hasCompleteVerseSelection(): Boolean =
        bookNumber > 0 && chapterNumber > 0 && (verseNumber ?: 0) > 0

    /**
     * The same object as _state, reached under a second name.
     */
    private val stateFlow = _state

    /**
     * Folds fresh profile content into the picker: reorders the books when the book order
     * changes, and reloads the chapter and verse lists when the versification changes.
     */
    private fun syncProfileContent(content: ProfilePrefs) {
        // Identical content changes nothing, which avoids needless reloads.
        if (content == profilePrefs) return
        // Read before profilePrefs is replaced, so a change of the stored mode can be carried
        // across afterwards.
        val previousMode = activeSelectionMode()
        val versificationChanged =
            profilePrefs.workspace.versificationId != content.workspace.versificationId ||
                profilePrefs.workspace.versificationMode != content.workspace.versificationMode
        val booksOrderChanged =
            profilePrefs.bookSets.moduleDefinedBooksOrder != content.bookSets.moduleDefinedBooksOrder ||
                profilePrefs.bookSets.booksOrderFallback != content.bookSets.booksOrderFallback
        profilePrefs = content
        refreshRequireVerseSelection()

        if (booksOrderChanged) {
            val currentBooks = stateFlow.value.books
            if (currentBooks.isNotEmpty()) {
                // Loaded books are reordered in place by the new book order, without a reload. The
                // selection is kept if the book is still listed, otherwise it falls to the first
                // book, or to 0 with no books. A selection of 0 matches no book, so the first book
                // becomes selected.
                updateState { state ->
                    val reordered = content.bookSets.booksOrder().sorted(currentBooks)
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
            referenceBoundsByModule.clear()
            val current = stateFlow.value
            // Lists are reloaded only when a book is selected and the picker is past the book
            // step. Entry mode has no such lists.
            val needsChapters = when (activeSelectionMode()) {
                BiblePositionSelectionMode.ENTRY -> false
                BiblePositionSelectionMode.BROWSE,
                BiblePositionSelectionMode.KEYPAD ->
                    current.browseStep != BrowseStep.BOOKS && current.selectedBookNumber > 0
            }
            if (needsChapters) {
                loadChapters()
                // Verses reload only when on the verse step or a chapter was chosen.
                if (current.browseStep == BrowseStep.VERSES || current.selectedChapterNumber != null) {
                    loadVerses()
                }
                loadVerseMaximumsByChapter()
            }
        }
        val nextMode = activeSelectionMode()
        // A mode change that arrives through the profile is carried across the same way as one
        // made from the menu.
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
        // Every pending load is cancelled, so no result lands after closing. The loaded books stay
        // in the state, and open reuses them for the same module and book order.
        booksJob?.cancel()
        chaptersJob?.cancel()
        verseMaximumsJob?.cancel()
        versesJob?.cancel()
        keypadReferenceJob?.cancel()
        entryLocalizationJob?.cancel()
        entryValidationJob?.cancel()
        // Session flags go back to their defaults, so the next open starts from its own event
        // values.
        pendingResume = null
        callerRequiresVerseSelection = true
        requireVerseSelection = true
        entryPopupActive = false
        // entryLocalized is reset so the next entry session fills the text from the new reference
        // again.
        updateState {
            it.copy(
                entryLocalized = false,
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
        if (entryPopupActive || mode == BiblePositionSelectionMode.ENTRY) return
        val previousMode = activeSelectionMode()
        if (mode == previousMode) return

        // The profile is updated before the numbers are carried. The keypad-reference and chapter
        // loads started there read activeSelectionMode and must see the new mode.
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
        // Example, browse to keypad with no chapter chosen and chapters [1..50]: chapter 1 is
        // used. A stored verse 7 stays 7 when a verse step is required and becomes 1 otherwise.
        val current = stateFlow.value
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
        // Last positions are stored per book in the profile.
        val bookLastPosition = profilePrefs.bible.position.lastPositionsByBook[book.bookNumber]
        val combinedSelection = activeSelectionMode() == BiblePositionSelectionMode.KEYPAD

        // The verse is restored only when the same book is tapped again. Keypad mode takes the
        // chapter from the book's last position, or 1, and stays on the BOOKS step because book,
        // chapter and verse are picked on one screen. Browse moves to CHAPTERS with no chapter.
        // The per-chapter caches are emptied because they belong to the previous book.
        updateState { state ->
            state.copy(
                selectedBookNumber = book.bookNumber,
                selectedVerseNumber = bookLastPosition
                    ?.takeIf { state.selectedBookNumber == book.bookNumber }
                    ?.verseNumber,
                invalidVerse = false,
                keypadVerseNumbersByChapter = emptyMap(),
                verseMaximumsByChapter = emptyMap(),
                selectedChapterNumber = (if (combinedSelection) bookLastPosition else null)
                    ?.chapterNumber
                    ?: if (combinedSelection) 1 else null,
                browseStep = if (combinedSelection) BrowseStep.BOOKS else BrowseStep.CHAPTERS,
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
            BrowseStep.BOOKS -> Unit
        }
    }

    private fun goToBook(book: BiblePositionBookDescriptor) {
        // Resolves the first verse of the book's first chapter and emits it. A book with no
        // chapters, or a first chapter with no verses, emits nothing.
        scope.launch {
            val reference = resolveBookStartReference(
                structure = currentStructure,
                moduleAbbreviation = stateFlow.value.moduleAbbreviation,
                book = book,
            ) ?: return@launch
            applyReference(reference)
        }
    }

    private fun showBooks() {
        if (activeSelectionMode() == BiblePositionSelectionMode.ENTRY) return
        // The verse list is emptied on the way back to the books, so verses shown later come from
        // a fresh load.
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
            // In keypad mode the verse is normalised for display, which becomes 1 when there is no
            // verse step.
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
        // Effective only when both the caller and the profile setting ask for a verse step.
        requireVerseSelection =
            callerRequiresVerseSelection && profilePrefs.bible.interaction.suggestingVerseSelection
    }

    /** Without a verse step the keypad shows verse 1. */
    private fun verseNumberForKeypadDisplay(storedVerseNumber: Int?): Int =
        storedVerseNumber?.takeIf { requireVerseSelection } ?: 1

    private fun entryTextChanged(text: String) {
        // The invalid-verse mark is cleared on every edit. Resolution then waits for the debounce
        // in validateEntryText.
        updateState { state -> state.copy(entryText = text, invalidVerse = false) }
        recomputeDerivedState()
        validateEntryText()
    }

    private fun selectChapter(chapterNumber: Int) {
        // Without a verse step a chapter tap navigates at once.
        if (!requireVerseSelection) {
            goToChapter(chapterNumber)
            return
        }
        val bookLastPosition = profilePrefs.bible.position.lastPositionsByBook[stateFlow.value.selectedBookNumber]
        // The verse comes from the book's last position if it was in this chapter, otherwise 1. At
        // this moment verseNumbers still holds the list loaded before the tap, and an empty list
        // leaves the verse null. loadVerses later drops the verse if the new chapter lacks it.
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
        // Needs a selected book. The book number is read before launching, so a later book change
        // doesn't alter this navigation.
        if (bookNumber <= 0) return
        scope.launch {
            val reference = resolveChapterStartReference(
                structure = currentStructure,
                moduleAbbreviation = stateFlow.value.moduleAbbreviation,
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
            ) ?: return@launch
            applyReference(reference)
        }
    }

    private fun selectVerse(verseNumber: Int) {
        val state = stateFlow.value
        // Uses the derived selectedBook. A tap does nothing until the books are loaded and the
        // selected number is found among them.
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

    private fun validateAndApplyEntry() {
        // Cancels any debounced validation and resolves the text at once, skipping the typing
        // pause.
        val entryText = state.value.entryText
        entryValidationJob?.cancel()
        entryValidationJob = scope.launch {
            updateState {
                it.copy(
                    entryText = entryText,
                    entryResolution = PositionEntryResolution.Pending
                )
            }
            recomputeDerivedState()

            val current = state.value
            // Uses the module, language and books from a snapshot taken after the pending state
            // was written.
            val resolution = resolvePositionEntryText(
                structure = currentStructure,
                recognizeBibleReferences = recognizeBibleReferences,
                moduleAbbreviation = current.moduleAbbreviation,
                moduleLanguage = current.moduleLanguage,
                input = entryText,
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
            // Keypad apply needs a selected book.
            if (current.selectedBookNumber <= 0) {
                return
            }
            if (!requireVerseSelection) {
                // Without a verse step the typed chapter wins if the book has it, then the
                // selected chapter, then the first chapter. Example: digits "12" with chapters
                // [1..10] fall back to the selected or first chapter.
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
            // In browse, the current step decides the action: the book step goes to the book
            // start, the chapter step to the chosen or first chapter, and the verse step applies
            // the full reference.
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
        // Digits are ignored with no book selected or while an earlier digit is still being
        // handled. The busy flag covers the suspending verse-maximum lookup.
        if (current.selectedBookNumber <= 0 || current.keypadDigitBusy) {
            return
        }
        scope.launch {
            updateState { it.copy(keypadDigitBusy = true) }
            recomputeDerivedState()
            // On any failure, cancellation included, the busy flag is cleared before rethrowing,
            // so the keypad isn't left locked.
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
            // Only a verse entry that the digit completed returns a reference.
            if (reference != null) {
                // Short pause before the completed reference is applied
                delay(500)
                applyReference(reference)
            }
        }
    }

    private suspend fun enterChapterDigit(digit: Int): BibleReference? {
        val current = state.value
        // In replace mode the first digit starts a new number instead of appending.
        val replacingExisting = current.keypadEntryReplacesValue
        val candidate = if (replacingExisting && current.keypadChapterDigits.isNotEmpty()) {
            digit.toString()
        } else {
            current.keypadChapterDigits + digit
        }
        // Example with chapters [1..150]: "1" then 5 gives "15", a prefix of 15 and of 150, so it
        // is kept. Then 2 gives "152", which no chapter starts with. Because 15 exists and a verse
        // step is required, the keypad switches to the verse part and the 2 becomes the first
        // verse digit. Otherwise the digit is dropped.
        if (!current.chapterNumbers.hasNumberPrefix(candidate)) {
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
        // `current` is the snapshot taken before this update, and its chapterNumbers is the list
        // the candidate was checked against.
        updateState { enterChapterDigitState(chapterNumber, candidate, current, it) }
        recomputeDerivedState()
        loadVerses()
        updateKeypadReference()
        // A chapter counts as finished when no longer chapter starts with its digits. Example with
        // chapters [1..50]: "7" is finished, while "5" could still become 50.
        if (chapterNumber != null
            && chapterNumber in current.chapterNumbers
            && !current.chapterNumbers.canContinueNumber(candidate)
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
        updateState { applyVerseEntryState(it) }
        recomputeDerivedState()
    }

    private suspend fun enterVerseDigit(digit: Int): BibleReference? {
        val current = state.value
        // A verse can be typed only after a chapter that exists in the loaded list.
        val chapterNumber = current.keypadChapterDigits.toIntOrNull() ?: return null
        if (chapterNumber !in current.chapterNumbers) {
            return null
        }

        // May suspend to load the chapter's verses when no cached maximum is found. With no known
        // maximum the digit is dropped.
        val maxVerse = maxVerseNumberForKeypadChapter(chapterNumber) ?: return null
        // After beginVerseEntry the replace flag is set, so the first verse digit overwrites the
        // default "1".
        val candidate = if (current.keypadEntryReplacesValue && current.keypadVerseDigits.isNotEmpty()) {
            digit.toString()
        } else {
            current.keypadVerseDigits + digit
        }
        if (!isValidKeypadNumberEntry(candidate, maxVerse)) {
            return null
        }

        val verseNumber = candidate.toIntOrNull() ?: return null

        updateState { applyVerseDigitEnteredState(chapterNumber, verseNumber, candidate, it) }
        recomputeDerivedState()
        updateKeypadReference()

        // Example with maximum 31: "3" is incomplete because 30 ≤ 31, then "31" completes. "4"
        // completes at once because 40 > 31. Only a completed entry returns a reference, which
        // handleKeypadDigit applies after a pause.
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
        // The verse part can't be chosen when no verse step is required.
        if (part == KeypadNumberPart.VERSE && !requireVerseSelection) {
            return
        }
        updateState { applyEntryPartSelectionState(part, this, it) }
        recomputeDerivedState()
        loadVerses()
        updateKeypadReference()
    }

    private fun handleKeypadBackspace() {
        // Backspace resets a part instead of deleting one digit. In the verse part the verse
        // returns to 1. In the chapter part the chapter resets as described in
        // applyBackspaceFinalState.
        when (stateFlow.value.keypadPhase) {
            KeypadNumberPart.VERSE -> updateState { current -> applyBackspaceResetState(current) }

            KeypadNumberPart.CHAPTER -> updateState { current -> applyBackspaceFinalState(this, current) }
        }
        recomputeDerivedState()
        loadVerses()
        updateKeypadReference()
    }

    // True when verse selection is required and the book has only one chapter.
    private fun shouldForceVerseEntry(state: BiblePositionSelectionState): Boolean {
        return requireVerseSelection && state.chapterNumbers.size == 1
    }

    private fun loadBooks() {
        booksJob?.cancel()
        // booksLoading stays true until loadBooksAndLanguage finishes for the module read at the
        // start. validateEntryText keeps the initial entry pending meanwhile.
        booksJob = scope.launch {
            updateState {
                it.copy(
                    booksLoading = true,
                )
            }
            recomputeDerivedState()
            val targetModuleAbbreviation = stateFlow.value.moduleAbbreviation
            coroutineScope {
                loadBooksAndLanguage(targetModuleAbbreviation)
            }

            updateState {
                it.copy(
                    booksLoading = false,
                )
            }
            // Runs only after booksLoading is false, because validateSelectedBookNumber skips its
            // check while loading.
            validateSelectedBookNumber()
            recomputeDerivedState()
            when (activeSelectionMode()) {
                BiblePositionSelectionMode.ENTRY -> {
                    localizeEntryText()
                    validateEntryText()
                }
                BiblePositionSelectionMode.KEYPAD -> {
                    if (stateFlow.value.selectedBookNumber > 0) {
                        loadChapters()
                    } else {
                        updateKeypadReference()
                    }
                }
                BiblePositionSelectionMode.BROWSE -> Unit
            }

            // Resume and auto-jump run last, because both look up books in the list just loaded.
            applyResumeIfPending()
            applyAutoJumpToVerseSelectionIfPending()
        }
    }

    // Clear selectedBookNumber once books are loaded if it is not among them.
    private fun validateSelectedBookNumber() {
        val currentState = stateFlow.value
        // Does nothing while books are loading, so a selection isn't cleared just because the list
        // is still empty.
        if (!currentState.booksLoading &&
            currentState.selectedBookNumber > 0 &&
            currentState.books.none { it.bookNumber == currentState.selectedBookNumber }
        ) {
            updateState {
                applyClearedBookState(it)
            }
        }
    }

    private fun loadChapters() {
        chaptersJob?.cancel()
        chaptersJob = scope.launch {
            // Snapshot of the book and module used for the whole load.
            val currentState = stateFlow.value

            updateState {
                it.copy(
                    chaptersLoading = currentState.selectedBookNumber > 0,
                )
            }
            recomputeDerivedState()

            val chapterNumbers = if (currentState.selectedBookNumber > 0) {
                // A failure gives an empty list. Cancellation is rethrown, so a newer loadChapters
                // stops this one instead of letting it write an empty list.
                runCatching {
                    currentStructure.listChapterNumbers(
                        moduleAbbreviation = currentState.moduleAbbreviation,
                        bookNumber = currentState.selectedBookNumber,
                    )
                }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            } else {
                emptyList()
            }

            // A chapter missing from the new list is dropped, and so is its verse. Keypad digits
            // are kept only if they name a listed chapter; otherwise they become the first
            // chapter, or empty text when there are none.
            updateState { state ->
                val selectedChapterNumber = state.selectedChapterNumber?.takeIf { it in chapterNumbers }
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
                // In a one-chapter book with a verse step, the keypad goes straight to the verse
                // part, ready to be overwritten. Example: chapters [1].
                if (activeSelectionMode() == BiblePositionSelectionMode.KEYPAD && shouldForceVerseEntry(nextState)) {
                    nextState.copy(
                        keypadPhase = KeypadNumberPart.VERSE,
                        keypadEntryReplacesValue = true,
                    )
                } else {
                    nextState
                }
            }

            // Look up the verse maximum for the chapter entered on the keypad.
            if (activeSelectionMode() == BiblePositionSelectionMode.KEYPAD) {
                // The result isn't used here. The call stores the maximum into
                // verseMaximumsByChapter through rememberKeypadVerseMaximum.
                stateFlow.value.keypadChapterDigits.toIntOrNull()
                    ?.takeIf { it in chapterNumbers }
                    ?.let { keypadChapterNumber ->
                        maxVerseNumberForKeypadChapter(keypadChapterNumber)
                    }
            }
            recomputeDerivedState()
            loadVerseMaximumsByChapter()

            if (stateFlow.value.browseStep == BrowseStep.VERSES) {
                loadVerses()
            }
            updateKeypadReference()
        }
    }

    private fun loadVerseMaximumsByChapter() {
        verseMaximumsJob?.cancel()
        verseMaximumsJob = scope.launch {
            val current = stateFlow.value
            // Skips the load when counts are hidden, no book is selected or no chapters are
            // loaded.
            if (!profilePrefs.bible.position.showVerseCountsWhenSelectingChapter ||
                current.selectedBookNumber <= 0 ||
                current.chapterNumbers.isEmpty()
            ) {
                return@launch
            }
            val moduleAbbreviation = current.moduleAbbreviation
            val bookNumber = current.selectedBookNumber
            val loadedMaximums =
                if (currentStructure.usesNativeNumbering(moduleAbbreviation)) {
                    // Modules in their own numbering take the counts from the module's cached bounds.
                    val bounds = referenceBounds(moduleAbbreviation)
                    // Chapters with a missing or non-positive maximum are left out of the map.
                    current.chapterNumbers.mapNotNull { chapterNumber ->
                        bounds.maxVerseNumberByBookAndChapter[
                            BibleBookChapter(
                                bookNumber,
                                chapterNumber,
                            ),
                        ]?.takeIf { it > 0 }?.let { chapterNumber to it }
                    }.toMap()
                } else {
                    // Any failure gives an empty map.
                    runCatching {
                        currentStructure.verseMaximumsByChapter(
                            moduleAbbreviation,
                            bookNumber,
                            current.chapterNumbers,
                        )
                    }.getOrDefault(emptyMap())
                }
            // An empty result leaves the existing map as it was.
            if (loadedMaximums.isNotEmpty()) {
                updateState {
                    it.copy(verseMaximumsByChapter = loadedMaximums)
                }
                recomputeDerivedState()
            }
        }
    }

    private fun loadVerses() {
        versesJob?.cancel()
        versesJob = scope.launch {
            val current = stateFlow.value
            // Without a chosen chapter, the first chapter's verses are loaded.
            val referenceChapterNumber = current.selectedChapterNumber ?: current.chapterNumbers.firstOrNull()
            updateState {
                it.copy(versesLoading = current.selectedBookNumber > 0 && referenceChapterNumber != null)
            }
            recomputeDerivedState()
            val verseNumbers =
                if (current.selectedBookNumber > 0 && referenceChapterNumber != null) {
                    // Failure gives an empty list. Cancellation is rethrown so a newer load
                    // replaces this one cleanly.
                    runCatching {
                        currentStructure.listVerseNumbers(
                            current.moduleAbbreviation,
                            current.selectedBookNumber,
                            referenceChapterNumber,
                        )
                    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
                } else {
                    emptyList()
                }
            // A verse the new list lacks is cleared.
            updateState { state ->
                state.copy(
                    verseNumbers = verseNumbers,
                    selectedVerseNumber = state.selectedVerseNumber?.takeIf { it in verseNumbers },
                    versesLoading = false,
                )
            }
            recomputeDerivedState()
            updateKeypadReference()
        }
    }

    private suspend fun referenceBounds(moduleAbbreviation: String): BibleModuleReferenceBounds {
        // Lookups and cache entries use the trimmed abbreviation.
        val module = moduleAbbreviation.trim()
        // A failed load caches empty bounds. Later calls for that module don't retry until the
        // cache entry is removed.
        return referenceBoundsByModule[module]
            ?: runCatching { moduleDataSource.loadReferenceBounds(module) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(
                    BibleModuleReferenceBounds(
                        emptyMap(),
                        emptyMap(),
                    ),
                ).also { referenceBoundsByModule[module] = it }
    }

    private fun updateKeypadReference() {
        keypadReferenceJob?.cancel()
        keypadReferenceJob = scope.launch {
            val current = stateFlow.value
            // Outside keypad mode, or with no book, there is no keypad reference.
            if (activeSelectionMode() != BiblePositionSelectionMode.KEYPAD || current.selectedBookNumber <= 0) {
                updateState {
                    it.copy(
                        keypadReference = null,
                    )
                }
                recomputeDerivedState()
                return@launch
            }

            // The typed chapter, or the first chapter when the digits are empty or not a number,
            // must be in the loaded list.
            val chapterNumber = current.keypadChapterDigits.toIntOrNull()
                ?: current.chapterNumbers.firstOrNull()
            if (chapterNumber == null || !current.chapterNumbers.contains(chapterNumber)) {
                updateState {
                    it.copy(
                        keypadReference = null,
                    )
                }
                recomputeDerivedState()
                return@launch
            }

            val maxVerseNumber = maxVerseNumberForKeypadChapter(chapterNumber)
            // Without required verse selection the keypad always points at verse 1.
            val verseNumber = if (!requireVerseSelection) {
                if (current.keypadVerseDigits != "1") {
                    updateState { it.copy(selectedVerseNumber = 1, keypadVerseDigits = "1") }
                }
                1
            } else {
                // A typed verse is used only when a maximum is known and the digits fit it.
                // Otherwise the chapter's first positive verse is used. If no verse is found,
                // keypadReference becomes null.
                current.keypadVerseDigits.toIntOrNull()
                    ?.takeIf { maxVerseNumber != null && isValidKeypadNumberEntry(it.toString(), maxVerseNumber) }
                    ?: keypadVerseNumbersForChapter(chapterNumber).defaultVerseNumber()
            }
            // Built from the snapshot read at the start, so book and chapter match the values
            // checked above.
            updateState {
                it.copy(
                    keypadReference = verseNumber?.let { resolvedVerseNumber ->
                        BibleReference(current.selectedBookNumber, chapterNumber, resolvedVerseNumber)
                    },
                )
            }
            recomputeDerivedState()
        }
    }

    private suspend fun keypadVerseNumbersForChapter(chapterNumber: Int): List<Int> {
        val current = stateFlow.value
        // Cached lists are reused. Empty lists are not cached, so they are loaded again next time.
        current.keypadVerseNumbersByChapter[chapterNumber]
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }

        // Failure gives an empty list. Cancellation is rethrown.
        val loadedVerseNumbers = runCatching {
            currentStructure.listVerseNumbers(
                moduleAbbreviation = current.moduleAbbreviation,
                bookNumber = current.selectedBookNumber,
                chapterNumber = chapterNumber,
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        if (loadedVerseNumbers.isEmpty()) {
            return emptyList()
        }

        updateState {
            it.copy(
                keypadVerseNumbersByChapter = it.keypadVerseNumbersByChapter + (chapterNumber to loadedVerseNumbers),
            )
        }
        return loadedVerseNumbers
    }

    private suspend fun maxVerseNumberForKeypadChapter(chapterNumber: Int): Int? {
        // The maximum found is written into verseMaximumsByChapter, so later lookups stop at the
        // second source.
        val current = stateFlow.value
        // Cached keypad verses first, then known maximums, then the selected chapter's verses,
        // then the native bounds, and finally a fresh load of the chapter's verse numbers.
        return (
            current.keypadVerseNumbersByChapter[chapterNumber]?.maxContentNumber()
                ?: current.verseMaximumsByChapter[chapterNumber]?.takeIf { it > 0 }
                ?: current.verseNumbers.takeIf { current.selectedChapterNumber == chapterNumber }?.maxContentNumber()
                ?: nativeBoundsMaxVerseNumber(chapterNumber)
                ?: keypadVerseNumbersForChapter(chapterNumber).maxContentNumber()
        )?.also { maxVerseNumber ->
            rememberKeypadVerseMaximum(chapterNumber, maxVerseNumber)
        }
    }

    private suspend fun nativeBoundsMaxVerseNumber(chapterNumber: Int): Int? {
        val state = stateFlow.value
        // Bounds are consulted only for modules that use their own numbering.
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
        // Non-positive maximums and values already stored are skipped, which avoids an extra state
        // copy.
        if (maxVerseNumber <= 0) return
        if (stateFlow.value.verseMaximumsByChapter[chapterNumber] == maxVerseNumber) return
        updateState {
            it.copy(
                verseMaximumsByChapter = it.verseMaximumsByChapter.plus(chapterNumber to maxVerseNumber),
            )
        }
    }

    private fun localizeEntryText() {
        entryLocalizationJob?.cancel()
        entryLocalizationJob = scope.launch {
            val current = stateFlow.value
            // Fills the text only once per session, never over user edits, and only once the books
            // are known.
            if (current.entryEditedByUser || current.entryLocalized || current.books.isEmpty()) return@launch
            // The book is looked up by the opening reference's number. With no match the text
            // stays as it is.
            val book = current.books.firstOrNull {
                it.bookNumber == currentReference.bookNumber
            } ?: return@launch
            // Example: abbreviation "Jn", chapter 3 and no verse gives "Jn 3:1".
            updateState {
                it.copy(
                    entryText = "${book.displayBookAbbreviation()} ${currentReference.chapterNumber}:${currentReference.verseNumber ?: 1}",
                    entryLocalized = true,
                )
            }
            recomputeDerivedState()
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
                    it.copy(
                        entryResolutionText = sourceText,
                        entryResolution = PositionEntryResolution.Pending,
                    )
                }
                recomputeDerivedState()
                return@launch
            }
            // Blank text skips the pause and resolves straight to EMPTY. With no candidates,
            // parsePositionEntry returns Empty.
            if (sourceText.isNotBlank()) {
                updateState {
                    it.copy(
                        entryResolutionText = sourceText,
                        entryResolution = PositionEntryResolution.Pending,
                    )
                }
                recomputeDerivedState()
                // Debounce typing before resolving the entry.
                delay(250)
            }
            // If the text changed during the pause, this run stops. The edit has already started a
            // newer run.
            if (stateFlow.value.entryText != sourceText) return@launch
            // Resolves with the module, language and books from the snapshot taken before the
            // pause.
            val resolution = resolvePositionEntryText(
                structure = currentStructure,
                recognizeBibleReferences = recognizeBibleReferences,
                moduleAbbreviation = current.moduleAbbreviation,
                moduleLanguage = current.moduleLanguage,
                input = sourceText,
                books = current.books,
            )
            updateState {
                it.copy(
                    entryResolutionText = sourceText,
                    entryResolution = resolution,
                )
            }
            recomputeDerivedState()
        }
    }

    private fun recomputeDerivedState() {
        updateState {
            // Runs inside the atomic update, so derived fields are computed from the exact state
            // being replaced.
            recomputeDerivedState(this, it)
        }
    }

    private fun applyReference(reference: BibleReference) {
        // The module is read now, so the command carries the module current at selection time.
        val moduleAbbreviation = stateFlow.value.moduleAbbreviation
        scope.launch {
            // Sent from a coroutine because send may suspend when the buffer is full.
            commandsChannel.send(BiblePositionSelectionUiCommand.ReferenceSelected(reference.withModule(moduleAbbreviation)))
        }
    }

    private fun updateProfileContent(
        transform: (ProfilePrefs) -> ProfilePrefs,
    ) {
        // The local copy changes first, so the recompute and any later comparison see the new
        // profile. The command carries the whole updated profile.
        val updated = transform(profilePrefs)
        profilePrefs = updated
        scope.launch {
            commandsChannel.send(BiblePositionSelectionUiCommand.UpdateProfileContent(updated))
        }
        recomputeDerivedState()
    }

    internal fun updateState(
        transform: (BiblePositionSelectionState) -> BiblePositionSelectionState,
    ) {
        // MutableStateFlow.update retries on concurrent changes, so a transform may run more than
        // once. Transforms here only read and copy and have no side effects.
        stateFlow.update { transform(it) }
    }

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
            keypadEntryReplacesValue = false,
        )

    /** Moves the keypad to the verse part; the typed chapter is kept only if the book has it. */
    private fun applyVerseEntryState(state: BiblePositionSelectionState): BiblePositionSelectionState {
        val part = KeypadNumberPart.VERSE
        // The replace flag is set so the next digit overwrites the verse instead of appending.
        val chapterNumber = state.keypadChapterDigits.toIntOrNull()?.takeIf { it in state.chapterNumbers }
        return state.copy(
            selectedChapterNumber = chapterNumber,
            keypadPhase = part,
            keypadEntryReplacesValue = true,
        )
    }

    /** After pressing a digit in the Verse field. */
    private fun applyVerseDigitEnteredState(chapterNumber: Int, verseNumber: Int, candidate: String, state: BiblePositionSelectionState): BiblePositionSelectionState {
        // The replace flag is cleared so further digits append to the verse.
        return state.copy(
            keypadPhase = KeypadNumberPart.VERSE,
            keypadEntryReplacesValue = false,
            selectedChapterNumber = chapterNumber,
            selectedVerseNumber = verseNumber,
            keypadVerseDigits = candidate,
        )
    }

    /** After selecting a keypad part; the chapter part turns into the verse part when verse entry is forced. */
    private fun applyEntryPartSelectionState(part: KeypadNumberPart, viewModel: BiblePositionSelectionViewModel, state: BiblePositionSelectionState): BiblePositionSelectionState {
        // Example: a one-chapter book with a verse step turns a CHAPTER tap into VERSE. A typed
        // chapter is kept only if listed, else the previous selection stays.
        val resolvedPart = if (part == KeypadNumberPart.CHAPTER && viewModel.shouldForceVerseEntry(state)) KeypadNumberPart.VERSE else part
        val rawChapter = state.keypadChapterDigits.toIntOrNull()
        val chapterNumber = (if (rawChapter != null && rawChapter in state.chapterNumbers) rawChapter else null)
            ?: state.selectedChapterNumber
        return state.copy(
            keypadPhase = resolvedPart,
            keypadEntryReplacesValue = true,
            selectedChapterNumber = chapterNumber,
        )
    }

    /** After backspace: the verse falls back to 1. */
    private fun applyBackspaceResetState(state: BiblePositionSelectionState): BiblePositionSelectionState =
        state.copy(
            selectedVerseNumber = 1,
            keypadVerseDigits = "1",
            keypadEntryReplacesValue = true,
        )

    /** After backspace: the chapter falls back to 1 (or the first chapter), the verse to 1 unless a verse is required. */
    private fun applyBackspaceFinalState(viewModel: BiblePositionSelectionViewModel, state: BiblePositionSelectionState): BiblePositionSelectionState {
        // Chapter 1 if the book has it, else its first chapter. Example: chapters [2, 3] give 2.
        // With no chapters the chapter is null and the digits are "1".
        val chapterNumber = when {
            1 in state.chapterNumbers -> 1
            else -> state.chapterNumbers.firstOrNull()
        }
        val chapterDigits = chapterNumber?.toString() ?: "1"
        // With a verse step the verse and its digits are kept. Without one they become 1.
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
            keypadEntryReplacesValue = true,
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
        val selectedBook = current.books.firstOrNull { it.bookNumber == current.selectedBookNumber }
        // Without a chosen chapter, the first chapter stands in for the browse reference.
        val browseChapterNumber = current.selectedChapterNumber ?: current.chapterNumbers.firstOrNull()
        val pickReference = if (selectedBook != null) {
            // A selected verse counts only if listed. Otherwise the first positive verse is used.
            // Example: [0, 1, 2] gives 1.
            val verseNumber = current.selectedVerseNumber?.takeIf { it in current.verseNumbers } ?: current.verseNumbers.defaultVerseNumber()
            if (browseChapterNumber != null && verseNumber != null) {
                BibleReference(selectedBook.bookNumber, browseChapterNumber, verseNumber)
            } else {
                null
            }
        } else {
            null
        }
        // A resolution made for older text is shown as pending, so a result never applies to text
        // it wasn't computed for.
        val staleResolution = current.entryResolutionText != current.entryText
        val effectiveResolution = if (staleResolution) PositionEntryResolution.Pending else current.entryResolution
        val entryReference = (effectiveResolution as? PositionEntryResolution.Valid)?.reference
        val entryApplyEnabled = entryReference != null
        val modelSelectedReference = when (viewModel.activeSelectionMode()) {
            BiblePositionSelectionMode.ENTRY -> entryReference
            BiblePositionSelectionMode.KEYPAD -> current.keypadReference
            BiblePositionSelectionMode.BROWSE -> pickReference
        }
        // Only entry mode needs a valid resolution before applying. Keypad and browse always
        // enable the button.
        val applyEnabled = when (viewModel.activeSelectionMode()) {
            BiblePositionSelectionMode.ENTRY -> entryApplyEnabled
            BiblePositionSelectionMode.KEYPAD -> true
            BiblePositionSelectionMode.BROWSE -> true
        }
        val atBooksStep = current.browseStep == BrowseStep.BOOKS || selectedBook == null
        // In keypad mode, book, chapter and verse are chosen on one screen, so the whole mode
        // counts as book selection.
        val isKeypadBookSelection = viewModel.activeSelectionMode() == BiblePositionSelectionMode.KEYPAD
        val isBrowseBookSelection = viewModel.activeSelectionMode() == BiblePositionSelectionMode.BROWSE && atBooksStep
        val isBookSelection = isBrowseBookSelection || isKeypadBookSelection
        // Any loaded book outside the canonical set counts as apocrypha.
        val hasApocryphaBooks = current.books.any { it.bookNumber !in BookSetMemberships.allCanonical }
        val showBackButton = viewModel.activeSelectionMode() == BiblePositionSelectionMode.BROWSE && current.browseStep != BrowseStep.BOOKS
        val keypadMaxChapter = current.chapterNumbers.maxContentNumber()
        val keypadChapterDigits = current.keypadChapterDigits.toIntOrNull()
        // The keypad verse maximum comes from the chapter's cached verse list, then the selected
        // chapter's list, then the stored maximums. It is null when the digits aren't a number.
        val keypadMaxVerse = if (keypadChapterDigits != null) {
            val fromVerseList = current.keypadVerseNumbersByChapter[keypadChapterDigits]
                ?.takeIf { it.isNotEmpty() }
                ?: current.verseNumbers.takeIf { current.selectedChapterNumber == keypadChapterDigits && it.isNotEmpty() }
            fromVerseList?.let { it.maxContentNumber() }
                ?: current.verseMaximumsByChapter[keypadChapterDigits]?.takeIf { it > 0 }
        } else null
        return current.copy(
            selectionMode = viewModel.activeSelectionMode(),
            entryPopup = viewModel.entryPopupActive,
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
                BiblePositionSelectionMode.ENTRY -> current.pickSubMode
            },
            maxChapterNumber = keypadMaxChapter,
            maxVerseNumber = keypadMaxVerse,
            hasApocryphaBooks = hasApocryphaBooks,
            canNavigateBack = showBackButton,
        )
    }
}

private const val KeypadAutoApplyDelayMillis = 500L

private const val KeypadDefaultPartDigits = "1"

private const val KeypadDefaultPartNumber = 1

private const val PositionEntryValidationDelayMillis = 250L

/**
 * Chapter and verse lists come straight from the structure, so failures reach the caller. A book
 * with no chapters gives null.
 */
internal suspend fun resolveBookStartReference(
    structure: CurrentVersificationStructure,
    moduleAbbreviation: String,
    book: BiblePositionBookDescriptor,
): BibleReference? {
    val bookNumber = book.bookNumber
    val firstChapterNumber = structure
        .listChapterNumbers(moduleAbbreviation, bookNumber)
        .firstOrNull()
        ?: return null
    return resolveChapterStartReference(
        structure = structure,
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = bookNumber,
        chapterNumber = firstChapterNumber,
    )
}

internal suspend fun resolveChapterStartReference(
    structure: CurrentVersificationStructure,
    moduleAbbreviation: String,
    bookNumber: Int,
    chapterNumber: Int,
): BibleReference? {
    // The first positive verse, or the first listed, is used. An empty chapter gives null. The
    // reference is then passed through atChapterStart.
    val verseNumbers = structure.listVerseNumbers(
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = bookNumber,
        chapterNumber = chapterNumber,
    )
    val verseNumber = verseNumbers.defaultVerseNumber() ?: return null
    return BibleReference(
        bookNumber = bookNumber,
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
    ).atChapterStart(verseNumber = verseNumber)
}

internal suspend fun resolvePositionEntryText(
    structure: CurrentVersificationStructure,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    moduleAbbreviation: String,
    moduleLanguage: String,
    input: String,
    books: List<BiblePositionBookDescriptor>,
): PositionEntryResolution {
    val trimmed = input.trim()
    // Tries several forms of the text, in order. Example: " john " gives "john", "John", "john 1"
    // and "John 1". The last two are added because the text names a book only.
    val recognitionCandidates = buildList {
        if (trimmed.isNotEmpty()) {
            add(trimmed)
            val capitalizedName = capitalizePositionEntryBookName(trimmed)
            if (capitalizedName != trimmed) {
                add(capitalizedName)
            }
            if (positionEntryLooksLikeBookOnly(trimmed)) {
                add("$trimmed 1")
                val capitalizedWithChapter = "$capitalizedName 1"
                if (capitalizedWithChapter != "$trimmed 1") {
                    add(capitalizedWithChapter)
                }
            }
        }
    }
    // The first form the recognizer accepts or rejects decides the result. An invalid result, such
    // as a missing chapter, returns at once without the fallback.
    for (candidate in recognitionCandidates) {
        val recognized = resolveRecognizedPositionEntry(
            structure = structure,
            recognizeBibleReferences = recognizeBibleReferences,
            moduleAbbreviation = moduleAbbreviation,
            moduleLanguage = moduleLanguage,
            input = candidate,
        )
        if (recognized != null) {
            return recognized
        }
    }

    // Falls back to matching book names from the loaded list. The untrimmed input is passed, and
    // parsePositionEntry trims it itself.
    return when (val parsed = parsePositionEntry(input, books)) {
        is PositionEntryParseResult.Candidate -> {
            resolveParsedPositionEntry(
                structure = structure,
                moduleAbbreviation = moduleAbbreviation,
                candidate = parsed,
            )
        }
        PositionEntryParseResult.AmbiguousBook -> {
            PositionEntryResolution.Invalid(PositionEntryError.AMBIGUOUS_BOOK)
        }
        PositionEntryParseResult.Empty -> PositionEntryResolution.Invalid(PositionEntryError.EMPTY)
        PositionEntryParseResult.NoMatchingBook -> PositionEntryResolution.Invalid(PositionEntryError.NO_BOOK)
        PositionEntryParseResult.Range -> PositionEntryResolution.Invalid(PositionEntryError.RANGE)
    }
}

private suspend fun resolveRecognizedPositionEntry(
    structure: CurrentVersificationStructure,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    moduleAbbreviation: String,
    moduleLanguage: String,
    input: String,
): PositionEntryResolution? {
    // Unreachable from resolvePositionEntryText, which adds only non-empty trimmed forms. Any
    // other caller gets EMPTY for blank text.
    if (input.isBlank()) return PositionEntryResolution.Invalid(PositionEntryError.EMPTY)
    val recognizedReferences = recognizeBibleReferences(
        input,
        moduleLanguage,
        true,
        moduleAbbreviation,
    )
    // Null means the recognizer found no whole-text match, so the caller may try the next form.
    return when (val match = recognizedPositionEntry(input, recognizedReferences)) {
        null -> null
        RecognizedPositionEntry.Range -> PositionEntryResolution.Invalid(PositionEntryError.RANGE)
        is RecognizedPositionEntry.Single -> {
            resolveSinglePositionEntry(
                structure = structure,
                moduleAbbreviation = moduleAbbreviation,
                reference = match.reference,
            )
        }
    }
}

private suspend fun resolveSinglePositionEntry(
    structure: CurrentVersificationStructure,
    moduleAbbreviation: String,
    reference: BibleReference,
): PositionEntryResolution {
    val chapterNumbers = structure.listChapterNumbers(
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = reference.bookNumber,
    )
    // Example: chapter 51 in a book with chapters [1..50] gives CHAPTER.
    if (reference.chapterNumber !in chapterNumbers) {
        return PositionEntryResolution.Invalid(PositionEntryError.CHAPTER)
    }
    val verseNumbers = structure.listVerseNumbers(
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = reference.bookNumber,
        chapterNumber = reference.chapterNumber,
    )
    // A reference without a verse takes the chapter's first positive verse. The verse must then be
    // in the chapter's list.
    val requestedVerse = reference.verseNumber ?: verseNumbers.defaultVerseNumber()
    return if (requestedVerse != null && requestedVerse in verseNumbers) {
        PositionEntryResolution.Valid(
            BibleReference(
                bookNumber = reference.bookNumber,
                chapterNumber = reference.chapterNumber,
                verseNumber = requestedVerse,
            ),
        )
    } else {
        PositionEntryResolution.Invalid(PositionEntryError.VERSE)
    }
}

private fun recognizedPositionEntry(
    input: String,
    recognizedReferences: List<RecognizedReference>,
): RecognizedPositionEntry? {
    // Only references covering the whole text, from the first to the last non-blank character,
    // count. Example: in "  Jn 3:16 " the match must span positions 2 through 8.
    val startIndex = input.indexOfFirst { !it.isWhitespace() }
    if (startIndex < 0) return null
    val endExclusive = input.indexOfLast { !it.isWhitespace() } + 1
    val matches = recognizedReferences
        .filterNot(RecognizedReference::external)
        .filter { reference ->
            reference.startCharacterIndexInclusive == startIndex &&
                reference.endCharacterIndexExclusive == endExclusive
        }
    // More than one whole-text match, or a match with an end reference, is treated as a range.
    // External references are ignored.
    if (matches.size > 1) return RecognizedPositionEntry.Range
    val match = matches.singleOrNull() ?: return null
    if (match.bibleReferenceEnd != null) return RecognizedPositionEntry.Range
    return RecognizedPositionEntry.Single(match.bibleReferenceStart ?: return null)
}

/**
 * Used only after the recognizer fails. List failures reach the caller.
 */
private suspend fun resolveParsedPositionEntry(
    structure: CurrentVersificationStructure,
    moduleAbbreviation: String,
    candidate: PositionEntryParseResult.Candidate,
): PositionEntryResolution {
    val chapterNumbers = structure.listChapterNumbers(moduleAbbreviation, candidate.book.bookNumber)
    // A missing chapter means chapter 1.
    val chapterNumber = candidate.chapterNumber ?: 1
    if (chapterNumber !in chapterNumbers) {
        return PositionEntryResolution.Invalid(PositionEntryError.CHAPTER)
    }

    val verseNumbers = structure.listVerseNumbers(
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = candidate.book.bookNumber,
        chapterNumber = chapterNumber,
    )
    // A missing verse means the chapter's first positive verse. A verse not in the list gives
    // VERSE.
    val verseNumber = candidate.verseNumber ?: verseNumbers.defaultVerseNumber()
    return if (verseNumber != null && verseNumber in verseNumbers) {
        PositionEntryResolution.Valid(
            BibleReference(candidate.book.bookNumber, chapterNumber, verseNumber),
        )
    } else {
        PositionEntryResolution.Invalid(PositionEntryError.VERSE)
    }
}

private fun parsePositionEntry(
    input: String,
    books: List<BiblePositionBookDescriptor>,
): PositionEntryParseResult {
    val trimmed = input.trim()
    if (trimmed.isBlank()) return PositionEntryParseResult.Empty
    // Hyphens, commas and both dash kinds mark a range, which this picker does not accept.
    if (trimmed.any { it == '-' || it == ',' || it == '–' || it == '—' }) {
        return PositionEntryParseResult.Range
    }

    val match = ReferenceEntryPattern.matchEntire(trimmed)
    // When the pattern doesn't match, or its book group is blank, the whole text is taken as the
    // book name with no numbers.
    val bookText = match?.groupValues?.getOrNull(1)?.trim().orEmpty().ifBlank { trimmed }
    val chapterNumber = match?.groupValues?.getOrNull(2)?.takeIf(String::isNotBlank)?.toIntOrNull()
    val verseNumber = match?.groupValues?.getOrNull(3)?.takeIf(String::isNotBlank)?.toIntOrNull()

    val matchingBooks = books.matchingEntryBooks(bookText)
    // Exactly one matching book yields a candidate. None gives NO_BOOK, several give
    // AMBIGUOUS_BOOK.
    return when (matchingBooks.size) {
        0 -> PositionEntryParseResult.NoMatchingBook
        1 -> PositionEntryParseResult.Candidate(
            book = matchingBooks.single(),
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
        )
        else -> PositionEntryParseResult.AmbiguousBook
    }
}

private fun positionEntryLooksLikeBookOnly(trimmed: String): Boolean {
    if (trimmed.any { it == '-' || it == ',' || it == '–' || it == '—' }) return false
    // Text the pattern can't split counts as a book name only, and so does a match with a blank
    // chapter group.
    val match = ReferenceEntryPattern.matchEntire(trimmed) ?: return true
    return match.groupValues.getOrNull(2)?.isBlank() ?: true
}

private fun capitalizePositionEntryBookName(trimmed: String): String =
    trimmed.split(' ').joinToString(" ") { word ->
        when {
            word.isEmpty() -> word
            // A leading digit keeps the next letter upper case. Example: "1john" becomes "1John",
            // while "1 john" becomes "1 John" word by word and "PSALM" becomes "Psalm". Splitting
            // on single spaces keeps empty words, so repeated spaces survive.
            word.length > 1 && word[0].isDigit() -> {
                "${word[0]}${word[1].uppercaseChar()}${word.substring(2).lowercase()}"
            }
            else -> "${word[0].uppercaseChar()}${word.substring(1).lowercase()}"
        }
    }

private fun List<BiblePositionBookDescriptor>.matchingEntryBooks(
    bookText: String,
): List<BiblePositionBookDescriptor> {
    val normalized = bookText.normalizedReferenceText()
    if (normalized.isBlank()) return emptyList()
    // Exact normalized matches win. Prefix matches are used only when there is no exact one.
    // Several names of the same book count once. Example: "1 John" normalizes to "1john".
    val exact = filter { book ->
        book.normalizedNames().any { it == normalized }
    }.distinctBy { it.bookNumber }
    if (exact.isNotEmpty()) return exact
    return filter { book ->
        book.normalizedNames().any { it.startsWith(normalized) }
    }.distinctBy { it.bookNumber }
}

fun BiblePositionBookDescriptor.matchesBookQuery(
    query: String,
    layout: BiblePositionBookLayout,
    fullBookNames: Boolean,
): Boolean {
    // Every whitespace-separated term must appear in some field, not necessarily the same one.
    // Example: "1 jo" needs both "1" and "jo". An empty query matches every book.
    val queryTerms = query
        .trim()
        .split(Regex("\\s+"))
        .map(String::normalizedReferenceText)
        .filter(String::isNotBlank)
    if (queryTerms.isEmpty()) return true

    val searchableFields = searchableDisplayFields(layout, fullBookNames)
        .map(String::normalizedReferenceText)
        .filter(String::isNotBlank)

    return queryTerms.all { term ->
        searchableFields.any { field -> field.contains(term) }
    }
}

private fun BiblePositionBookDescriptor.searchableDisplayFields(
    layout: BiblePositionBookLayout,
    fullBookNames: Boolean,
): List<String> = when (layout) {
    // The list layout searches the abbreviation and the short or long name. The grid searches
    // names only when full names are shown.
    BiblePositionBookLayout.LIST -> listOf(
        displayBookAbbreviation(),
        displayShortOrLongBookName(),
    )
    BiblePositionBookLayout.GRID -> buildList {
        add(displayBookAbbreviation())
        if (fullBookNames) {
            displayShortOrLongBookName().takeIf(String::isNotBlank)?.let(::add)
        }
    }
}

/**
 * Empty names are dropped, so a blank field never matches.
 */
private fun BiblePositionBookDescriptor.normalizedNames(): List<String> =
    listOf(abbreviation, title, longName)
        .map(String::normalizedReferenceText)
        .filter(String::isNotBlank)

/**
 * Falls back from abbreviation to title to long name when the earlier ones are blank.
 */
fun BiblePositionBookDescriptor.displayBookAbbreviation(): String =
    abbreviation.ifBlank { title }.ifBlank { longName }

internal fun BibleReference.toFastPositionEntryText(): String =
    listOf(fallbackEnglishBookAbbreviation(bookNumber), "$chapterNumber:${verseNumber ?: 1}")
        .joinToString(" ")

/**
 * Maps book numbers to English abbreviations. A number not listed, such as 170, yields its decimal
 * text.
 */
private fun fallbackEnglishBookAbbreviation(bookNumber: Int): String = when (bookNumber) {
    10 -> "Gen"
    20 -> "Ex"
    30 -> "Lev"
    40 -> "Num"
    50 -> "Deut"
    60 -> "Josh"
    70 -> "Judg"
    80 -> "Ruth"
    90 -> "1 Sam"
    100 -> "2 Sam"
    110 -> "1 Kgs"
    120 -> "2 Kgs"
    130 -> "1 Chr"
    140 -> "2 Chr"
    150 -> "Ezra"
    160 -> "Neh"
    190 -> "Esth"
    220 -> "Job"
    230 -> "Ps"
    240 -> "Prov"
    250 -> "Eccl"
    260 -> "Song"
    290 -> "Isa"
    300 -> "Jer"
    310 -> "Lam"
    330 -> "Ezek"
    340 -> "Dan"
    350 -> "Hos"
    360 -> "Joel"
    370 -> "Amos"
    380 -> "Obad"
    390 -> "Jonah"
    400 -> "Mic"
    410 -> "Nah"
    420 -> "Hab"
    430 -> "Zeph"
    440 -> "Hag"
    450 -> "Zech"
    460 -> "Mal"
    470 -> "Matt"
    480 -> "Mark"
    490 -> "Luke"
    500 -> "John"
    510 -> "Acts"
    520 -> "Rom"
    530 -> "1 Cor"
    540 -> "2 Cor"
    550 -> "Gal"
    560 -> "Eph"
    570 -> "Phil"
    580 -> "Col"
    590 -> "1 Thess"
    600 -> "2 Thess"
    610 -> "1 Tim"
    620 -> "2 Tim"
    630 -> "Titus"
    640 -> "Phlm"
    650 -> "Heb"
    660 -> "Jas"
    670 -> "1 Pet"
    680 -> "2 Pet"
    690 -> "1 John"
    700 -> "2 John"
    710 -> "3 John"
    720 -> "Jude"
    730 -> "Rev"
    else -> bookNumber.toString()
}

/**
 * The opposite order to displayBookAbbreviation: title first, then long name, then abbreviation.
 */
fun BiblePositionBookDescriptor.displayShortOrLongBookName(): String =
    title.ifBlank { longName }.ifBlank { abbreviation }

/**
 * Example: "1 Kgs." becomes "1kgs". Case, spaces and punctuation are ignored when comparing.
 */
private fun String.normalizedReferenceText(): String =
    lowercase().filter { it.isLetterOrDigit() }

/**
 * Example: [0, 1, 2] gives 1, [0] gives 0, and an empty list gives null.
 */
internal fun List<Int>.defaultVerseNumber(): Int? =
    firstOrNull { verseNumber -> verseNumber > 0 } ?: firstOrNull()

/**
 * Example: [0, 5, 3] gives 5, [0] gives 0, and an empty list gives null.
 */
internal fun List<Int>.maxContentNumber(): Int? =
    asSequence()
        .filter { it > 0 }
        .maxOrNull() ?: maxOrNull()

/**
 * Example with [1..12]: "1" is true and "13" is false. Blank digits are always true.
 */
internal fun List<Int>.hasNumberPrefix(digits: String): Boolean =
    digits.isBlank() || any { number -> number.toString().startsWith(digits) }

/**
 * True when a longer number starts with the digits. Example with [1..12]: "1" is true because of
 * 10, and "2" is false. Blank digits are true for any non-empty list.
 */
internal fun List<Int>.canContinueNumber(digits: String): Boolean {
    if (digits.isBlank()) return isNotEmpty()
    return any { number ->
        val text = number.toString()
        text.length > digits.length && text.startsWith(digits)
    }
}

internal fun isValidKeypadNumberEntry(
    candidate: String,
    maxNumber: Int,
): Boolean {
    // Example with maximum 31: "3" and "31" are valid, "32" is too large, and "031" is too long.
    // "00" is rejected, while a single "0" is allowed as a partial entry.
    val value = candidate.toIntOrNull() ?: return false
    val maxDigits = maxNumber.toString()
    if (candidate.length > maxDigits.length) return false
    if (value > maxNumber) return false
    return !(candidate.length == maxDigits.length && value == 0)
}

internal fun isKeypadNumberEntryComplete(
    candidate: String,
    maxNumber: Int,
): Boolean {
    // Complete when the digits reach the maximum's length, or when any further digit would exceed
    // it. Example with maximum 31: "4" is complete (40 > 31), "3" is not (30 ≤ 31). With maximum 9
    // any single digit is complete.
    val value = candidate.toIntOrNull() ?: return false
    return candidate.length == maxNumber.toString().length || value * 10 > maxNumber
}
