package ua.fenvovan.mp.feature.bible.position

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

class BiblePositionSelectionViewModel(
    private val moduleStructureRepository: BibleModuleStructureRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    private val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {

    /**
     * SupervisorJob keeps one failed load from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val _state = MutableStateFlow(BiblePositionSelectionState())
    val state: StateFlow<BiblePositionSelectionState> = _state.asStateFlow()

    /**
     * Buffered, so commands sent while nothing collects are held for the next collector;
     * receiveAsFlow hands each command to one collector only.
     */
    private val commandsChannel = Channel<BiblePositionSelectionUiCommand>(Channel.BUFFERED)
    val commands: Flow<BiblePositionSelectionUiCommand> = commandsChannel.receiveAsFlow()

    private val currentStructure = CurrentVersificationStructure(moduleStructureRepository, versificationCoordinator)

    private var profilePrefs = ProfilePrefs.DEFAULT

    /**
     * Placeholder until open() sets the reference for the chosen module.
     */
    private var currentReference = BibleReference(1, 1, 1)

    /**
     * Keyed by module abbreviation; open() evicts entries when the module changes.
     */
    private val referenceBoundsByModule = mutableMapOf<String, BibleModuleReferenceBounds>()

    private var booksJob: Job? = null

    private var chaptersJob: Job? = null

    private var verseMaximumsJob: Job? = null

    private var versesJob: Job? = null

    private var keypadReferenceJob: Job? = null

    private var entryLocalizationJob: Job? = null

    private var entryValidationJob: Job? = null

    private var pendingAutoJumpToVerseSelection = false

    private var pendingResume: BiblePositionSelectionUiEvent.Open.Resume? = null

    private var callerRequiresVerseSelection = true

    private var requireVerseSelection = true

    private var entryPopupActive = false

    fun onEvent(event: BiblePositionSelectionUiEvent) {
        when (event) {
            is BiblePositionSelectionUiEvent.Open -> open(event)
            is BiblePositionSelectionUiEvent.SyncProfileContent -> syncProfileContent(event.profilePrefs)
            BiblePositionSelectionUiEvent.Close -> close()
            is BiblePositionSelectionUiEvent.BookQueryChanged ->
                updateState { it.copy(bookQuery = event.query, activeSearchEntryIndex = null) }
            is BiblePositionSelectionUiEvent.ModeChanged -> modeChanged(event.mode)
            is BiblePositionSelectionUiEvent.ShowVerseCountsWhenSelectingChapterChanged -> {
                updateProfileContent {
                    it.copy(
                        bible = it.bible.copy(
                            position = it.bible.position.copy(
                                showVerseCountsWhenSelectingChapter = event.showVerseCounts,
                            ),
                        ),
                    )
                }
                // Verse counts are loaded only while the option is on and dropped when it is
                // turned off.
                if (event.showVerseCounts) {
                    loadVerseMaximumsByChapter()
                } else {
                    updateState { it.copy(verseMaximumsByChapter = emptyList()) }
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
                                fitAllButtonsWithoutScrolling = event.fitAllButtonsWithoutScrolling,
                            ),
                        ),
                    )
                }
            is BiblePositionSelectionUiEvent.NewTestamentFromNewLineChanged ->
                updateProfileContent {
                    it.copy(
                        bible = it.bible.copy(
                            position = it.bible.position.copy(newTestamentFromNewLine = event.newTestamentFromNewLine),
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
                // Showing or hiding apocrypha changes the book groups, so derived state is
                // rebuilt.
                recomputeDerivedState()
            }
            is BiblePositionSelectionUiEvent.BookLayoutChanged -> {
                updateProfileContent {
                    it.copy(bible = it.bible.copy(position = it.bible.position.copy(bookLayout = event.layout)))
                }
                // The selected book is kept only in the LIST layout.
                if (event.layout != BiblePositionBookLayout.LIST) {
                    updateState { it.copy(bibleStructureSelectedBook = null) }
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
        val previousState = _state.value
        // These comparisons read the previous profilePrefs, so they must run before profilePrefs
        // is replaced below; moving them after that assignment would make every change look like
        // no change.
        val moduleChanged = previousState.moduleAbbreviation != event.moduleAbbreviation
        val structureChanged = profilePrefs.workspace.versificationId != event.profilePrefs.workspace.versificationId ||
            profilePrefs.workspace.versificationMode != event.profilePrefs.workspace.versificationMode
        val booksOrderChanged = profilePrefs.bookSets.moduleDefinedBooksOrder != event.profilePrefs.bookSets.moduleDefinedBooksOrder ||
            profilePrefs.bookSets.booksOrderFallback != event.profilePrefs.bookSets.booksOrderFallback

        profilePrefs = event.profilePrefs
        entryPopupActive = event.entryPopup
        // ENTRY mode is kept only inside the entry popup; any other opening switches the saved
        // mode to BROWSE.
        if (!event.entryPopup && profilePrefs.bible.position.selectionMode == BiblePositionSelectionMode.ENTRY) {
            updateProfileContent { prefs ->
                prefs.copy(
                    bible = prefs.bible.copy(
                        position = prefs.bible.position.copy(selectionMode = BiblePositionSelectionMode.BROWSE),
                    ),
                )
            }
        }
        if (moduleChanged || structureChanged) {
            currentStructure.invalidate()
            if (moduleChanged) {
                // The bounds of both the old and new module are dropped, so neither is served from
                // a cache built before this open.
                referenceBoundsByModule.remove(previousState.moduleAbbreviation)
                referenceBoundsByModule.remove(event.moduleAbbreviation)
            }
        }
        currentReference = event.currentReference.withModule(event.moduleAbbreviation)
        // A resume applies only outside the entry popup and only to the module it was saved for;
        // otherwise it is dropped.
        pendingResume = event.resume?.takeUnless {
            event.entryPopup || it.moduleAbbreviation != event.moduleAbbreviation
        }
        // A pending resume takes precedence, so the auto-jump is armed only when no resume
        // survived and the reference has a positive book, chapter and verse.
        pendingAutoJumpToVerseSelection = pendingResume == null &&
            event.autoJumpToVerseSelection &&
            currentReference.hasCompleteVerseSelection()
        callerRequiresVerseSelection = event.requireVerseSelection
        refreshRequireVerseSelection()

        // Loaded books are reused only for the same module and only if some were loaded; otherwise
        // the list is reloaded and the search state reset.
        val keepLoadedBooks = !moduleChanged && previousState.books.isNotEmpty()
        updateState { state ->
            state.copy(
                isOpen = true,
                isTabletLayout = event.isTabletLayout,
                panelOffsetXPercent = event.panelOffsetXPercent,
                moduleAbbreviation = event.moduleAbbreviation,
                moduleDisplayName = currentModuleDisplayName(
                    moduleAbbreviation = event.moduleAbbreviation,
                    fallbackDisplayName = event.moduleDisplayName,
                ),
                bookQuery = if (keepLoadedBooks && !booksOrderChanged) state.bookQuery else "",
                activeSearchEntryIndex = if (keepLoadedBooks && !booksOrderChanged) {
                    state.activeSearchEntryIndex
                } else {
                    null
                },
            )
        }
        recomputeDerivedState()

        // With books reused, only the per-mode state is refreshed: ENTRY text is re-localized and
        // re-validated, and KEYPAD reloads chapters when a book is selected.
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
        // Resume and auto-jump run here only when the books list was reused, because
        // applyResumeIfPending looks the book up in the loaded list.
        if (keepLoadedBooks) {
            applyResumeIfPending()
            applyAutoJumpToVerseSelectionIfPending()
        }
    }

    // Restores the saved browsing position for the same module, if its book is still present.
    private fun applyResumeIfPending() {
        val resume = pendingResume ?: return
        // Cleared before the checks, so a resume is tried at most once even when its book is
        // missing or its number is not positive.
        pendingResume = null
        if (resume.bookNumber <= 0) {
            return
        }
        // The resume is abandoned if its book is absent from the loaded list, e.g. a book hidden
        // by the current apocrypha setting.
        _state.value.books.firstOrNull { it.bookNumber == resume.bookNumber } ?: return
        // A saved VERSES step is kept only if a chapter is known and verses must still be picked;
        // otherwise it falls back to CHAPTERS.
        val browseStep = when {
            resume.browseStep != BrowseStep.VERSES -> resume.browseStep
            resume.chapterNumber != null && requireVerseSelection -> BrowseStep.VERSES
            else -> BrowseStep.CHAPTERS
        }
        updateState {
            it.copy(
                selectedBookNumber = resume.bookNumber,
                selectedGroup = BibleBookGroup.forBookNumber(
                    resume.bookNumber,
                    showApocrypha = it.showApocrypha,
                ),
                selectedChapterNumber = resume.chapterNumber,
                selectedSelectionMode = resume.entryMode,
                activeBrowseStep = browseStep,
                keypadPart = resume.keypadPart,
                keypadBookNumber = resume.bookNumber,
                keypadChapterNumber = resume.chapterNumber ?: 0,
                keypadVerseNumber = resume.verseNumber ?: 0,
            )
        }
        recomputeDerivedState()
        // KEYPAD needs the chapter data even while on the books step.
        if (browseStep != BrowseStep.BOOKS || activeSelectionMode() == BiblePositionSelectionMode.KEYPAD) {
            loadChapters()
        }
        updateKeypadReference()
    }

    // Moves straight to verse selection for the current reference when the caller asked for it.
    private fun applyAutoJumpToVerseSelectionIfPending() {
        // When verse selection is not required, the flag is left set rather than cleared, so a
        // later call can still act on it.
        if (!pendingAutoJumpToVerseSelection || !requireVerseSelection) {
            return
        }
        // The flag is cleared before the mode checks, so in ENTRY mode the jump is used up without
        // moving anything.
        pendingAutoJumpToVerseSelection = false
        val reference = currentReference
        if (!reference.hasCompleteVerseSelection()) {
            return
        }
        val chapterNumber = reference.chapterNumber
        // The earlier check guarantees a positive verse; this only gives a non-null value.
        val verseNumber = reference.verseNumber ?: return
        when (activeSelectionMode()) {
            BiblePositionSelectionMode.ENTRY -> Unit
            BiblePositionSelectionMode.KEYPAD -> {
                updateState {
                    it.copy(
                        selectedBookNumber = reference.bookNumber,
                        selectedGroup = BibleBookGroup.forBookNumber(reference.bookNumber, showApocrypha = it.showApocrypha),
                        selectedChapterNumber = chapterNumber,
                        keypadPart = KeypadNumberPart.VERSE,
                        keypadBookNumber = reference.bookNumber,
                        keypadChapterNumber = chapterNumber,
                        keypadVerseNumber = verseNumber,
                        activeBrowseStep = BrowseStep.VERSES,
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
                        selectedGroup = BibleBookGroup.forBookNumber(reference.bookNumber, showApocrypha = it.showApocrypha),
                        selectedChapterNumber = chapterNumber,
                        activeBrowseStep = BrowseStep.VERSES,
                    )
                }
                recomputeDerivedState()
                loadChapters()
            }
        }
    }

    /**
     * A null verse counts as 0, so a reference with book 3, chapter 2 and no verse is incomplete.
     */
    private fun BibleReference.hasCompleteVerseSelection(): Boolean =
        bookNumber > 0 && chapterNumber > 0 && (verseNumber ?: 0) > 0

    private fun currentModuleDisplayName(
        moduleAbbreviation: String,
        fallbackDisplayName: String,
    ): String {
        // A catalog entry with a blank display name falls back to the name supplied by the caller.
        return moduleCatalogRepository.findModuleByAbbreviation(moduleAbbreviation)
            ?.displayName
            ?.takeIf(String::isNotBlank)
            ?: fallbackDisplayName
    }

}
