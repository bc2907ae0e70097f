/*
 * Runs a Bible search screen. UI events become changes to a single MutableStateFlow of
 * BibleSearchState, and one-shot BibleSearchUiCommand values (navigation, persisting prefs, copy
 * notices) go out through a buffered channel. A search strips inline flags from the query, picks
 * the module list by the selection mode, and calls the injected runSearch in a coroutine; streamed
 * chunks are appended to foundVerses. BibleSearchResultFormatter then turns found verses into
 * displayed verses, either all at once in reformatResults or per module in formatModuleResults.
 * Selected indexes point into displayedVerses and drive copying, sharing, reference copying and
 * the cross-translation request.
 */
package ua.fenvovan.mp.feature.bible.search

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
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgress
import ua.fenvovan.mp.domain.bible.search.BibleSearchRequest
import ua.fenvovan.mp.domain.bible.search.BibleSearchResult
import ua.fenvovan.mp.domain.bible.search.BibleSearchResume
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleSearchPreferences
import ua.fenvovan.mp.domain.profile.bible.withBibleSearchPreferences
import java.util.concurrent.CancellationException
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.profile.bible.appendBibleSearchHistory
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfoFormatter
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgressPhase

/**
 * runSearch does the searching itself. It reports progress through onProgress, hands over found
 * verses in batches through onChunk, and returns a result with the verses, an optional failure
 * message and a resume token for loading more. The versification coordinator and abbreviation
 * resolver may be null; without them references go through the identity versification and book
 * short names stay as found.
 */
class BibleSearchViewModel(
    internal val runSearch: suspend (
        BibleSearchRequest,
        onProgress: (BibleSearchProgress) -> Unit,
        onChunk: suspend (
            moduleBatchIndex: Int,
            moduleAbbreviation: String,
            verses: List<BibleSearchFoundVerse>,
        ) -> Unit,
    ) -> BibleSearchResult,
    private val moduleDataSource: BibleModuleRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val clipboard: Clipboard,
    private val textShare: TextShare,
    private val dispatcherProvider: DispatcherProvider,
    private val versificationCoordinator: VersificationCoordinator? = null,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * The SupervisorJob keeps one failing child, such as a search that throws, from cancelling the
     * scope and the other jobs. The main dispatcher means every state update below runs on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    /**
     * All writes go through updateState, which uses MutableStateFlow.update, so each change is an
     * atomic read-modify-write on the latest state.
     */
    internal val stateFlow = MutableStateFlow(BibleSearchState())

    val state: StateFlow<BibleSearchState> = stateFlow.asStateFlow()

    /**
     * Commands are sent from launched coroutines, so onEvent never suspends. With receiveAsFlow,
     * each command reaches only one collector.
     */
    private val commandsChannel = Channel<BibleSearchUiCommand>(Channel.BUFFERED)

    val commands: Flow<BibleSearchUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * The module open in the calling window, set by Open. It stands in when the state's current
     * module is blank, and it is the navigation target when an item action asks for the current
     * module.
     */
    private var windowCurrentModuleAbbreviation: String = ""

    /**
     * Only its book number is used here, as an input to BookSetResolver when a search starts.
     */
    private var currentBibleReference: BibleReference? = null

    /**
     * Passed into every BibleSearchRequest; Open overwrites the default.
     */
    internal var keepAliveNotificationMessage: String = "Searching in Bible…"

    private var shareSubject: String = ""

    private var versesSharingPreferences: VersesSharingPreferences? = null

    /**
     * Set by SyncDisplayOptions. Until it is set, reformatResults clears displayed verses and
     * formatModuleResults returns before formatting, so found verses stay hidden.
     */
    private var displayOptions: BibleSearchResultDisplayOptions? = null

    /**
     * A resume token from the last search result. Null means nothing more to load, and LoadMore
     * then does nothing. A fresh search and Open both reset it.
     */
    internal var resume: BibleSearchResume? = null

    /**
     * Module info keyed by abbreviation, filled by formatModuleResults and read for Strong's
     * prefixes in reformatResults and for quote direction when sharing. A fresh search clears it,
     * and missing entries fall back to the defaults.
     */
    private var strongPrefixInfoByModule: Map<String, BibleModuleInfo?> = emptyMap()

    /**
     * A snapshot taken when the settings panel opens. closeSettings compares it with the state on
     * close to pick a requery, a reformat or nothing.
     */
    private var settingsOnOpen: SettingsExitSnapshot? = null

    /**
     * The latest search coroutine. The search's finally block compares it with its own Job to tell
     * whether a newer search has replaced it.
     */
    private var searchJob: Job? = null

    private var availableModulesJob: Job? = null

    /**
     * The request reads this through the lambda { cancelRequested }, so runSearch can poll it.
     * formatModuleResults also checks it to stop formatting.
     */
    internal var cancelRequested: Boolean = false

    /**
     * Cancelled and replaced on each loadBookInfos call, so only the latest module's book list
     * lands in the state.
     */
    private var bookInfosJob: Job? = null

    /**
     * Most setting changes clear searchFailureMessage and then persist. persistPreferences builds
     * the prefs from stateFlow.value, so it must run after the updateState that made the change.
     */
    fun onEvent(event: BibleSearchUiEvent) {
        when (event) {
            is BibleSearchUiEvent.Open -> open(event)
            is BibleSearchUiEvent.SyncDisplayOptions -> syncDisplayOptions(event)
            is BibleSearchUiEvent.SyncVersesSharingPreferences -> versesSharingPreferences = event.preferences
            BibleSearchUiEvent.Close -> close()
            is BibleSearchUiEvent.QueryChanged -> updateState { it.copy(queryText = event.text, searchFailureMessage = null) }
            is BibleSearchUiEvent.SearchSettingsChanged -> {
                updateState { it.copy(searchSettings = event.settings, searchFailureMessage = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchingAllWordHighlightColorsChanged -> {
                updateState { it.copy(searchingAllWordHighlightColors = event.enabled, searchFailureMessage = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchingAllWordUnderlineColorsChanged -> {
                updateState { it.copy(searchingAllWordUnderlineColors = event.enabled, searchFailureMessage = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchingAllWordUnderlineTypesChanged -> {
                updateState { it.copy(searchingAllWordUnderlineTypes = event.enabled, searchFailureMessage = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchingUnderlineColorAndStyleTogetherChanged -> {
                updateState {
                    it.copy(
                        searchingUnderlineColorAndStyleTogether = event.enabled,
                        searchFailureMessage = null,
                    )
                }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchWordHighlightColorIndexesChanged -> {
                updateState { it.copy(searchWordHighlightColorIndexes = event.indexes, searchFailureMessage = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchWordUnderlineColorIndexesChanged -> {
                updateState { it.copy(searchWordUnderlineColorIndexes = event.indexes, searchFailureMessage = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchWordUnderlineTypeIndexesChanged -> {
                updateState { it.copy(searchWordUnderlineTypeIndexes = event.indexes, searchFailureMessage = null) }
                persistPreferences()
            }
            // The search action toggles: it cancels a running search or starts a new one.
            BibleSearchUiEvent.Search -> if (stateFlow.value.searchInProgress) {
                cancelSearch()
            } else {
                startSearch(more = false)
            }
            // This does nothing unless a resume token exists and no search is running; startSearch
            // checks both.
            BibleSearchUiEvent.LoadMore -> startSearch(more = true)
            BibleSearchUiEvent.CancelSearch -> cancelSearch()
            is BibleSearchUiEvent.ScrollIndexChanged -> updateState {
                it.copy(listTopIndex = event.index)
            }
            is BibleSearchUiEvent.CopyingOnClickChanged -> {
                updateState { it.copy(copyingOnClick = event.mode) }
                persistPreferences()
            }
            is BibleSearchUiEvent.ResultItemAction -> handleResultItemAction(
                index = event.index,
                selectionAction = event.selectionAction,
                useCurrentModule = event.useCurrentModule,
            )
            BibleSearchUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            BibleSearchUiEvent.ShareSelected -> shareSelectedItems()
            // Share settings open only while at least one item is selected.
            BibleSearchUiEvent.OpenShareSettings -> if (stateFlow.value.selectedIndexes.isNotEmpty()) {
                updateState { it.copy(showShareSettings = true, searchFailureMessage = null) }
            }
            BibleSearchUiEvent.CloseShareSettings -> updateState { it.copy(showShareSettings = false) }
            is BibleSearchUiEvent.ShareSettingsApplied -> shareSettingsApplied(event.preferences)
            BibleSearchUiEvent.CopyReferences -> copyReferences()
            BibleSearchUiEvent.OpenSettings -> openSettings()
            BibleSearchUiEvent.CloseSettings -> closeSettings()
            BibleSearchUiEvent.OpenHighlightSettings -> updateState {
                it.copy(showHighlightSettings = true, searchFailureMessage = null)
            }
            BibleSearchUiEvent.CloseHighlightSettings -> updateState { it.copy(showHighlightSettings = false) }
            BibleSearchUiEvent.OpenSearchHistory -> updateState { it.copy(showSearchHistory = true) }
            BibleSearchUiEvent.CloseSearchHistory -> updateState { it.copy(showSearchHistory = false) }
            is BibleSearchUiEvent.HistoryItemSelected -> {
                updateState {
                    it.copy(
                        queryText = event.query,
                        showSearchHistory = false,
                    )
                }
                startSearch(more = false)
            }
            BibleSearchUiEvent.ClearSearchHistory -> {
                updateState { it.copy(searchHistory = emptyList()) }
                persistPreferences()
            }
            // Each mode change recomputes modulesBeingSearched in the background, then persists
            // the new mode.
            BibleSearchUiEvent.SelectCurrentModuleMode -> {
                updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            is BibleSearchUiEvent.CurrentModuleSelected -> {
                updateState {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
                        currentModuleAbbreviation = event.abbreviation,
                        modulesBeingSearched = listOf(event.abbreviation),
                    )
                }
                refreshModulesBeingSearched()
                persistPreferences()
                loadBookInfos()
            }
            BibleSearchUiEvent.SelectSelectedModuleMode -> {
                updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            // Opening the picker also switches to SELECTED mode, even if the picker is dismissed
            // without confirming.
            BibleSearchUiEvent.OpenSelectedModulesPicker -> {
                updateState { it.copy(showSelectedModulesPicker = true, moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            BibleSearchUiEvent.CloseSelectedModulesPicker -> updateState { it.copy(showSelectedModulesPicker = false) }
            is BibleSearchUiEvent.SelectedModulesConfirmed -> {
                updateState {
                    it.copy(
                        excludedAbbreviations = event.excludedAbbreviations,
                        moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED,
                        showSelectedModulesPicker = false,
                    )
                }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            BibleSearchUiEvent.SelectSetModuleMode -> {
                updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SET) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            BibleSearchUiEvent.OpenModuleSetManager -> {
                // Opening the set manager switches to SET mode before any set is confirmed.
                updateState { it.copy(showModuleSetManager = true, moduleSelectionMode = ModuleSelectionForSearchMode.SET) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            BibleSearchUiEvent.CloseModuleSetManager -> updateState { it.copy(showModuleSetManager = false) }
            is BibleSearchUiEvent.ProfilePrefsChanged -> profileContentChanged(event.profilePrefs)
            is BibleSearchUiEvent.ModuleSetPreferencesApplied -> moduleSetPreferencesApplied(event.profilePrefs)
            // A non-null bookSetFlowStart shows the book set flow and picks the screen it starts
            // on; CloseBookSetFlow and BookSetApplied reset it to null.
            BibleSearchUiEvent.OpenBookSetSelector -> updateState { it.copy(bookSetFlowStart = BookSetSelectionFlowStart.SELECTOR) }
            BibleSearchUiEvent.OpenIndividualBooks -> updateState { it.copy(bookSetFlowStart = BookSetSelectionFlowStart.INDIVIDUAL) }
            BibleSearchUiEvent.CloseBookSetFlow -> updateState { it.copy(bookSetFlowStart = null) }
            is BibleSearchUiEvent.BookSetApplied -> bookSetApplied(event)
            BibleSearchUiEvent.OpenOtherTranslations -> openOtherTranslations()
        }
    }

    /**
     * Cancelling and persisting leaves the found and displayed results in the state, which is what
     * lets the next Open reuse them.
     */
    fun close() {
        cancelSearch()
        persistPreferences()
    }

  private fun open(event: BibleSearchUiEvent.Open) {
    windowCurrentModuleAbbreviation = event.currentModuleAbbreviation
    currentBibleReference = event.currentBibleReference
    keepAliveNotificationMessage = event.keepAliveNotificationMessage
    shareSubject = event.shareSubject
    // Clearing resume means Load More is unavailable for restored results; openedState also sets
    // canLoadMore to false.
    settingsOnOpen = null
    resume = null
    val preferences = BibleSearchPreferences.from(event.profilePrefs)
    // The results of the running session survive a re-open of the screen.
    val sessionFoundVerses = stateFlow.value.foundVerses
    val sessionListTopIndex = stateFlow.value.listTopIndex
    val sessionDisplayedVerses = stateFlow.value.displayedVerses
    val sessionSelectedIndexes = stateFlow.value.selectedIndexes
    // The window's module wins unless it is blank, then the saved abbreviation, then empty.
    // Example: a blank window module with "ABC" saved gives "ABC".
    val resolvedCurrent =
      event.currentModuleAbbreviation.takeIf { it.isNotBlank() }
        ?: preferences.moduleAbbreviation
        ?: ""
    // A blank initial query falls back to the last saved search text.
    val initialQuery =
      event.initialQuery
        .trim()
        .ifBlank { preferences.lastSearchText }
    // openedState forces CURRENT selection mode whatever mode was saved, and closes every panel
    // and the book set flow.
    updateState { current ->
      openedState(
        preferences,
        event,
        initialQuery,
        resolvedCurrent,
        sessionListTopIndex,
        sessionFoundVerses,
        sessionDisplayedVerses,
        sessionSelectedIndexes,
        current,
      )
    }
    // Restored results may have found verses but no formatted ones, so format them now. Formatting
    // uses whatever display options are already set.
    if (sessionFoundVerses.isNotEmpty() && sessionDisplayedVerses.isEmpty()) {
      reformatResults()
    }
    refreshAvailableModules()
    refreshModulesBeingSearched()
    persistPreferences()
    loadBookInfos()
    // This checks the event's own initial query, not the restored lastSearchText, so reopening
    // with an empty query shows the old text without searching. It also skips the search when
    // session results exist.
    if (event.initialQuery
        .trim()
        .isNotBlank() && sessionFoundVerses.isEmpty()
    ) {
      startSearch(more = false)
    }
  }

  /**
   * While the settings or highlight panel is open, reformatting waits. For the settings panel,
   * closeSettings decides whether to reformat.
   */
  private fun syncDisplayOptions(event: BibleSearchUiEvent.SyncDisplayOptions) {
    displayOptions = event.options
    val current = stateFlow.value
    if (!current.showSettings && !current.showHighlightSettings) {
      reformatResults()
    }
  }

  private fun openSettings() {
    // The snapshot includes the profile's Strong's-showing prefs, so a change there also counts
    // when the panel closes.
    settingsOnOpen = SettingsExitSnapshot.from(stateFlow.value, stateFlow.value.profilePrefs.bible.strongShowing)
    updateState { it.copy(showSettings = true) }
  }

  private fun closeSettings() {
    updateState { it.copy(showSettings = false) }
    applySettingsExitActions()
  }

  /**
   * Applies the changes of a settings session on close, at most one re-run: a query-affecting change
   * re-queries; a display-formatting-only change re-formats in place. An unchanged session takes
   * neither.
   */
  private fun applySettingsExitActions() {
    // Returning on a null snapshot makes a second close, or a close without an open, do nothing.
    val opened = settingsOnOpen ?: return
    settingsOnOpen = null
    val current = SettingsExitSnapshot.from(stateFlow.value, stateFlow.value.profilePrefs.bible.strongShowing)
    when {
      // A requery rebuilds the display anyway, so it takes precedence and the redisplay is not run
      // as well.
      opened.requiresRequery(current) -> requeryIfNeeded()
      opened.requiresRedisplay(current) -> reformatResults()
    }
  }

  /**
   * A changed book set applies immediately: the selection is recorded into the state, merged into the
   * profile's prefs and pushed out as a [BibleSearchUiCommand.UpdateProfileContent], and the search is
   * re-run.
   */
  private fun bookSetApplied(event: BibleSearchUiEvent.BookSetApplied) {
    updateState { bookSetAppliedState(event, it) }
    // updateState has already stored the new book set, so currentPreferences includes it; the
    // explicit copy sets the same value.
    emitCommand(
      BibleSearchUiCommand.UpdateProfileContent(
        event.profilePrefs.withBibleSearchPreferences(currentPreferences().copy(searchBookSet = event.selection)),
      ),
    )
    requeryIfNeeded()
  }

  /**
   * Profile content changed: the fresh prefs are folded into the state and the modules being searched
   * are refreshed.
   */
  private fun profileContentChanged(profilePrefs: ProfilePrefs) {
    val preferences = BibleSearchPreferences.from(profilePrefs)
    // Unlike a module-set change, this neither persists nor re-runs the search.
    updateState { current -> profileContentChangedState(preferences, profilePrefs, current) }
    refreshModulesBeingSearched()
  }

  /**
   * Commits a module-set change: folds the fresh prefs into the search preferences, remembers the
   * module set and its combination order, refreshes the modules being searched, persists and re-runs
   * the search.
   */
  private fun moduleSetPreferencesApplied(profilePrefs: ProfilePrefs) {
    val preferences = BibleSearchPreferences.from(profilePrefs)
    updateState { current -> moduleSetPreferencesAppliedState(preferences, profilePrefs, current) }
    refreshModulesBeingSearched()
    persistPreferences()
    requeryIfNeeded()
  }

  /**
   * Always starts a fresh search with no condition; startSearch cancels any search that is
   * running.
   */
  private fun requeryIfNeeded() {
    startSearch(more = false)
  }

  private fun handleResultItemAction(index: Int, selectionAction: Boolean?, useCurrentModule: Boolean) {
    if (selectionAction == null) return
    if (selectionAction) {
      updateState { current ->
        val selected = current.selectedIndexes
        // Toggles the index. Example: {2, 5} with index 5 gives {2}; with index 7 it gives {2, 5,
        // 7}.
        val nextSelected = if (index in selected) selected - index else selected + index
        current.copy(selectedIndexes = nextSelected)
      }
      // The guard matters because an empty selection means all items to the copy helpers;
      // unselecting the last item must not copy the whole list.
      if (stateFlow.value.selectedIndexes.isNotEmpty()) copySelectedItems()
    } else {
      // Go to the source verse: the item at `index` in [displayedVerses]; an index past the end is a
      // no-op. The verse is aligned to the target module, then handed off via
      // [BibleSearchUiCommand.NavigateToVerse].
      val verse = stateFlow.value.displayedVerses.getOrNull(index) ?: return
      // Navigating "in the current module" uses the window's module when it has one; otherwise the
      // verse's own module.
      val targetModuleAbbreviation =
        if (useCurrentModule && windowCurrentModuleAbbreviation.isNotBlank()) windowCurrentModuleAbbreviation
        else verse.moduleAbbreviation
      // Launched because preparing versification data suspends. The command is emitted only after
      // alignment completes.
      scope.launch {
        versificationCoordinator?.ensureModulesPrepared(listOf(verse.moduleAbbreviation, targetModuleAbbreviation))
        // Without a coordinator the verse numbers stay as found and only the module label changes
        // to the target.
        val reference =
          versificationCoordinator?.alignToModule(
            verse.moduleAbbreviation,
            targetModuleAbbreviation,
            verse.reference,
          ) ?: verse.reference.copy(moduleAbbreviation = targetModuleAbbreviation)
        emitCommand(BibleSearchUiCommand.NavigateToVerse(targetModuleAbbreviation, reference))
      }
    }
  }

  /**
   * Compares counts. Example: with 3 displayed and 1 selected, all of {0, 1, 2} become selected
   * and are copied; with all 3 selected, the selection is cleared and nothing is copied.
   */
  private fun copyCheckboxLongClick() {
    val current = stateFlow.value
    if (current.selectedIndexes.size < current.displayedVerses.size) {
      updateState { state ->
        state.copy(
          selectedIndexes = current.displayedVerses.indices.toSet(),
        )
      }
      copySelectedItems()
    } else {
      updateState { it.copy(selectedIndexes = emptySet()) }
    }
  }

  /**
   * The copied text goes in the command so the UI can show what was copied; a blank result does
   * nothing.
   */
  private fun copyReferences() {
    val references = selectedReferencesText()
    if (references.isBlank()) return
    clipboard.copyText(references)
    emitCommand(BibleSearchUiCommand.ReferencesCopied(references))
  }

    /**
     * With more = true the search continues from the stored resume token and keeps the current
     * results. With false it clears results, resume and the Strong's-prefix cache, records
     * history, and searches from scratch.
     */
    private fun startSearch(more: Boolean) {
        if (more && (resume == null || stateFlow.value.searchInProgress)) {
            return
        }
        val current = stateFlow.value
        // The entered text, inline flags included, is what the state and history keep. Only the
        // cleaned query goes into the request, with the flags applied to querySettings.
        val enteredText = current.queryText.trim()
        val (querySettings, cleanedQuery) = current.searchSettings.withConsumedInlineFlags(enteredText)
        val query = cleanedQuery.trim()
        // Marks the search as running before the coroutine starts, so a second Search event in the
        // meantime toggles to cancel.
        updateState { searchStartedState(more, enteredText, it) }
        if (!more) {
            resume = null
            strongPrefixInfoByModule = emptyMap()
            // The full entered text is added to history, so a history entry replays its inline
            // flags too.
            val searchHistory = appendBibleSearchHistory(current.searchHistory, enteredText)
            updateState { it.copy(searchHistory = searchHistory) }
            persistPreferences()
        }
        // The old job is cancelled before the flag is reset. Otherwise the new search would start
        // with cancelRequested still true from an earlier cancel and stop at its first poll.
        searchJob?.cancel()
        cancelRequested = false
        val bookNumbers = BookSetResolver.resolveBookNumbersOrUnfiltered(
            current.searchBookSet,
            current.profilePrefs.bookSets.customBookSets,
            currentBibleReference?.bookNumber,
        )
        // Captured before launching, because the coroutine later overwrites resume with the new
        // result's token.
        val currentResume = resume
        // A first search stops after 50 hits; loading more continues without a limit.
        val maxHits = if (more) Int.MAX_VALUE else 50
        searchJob = scope.launch {
            try {
                val snapshot = stateFlow.value
                // If availableModules has not loaded yet, the installed Bible modules are listed
                // directly so the first search still has a module list.
                val installed = snapshot.availableModules.map { it.abbreviation }
                    .ifEmpty { loadInstalledModuleOptions().map { it.abbreviation } }
                val moduleAbbreviations = moduleAbbreviationsForSearch(snapshot, installed)
                // The UI is shown the exact module list sent in this request.
                updateState { it.copy(modulesBeingSearched = moduleAbbreviations) }
                val request = BibleSearchRequest(
                    query,
                    moduleAbbreviations,
                    bookNumbers,
                    querySettings.wordHighlights,
                    querySettings.caseSensitiveSearch,
                    querySettings.wholeWordsSearch,
                    querySettings.matchAccents,
                    querySettings.distinguishingQuoteAndDashTypes,
                    querySettings.wordsInArbitraryOrder,
                    querySettings.maxNumVersesBetweenSoughtWords,
                    querySettings.singleOccurrenceOfEveryHitVerse,
                    snapshot.searchingAllWordUnderlineColors,
                    snapshot.searchingAllWordUnderlineTypes,
                    snapshot.searchingUnderlineColorAndStyleTogether,
                    snapshot.searchWordUnderlineColorIndexes,
                    snapshot.searchWordUnderlineTypeIndexes,
                    snapshot.searchingAllWordHighlightColors,
                    snapshot.searchWordHighlightColorIndexes,
                    querySettings.inWordsOfJesus,
                    querySettings.inInsertedWords,
                    maxHits,
                    currentResume,
                    { cancelRequested },
                    keepAliveNotificationMessage,
                )
                // onChunk appends each batch to foundVerses as it arrives, so hits show up before
                // the search ends; the batch index and module abbreviation are ignored here.
                val result = runSearch(
                    request,
                    { progress -> updateState { it.copy(progress = progress) } },
                    { _, _, verses -> updateState { it.copy(foundVerses = it.foundVerses + verses) } },
                )
                // A null token from the result turns canLoadMore off in the finally block.
                resume = result.resume
                if (result.failureMessage != null) {
                    updateState { it.copy(searchFailureMessage = result.failureMessage) }
                }
                // startSearch's more flag is passed as the second argument, so a load-more keeps
                // the streamed foundVerses in the first branch there.
                finalizeSearchResults(result, more)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A blank or missing exception message falls back to the fixed text "Search
                // failed".
                updateState {
                    it.copy(
                        searchFailureMessage = error.message?.takeIf { message -> message.isNotBlank() } ?: "Search failed"
                    )
                }
            } finally {
                // Whatever the outcome, the search is over, unless a newer search has taken over.
                val latestJob = searchJob
                // Example: search A is cancelled because B started. When A's finally runs,
                // searchJob is B and still active, so A skips this and leaves B's in-progress flag
                // and progress alone.
                if (latestJob === coroutineContext[Job] || latestJob?.isActive != true) {
                    updateState {
                        it.copy(
                            canLoadMore = resume != null,
                            searchInProgress = false,
                            hasCompletedSearch = true,
                            progress = null,
                        )
                    }
                }
            }
        }
    }

    /**
     * The flag is set first so runSearch's poll and the formatting loop stop even before coroutine
     * cancellation reaches them. Found and displayed results stay.
     */
    private fun cancelSearch() {
        cancelRequested = true
        searchJob?.cancel()
        updateState { searchCancelledState(it) }
    }

    /**
     * Adds a module's verses, after abbreviation overlay, to foundVerses with FORMATTING progress.
     * It then formats them one by one into displayed verses, publishing a batch each time the
     * whole-number percentage changes. The module's info is cached for later Strong's-prefix and
     * quote-style lookups.
     */
    suspend fun formatModuleResults(
        moduleIndex: Int,
        moduleCount: Int,
        moduleAbbreviation: String,
        verses: List<BibleSearchFoundVerse>,
    ) {
        val completedResults = overlayFoundVerses(verses)
        updateState { moduleResultsFormattedState(completedResults, moduleIndex, moduleCount, moduleAbbreviation, it) }
        // Empty input still updates progress, which moduleResultsFormattedState reports as 100
        // percent, and then stops.
        if (completedResults.isEmpty()) return
        if (cancelRequested) return

        // Without display options the verses stay in foundVerses only; a later reformatResults
        // formats them.
        val options = displayOptions ?: return
        val current = stateFlow.value
        val (searchSettingsWithInlineFlags, cleanedQuery) =
            current.searchSettings.withConsumedInlineFlags(queryText = current.queryText.trim())
        val queryForMatch = cleanedQuery.trim()
        val currentOptionsWithQuery = options.copy(
            searchingWordHighlights = searchSettingsWithInlineFlags.wordHighlights,
            searchingInWordsOfJesus = searchSettingsWithInlineFlags.inWordsOfJesus,
            searchingInInsertedWords = searchSettingsWithInlineFlags.inInsertedWords,
            showJesusAndInsertedMarkup = searchSettingsWithInlineFlags.showResultsWithJesusAndInsertedMarkup,
            showStrongNumbers = searchSettingsWithInlineFlags.showResultsWithStrongNumbers,
            strongShowingSettings = searchSettingsWithInlineFlags.toStrongShowingSettings(current.profilePrefs.bible.strongShowing),
        )
        // This module's info is looked up once per call and cached, so later reformats and sharing
        // reuse the module's own prefixes and quote settings.
        val moduleInfo = moduleDataSource.loadInfo(moduleAbbreviation)
        strongPrefixInfoByModule = strongPrefixInfoByModule + (moduleAbbreviation to moduleInfo)

        val resultFormatter = BibleSearchResultFormatter(
            queryText = queryForMatch.ifBlank { current.queryText.trim() },
            caseSensitive = searchSettingsWithInlineFlags.caseSensitiveSearch,
            wholeWords = searchSettingsWithInlineFlags.wholeWordsSearch,
            matchAccents = searchSettingsWithInlineFlags.matchAccents,
            distinguishingQuoteAndDashTypes = searchSettingsWithInlineFlags.distinguishingQuoteAndDashTypes,
            wordsInArbitraryOrder = searchSettingsWithInlineFlags.wordsInArbitraryOrder,
            maxVersesBetween = searchSettingsWithInlineFlags.maxNumVersesBetweenSoughtWords,
            strongNumbersPrefixForVerse = { verse -> strongNumbersPrefix(moduleInfo, verse) },
            toCurrentReference = FormatterFoundVerseToCurrent(this),
        )

        val displayedModuleResults = ArrayList<BibleSearchDisplayedVerse>()
        var lastProgressPercent = 0
        for ((verseIndex, foundVerse) in completedResults.withIndex()) {
            // ensureActive throws if the job was cancelled. The cancelRequested check breaks
            // instead, so verses already formatted are still flushed after the loop.
            coroutineContext.ensureActive()
            if (cancelRequested) break
            displayedModuleResults += resultFormatter.format(
                verse = foundVerse,
                displayOptions = currentOptionsWithQuery,
            )
            // Example with 250 verses: indexes 0 and 1 give 0 percent and 2 gives 1 percent, so
            // the first flush carries three verses. With 3 verses each one flushes at 33, 66 and
            // 100.
            val progressPercent = ((verseIndex + 1) * 100) / completedResults.size
            // Publish the formatted verses each time the progress percentage changes
            if (progressPercent != lastProgressPercent) {
                lastProgressPercent = progressPercent
                formatModuleResultsFlush(displayedModuleResults, moduleIndex, moduleCount, moduleAbbreviation, progressPercent)
                // Yielding after each flush lets the UI draw the batch and lets a cancel arrive
                // between batches.
                yield()
            }
        }
        // A finished loop ends at exactly 100 percent and has already flushed everything, so this
        // mostly runs after a break on cancel.
        if (displayedModuleResults.isNotEmpty()) {
            formatModuleResultsFlush(displayedModuleResults, moduleIndex, moduleCount, moduleAbbreviation, lastProgressPercent)
        }
    }

    /**
     * Three outcomes. If nothing is displayed yet, foundVerses is replaced and everything is
     * formatted. If the flag is false and verses are already displayed, they are reordered to the
     * result's order without reformatting. Otherwise everything is reformatted.
     */
    internal suspend fun finalizeSearchResults(result: BibleSearchResult, isSearchInAllModules: Boolean) {
        val previousState = stateFlow.value
        val overlaidResultVerses = overlayFoundVerses(verses = result.verses)
        if (previousState.displayedVerses.isEmpty() && overlaidResultVerses.isNotEmpty()) {
            // With the flag true, verses already streamed into foundVerses are kept; the result's
            // list is used only when nothing was streamed.
            val found = if (isSearchInAllModules) {
                previousState.foundVerses.ifEmpty { overlaidResultVerses }
            } else {
                overlaidResultVerses
            }
            updateState { state ->
                state.copy(foundVerses = found, displayedVerses = emptyList())
            }
            reformatResults()
        } else if (!isSearchInAllModules) {
            // Reordering reuses the existing formatted items and avoids formatting every verse
            // again.
            val reorderedResults = reorderDisplayedVerses(
                previousState.displayedVerses,
                overlaidResultVerses
            )
            updateState { state ->
                state.copy(foundVerses = overlaidResultVerses, displayedVerses = reorderedResults)
            }
        } else {
            reformatResults()
        }
    }

    private suspend fun overlayFoundVerses(verses: List<BibleSearchFoundVerse>): List<BibleSearchFoundVerse> {
        // Without a resolver or with no verses, the input list is returned as is.
        val resolver = bookAbbreviationResolver ?: return verses
        if (verses.isEmpty()) return verses
        val activeSets = stateFlow.value.profilePrefs.bookAbbreviation.activeSetNames

        val perModule = verses.groupBy { it.moduleAbbreviation }
        // The resolver runs once per module with that module's bookNumber to shortName map. If a
        // book number repeats, associate keeps the last name.
        val overlays = perModule.mapValues { (module, list) ->
            resolver.overlayForModule(
                module,
                list.associate { it.bookNumber to it.bookShortName },
                activeSets,
            )
        }
        return verses.map { verse ->
            val resolved = overlays[verse.moduleAbbreviation]?.get(verse.bookNumber) ?: verse.bookShortName
            // Verses whose name is unchanged keep the same instance; only renamed ones are copied.
            if (resolved == verse.bookShortName) verse else verse.copy(bookShortName = resolved)
        }
    }

    private fun reorderDisplayedVerses(
        displayed: List<BibleSearchDisplayedVerse>,
        foundOrder: List<BibleSearchFoundVerse>,
    ): List<BibleSearchDisplayedVerse> {
        // Displayed items are matched to hits by module, book, chapter and verse. Hits with no
        // displayed item drop out. If nothing matches, the old list is returned unchanged rather
        // than an empty one.
        if (displayed.isEmpty() || foundOrder.isEmpty()) return displayed
        val byKey = displayed.associateBy {
            verseKey(it.moduleAbbreviation, it.bookNumber, it.chapter, it.verse)
        }
        val ordered = foundOrder.mapNotNull { hit ->
            byKey[verseKey(hit.moduleAbbreviation, hit.bookNumber, hit.chapter, hit.verse)]
        }
        return ordered.ifEmpty { displayed }
    }

    /**
     * Example: module "ABC", book 43, chapter 3, verse 16 gives "ABC|43|3|16".
     */
    private fun verseKey(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapter: Int,
        verse: Int,
    ): String = "$moduleAbbreviation|$bookNumber|$chapter|$verse"

    /**
     * Cancels any earlier listing so results from an older call cannot land after newer ones. The
     * module list is refreshed after the state holds the new options.
     */
    private fun refreshAvailableModules() {
        availableModulesJob?.cancel()
        availableModulesJob = scope.launch {
            val options = loadInstalledModuleOptions()
            updateState { current ->
                val currentStillInstalled = options.any { it.abbreviation == current.currentModuleAbbreviation }
                // Fall back to the first available module; keep the old selection if nothing is available.
                val chosen = (if (currentStillInstalled) current.currentModuleAbbreviation else null)
                    ?: options.firstOrNull()?.abbreviation
                    ?: ""
                current.copy(
                    currentModuleAbbreviation = chosen.ifBlank { current.currentModuleAbbreviation },
                    availableModules = options,
                )
            }
            refreshModulesBeingSearched()
        }
    }

    /**
     * Lists installed modules of the Bible kind as picker options; the third option field is
     * always null here.
     */
    internal suspend fun loadInstalledModuleOptions(): List<ModuleForSearchOption> =
        moduleCatalogRepository.listInstalledModules(kind = ModuleKind.BIBLE)
            .map { module ->
                ModuleForSearchOption(
                    abbreviation = module.abbreviation,
                    description = module.description,
                    null,
                )
            }

    private fun refreshModulesBeingSearched() {
        scope.launch {
            val current = stateFlow.value
            // Fall back to the installed Bible modules when no modules are listed as available
            val installedAbbreviations = current.availableModules.map { it.abbreviation }
                .ifEmpty { loadInstalledModuleOptions().map { it.abbreviation } }
            // The installed abbreviations are put into the state copy as bare options with empty
            // descriptions, so the mode logic sees the same list whether it came from the state or
            // the repository.
            val modules = moduleAbbreviationsForSearch(current.copy(availableModules = installedAbbreviations.map { a -> ModuleForSearchOption(a, "", null) }), installedAbbreviations)
            updateState {
                it.copy(modulesBeingSearched = modules)
            }
        }
    }

    /**
     * Book infos come from the state's current module, or the window's when that is blank; with
     * neither, the list is empty.
     */
    private fun loadBookInfos() {
        bookInfosJob?.cancel()
        bookInfosJob = scope.launch {
            val moduleAbbreviation = stateFlow.value.currentModuleAbbreviation.ifBlank { windowCurrentModuleAbbreviation }
            val infos = if (moduleAbbreviation.isBlank()) {
                emptyList()
            } else {
                // Any failure other than cancellation while listing or overlaying books leaves the
                // book list empty instead of propagating.
                runCatching {
                    val base = moduleDataSource.listBookDescriptors(moduleAbbreviation).map { descriptor ->
                        val fallbackTitle = descriptor.title
                        BookSetBookInfo(
                            bookNumber = descriptor.bookNumber,
                            abbreviation = descriptor.shortName.ifBlank { fallbackTitle.ifBlank { descriptor.longName } },
                            title = descriptor.longName.ifBlank { fallbackTitle.ifBlank { descriptor.shortName } },
                        )
                    }
                    BookSetBookInfo.overlayDesiredAbbreviations(
                        infos = base,
                        moduleAbbreviation = moduleAbbreviation,
                        resolver = bookAbbreviationResolver,
                        activeSetNames = stateFlow.value.profilePrefs.bookAbbreviation.activeSetNames,
                    )
                }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            }
            updateState { it.copy(bookInfos = infos) }
        }
    }

    /**
     * Formats all found verses at once, on the caller's thread. Strong's prefixes come from the
     * cache filled by formatModuleResults, with defaults for modules not cached yet.
     */
    private fun reformatResults() {
        val current = stateFlow.value
        val options = displayOptions
        if (current.foundVerses.isEmpty() || options == null) {
            // Stale displayed verses are cleared only when some exist, which avoids emitting an
            // identical state.
            if (current.displayedVerses.isNotEmpty()) updateState { it.copy(displayedVerses = emptyList()) }
            return
        }
        // Flags typed inline in the query take precedence over the stored search settings.
        val (querySettings, cleanedQuery) = current.searchSettings.withConsumedInlineFlags(current.queryText.trim())
        val queryCore = cleanedQuery.trim()
        val inlineFlagsOptions = options.copy(
            searchingWordHighlights = querySettings.wordHighlights,
            searchingInWordsOfJesus = querySettings.inWordsOfJesus,
            searchingInInsertedWords = querySettings.inInsertedWords,
            showJesusAndInsertedMarkup = querySettings.showResultsWithJesusAndInsertedMarkup,
            showStrongNumbers = querySettings.showResultsWithStrongNumbers,
            strongShowingSettings = querySettings.toStrongShowingSettings(current.profilePrefs.bible.strongShowing),
        )
        val displayedVerses = BibleSearchResultFormatter(
            queryText = queryCore.ifBlank { current.queryText.trim() },
            caseSensitive = querySettings.caseSensitiveSearch,
            wholeWords = querySettings.wholeWordsSearch,
            matchAccents = querySettings.matchAccents,
            distinguishingQuoteAndDashTypes = querySettings.distinguishingQuoteAndDashTypes,
            wordsInArbitraryOrder = querySettings.wordsInArbitraryOrder,
            maxVersesBetween = querySettings.maxNumVersesBetweenSoughtWords,
            strongNumbersPrefixForVerse = StrongNumbersPrefixForCachedVerse(this),
            toCurrentReference = DisplayedFoundVerseToCurrent(this),
        ).format(current.foundVerses, inlineFlagsOptions)
        updateState { it.copy(displayedVerses = displayedVerses) }
    }

    /**
     * Uses the cached module info for the verse's module, or the default prefix for its book
     * number when that module has not been cached.
     */
    internal fun strongNumbersPrefixForCachedVerse(verse: BibleSearchFoundVerse): String {
        val moduleInfo = strongPrefixInfoByModule[verse.moduleAbbreviation]
        return moduleInfo?.strongNumbersPrefixForBook(verse.bookNumber) ?: BibleModuleInfo.defaultStrongNumbersPrefix(verse.bookNumber)
    }

    /**
     * Builds a prefix function bound to one module's info, with no default fallback.
     */
    private fun strongNumbersPrefixForVerse(moduleInfo: BibleModuleInfo): (BibleSearchFoundVerse) -> String = { verse ->
        moduleInfo.strongNumbersPrefixForBook(verse.bookNumber)
    }

    /**
     * Turns the selection mode into module abbreviations. An explicit installed list overrides
     * state.availableModules. Composite modules are compared case-insensitively by abbreviation
     * and are left out of the SELECTED results and the SET fallback.
     */
    internal fun moduleAbbreviationsForSearch(
        state: BibleSearchState,
        installedAbbreviations: List<String>? = null,
    ): List<String> {
        val installed = installedAbbreviations ?: state.availableModules.map { it.abbreviation }
        val syntheticFilenames = state.profilePrefs.modules.compositeBibleModules
            .map { it.abbreviation.lowercase() }
            .toSet()
        return when (state.moduleSelectionMode) {
            ModuleSelectionForSearchMode.CURRENT -> {
                val currentModule = state.currentModuleAbbreviation.trim()
                    .ifBlank { windowCurrentModuleAbbreviation.trim() }
                when {
                    // Example: current "ABC" with installed ["ABC", "DEF"] gives ["ABC"]. If "ABC"
                    // is not installed the list is empty. If the installed list is empty, the
                    // membership check is skipped and ["ABC"] is returned.
                    currentModule.isEmpty() -> emptyList()
                    installed.isNotEmpty() && currentModule !in installed -> emptyList()
                    else -> listOf(currentModule)
                }
            }

            ModuleSelectionForSearchMode.SELECTED -> {
                val excluded = state.excludedAbbreviations.toSet()
                // Example: installed ["A", "B", "C"], "B" excluded and "c" a composite module
                // gives ["A"].
                installed.filter { abbreviation ->
                    abbreviation !in excluded && abbreviation.lowercase() !in syntheticFilenames
                }
            }

            ModuleSelectionForSearchMode.SET -> {
                // The named Bible set is preferred; if no set has that name, the first Bible set
                // is used.
                val selectedSet = state.profilePrefs.modules.moduleSets.firstOrNull { set ->
                    set.kind == ModuleKind.BIBLE && set.name == state.selectedModuleSetName
                } ?: state.profilePrefs.modules.moduleSets.firstOrNull { set -> set.kind == ModuleKind.BIBLE }
                val setAbbreviations = selectedSet?.moduleAbbreviations.orEmpty()
                    .filter { it.isNotBlank() }
                val requested = if (installed.isEmpty()) {
                    setAbbreviations
                } else {
                    setAbbreviations.filter { abbreviation -> abbreviation in installed }
                }
                // Example: set ["A", "X"] with installed ["A", "B"] gives ["A"]. If none of the
                // set is installed, every installed non-composite module is searched instead.
                requested.ifEmpty {
                    installed.filter { abbreviation -> abbreviation.lowercase() !in syntheticFilenames }
                }
            }
        }
    }

    private fun verseReferenceText(verse: BibleSearchDisplayedVerse, state: BibleSearchState): String {
        val reference = "${verse.bookShortName} ${verse.chapter}:${verse.verse}"
        // Example: "Jn 3:16 (ABC)" when several modules are searched and the same verse may appear
        // once per module; otherwise plain "Jn 3:16".
        return if (state.modulesBeingSearched.size > 1 && !state.searchSettings.singleOccurrenceOfEveryHitVerse && verse.moduleAbbreviation.isNotBlank()) {
            "$reference (${verse.moduleAbbreviation})"
        } else {
            reference
        }
    }

    private fun selectedItemIndexes(
        state: BibleSearchState,
        preservingListItemsSelectionOrder: Boolean = true,
    ): List<Int> {
        // No selection means every displayed item. Sets built with plus keep insertion order, so
        // preserving the order yields click order, while the other option sorts by list position.
        val indexes = if (state.selectedIndexes.isEmpty()) {
            state.displayedVerses.indices.toList()
        } else {
            state.selectedIndexes.toList()
        }
        return if (preservingListItemsSelectionOrder) indexes else indexes.sorted()
    }

    private fun selectedItemsText(
        settings: VersesSharingSettings,
        state: BibleSearchState = stateFlow.value,
    ): String = VersesSharingCopyTextProcessor.joinPlainText(selectedItemsVersesInfos(settings, state))

    private fun selectedItemsVersesInfos(
        settings: VersesSharingSettings,
        state: BibleSearchState = stateFlow.value,
    ): List<BibleVersesInfo> {
        // The module abbreviation is forced into the reference only when results from several
        // modules can share a reference.
        val forceModuleAbbreviationInTheLastComponent = state.modulesBeingSearched.size > 1 &&
            !state.searchSettings.singleOccurrenceOfEveryHitVerse
        return selectedItemIndexes(state, settings.preservingListItemsSelectionOrder)
            .mapNotNull { index -> state.displayedVerses.getOrNull(index) }
            .map { verse ->
                val verseText = verse.copyHtmlText.trim()
                val moduleInfo = strongPrefixInfoByModule[verse.moduleAbbreviation]
                BibleVersesInfoFormatter(
                    bookAbbreviation = verse.bookShortName,
                    bookName = bookTitleFor(verse.bookNumber, state).ifBlank { verse.bookShortName },
                    moduleAbbreviation = verse.moduleAbbreviation,
                    rightToLeftWriting = VersesSharingCopyTextProcessor.containsHebrew(verseText),
                    leftDoubleQuoteIsClosing = moduleInfo?.leftDoubleQuoteIsClosingForBook(verse.bookNumber) ?: false,
                    leftGuillemetOnTheRight = moduleInfo?.leftGuillemetOnTheRightForBook(verse.bookNumber) ?: false,
                ).makeSingleVerseInfo(
                    bookNumber = verse.bookNumber,
                    chapterNumber = verse.chapter,
                    verseNumber = verse.verse,
                    verseText = verseText,
                    settings = settings,
                    forceReferenceWithModuleAbbreviation = forceModuleAbbreviationInTheLastComponent,
                )
            }
    }

    /**
     * Same object as stateFlow under another name; the sharing and preference helpers below read
     * through it.
     */
    private val _state = stateFlow

    private val _commands = commandsChannel

    private fun bookTitleFor(
        bookNumber: Int,
        state: BibleSearchState,
    ): String = state.bookInfos.firstOrNull { it.bookNumber == bookNumber }?.title.orEmpty()

    /**
     * Renders the current selection with preview-adjusted settings, without copying or sharing.
     */
    fun sharePreviewText(settings: VersesSharingSettings): String =
        selectedItemsText(settings.forCopyShareDialogPreview())

    /**
     * Chapter and verse are converted to the module's native numbering, while the book label stays
     * the displayed short name, or the title when that is blank. Items are joined with ", ".
     */
    private fun selectedReferencesText(state: BibleSearchState = _state.value): String {
        val indexes = selectedItemIndexes(state)
        return indexes
            .mapNotNull { state.displayedVerses.getOrNull(it) }
            .joinToString(", ") { verse ->
                val nativeRef = verse.displayedVerseToNative()
                "${verse.bookShortName.ifBlank { bookTitleFor(verse.bookNumber, state) }} " +
                    "${nativeRef.chapterNumber}:${nativeRef.verseNumber}"
            }
    }

    private fun activeSharingSettings(action: VersesSharingAction): VersesSharingSettings {
        // Preferences synced from the UI win; otherwise they are read from the profile prefs on
        // each call.
        val settings =
            versesSharingPreferences
                ?: VersesSharingPreferences.fromProfilePrefs(
                    _state.value.profilePrefs,
                )
        return settings.activeSettings(action)
    }

    /**
     * An empty selection copies every displayed item, because selectedItemIndexes treats no
     * selection as all. Both plain and HTML text go to the clipboard.
     */
    private fun copySelectedItems(settings: VersesSharingSettings = activeSharingSettings(VersesSharingAction.COPY)) {
        val preparedText =
            VersesSharingCopyTextProcessor.prepareCopyText(
                selectedItemsVersesInfos(settings),
                settings,
            )
        if (preparedText.plainText.isBlank()) {
            return
        }
        clipboard.copyText(preparedText.plainText, preparedText.htmlText)
    }

    private fun shareSelectedItems(settings: VersesSharingSettings = activeSharingSettings(VersesSharingAction.SHARE)) {
        // When auto-copy is on, the shared text is also put on the clipboard first, with the same
        // settings.
        if (settings.autoCopyVerses) {
            copySelectedItems(settings)
        }
        val text = selectedItemsText(settings)
        if (text.isNotBlank()) {
            textShare.shareText(text, shareSubject)
        }
    }

    private fun shareSettingsApplied(settings: VersesSharingPreferences) {
        versesSharingPreferences = settings
        // Sent directly with trySend instead of through emitCommand, so the send does not wait for
        // a coroutine.
        _commands.trySend(
            BibleSearchUiCommand.VersesSharingPreferencesChanged(
                preferences = settings,
                action = VersesSharingAction.SHARE,
            ),
        )
        updateState { shareSettingsAppliedState(it) }
        // The new share settings apply right away to the current selection.
        shareSelectedItems(settings.activeSettings(VersesSharingAction.SHARE))
    }

    private fun openOtherTranslations() {
        val state = _state.value
        if (state.selectedIndexes.isEmpty()) {
            return
        }
        // Items are taken in list order, not click order; indexes past the end of displayedVerses
        // are dropped.
        val selectedVerses = state.selectedIndexes.sorted().mapNotNull { state.displayedVerses.getOrNull(it) }
        if (selectedVerses.isEmpty()) {
            return
        }
        val first = selectedVerses.first()
        val selectedBookNumbers = selectedVerses.map { it.bookNumber }.toSet()
        val selectedVerseReferences =
            selectedVerses.map { verse ->
                verse.reference.copy(
                    moduleAbbreviation = verse.moduleAbbreviation,
                )
            }
        // The verse map holds only the first book's verses, in native numbering and with no word
        // indexes. Other books reach the request only through versePositions.
        val selectedBookVerses = selectedVerses.filter { it.bookNumber == first.bookNumber }
        val selectedVersesMap =
            selectedBookVerses.associate { verse ->
                val nativeRef = verse.displayedVerseToNative()
                BibleChapterVerse(nativeRef.chapterNumber, nativeRef.verseNumber) to emptySet<Int>()
            }
        val bookInfo = state.bookInfos.firstOrNull { it.bookNumber == first.bookNumber }
        val request =
            VersesInDifferentModulesRequest(
                windowId = "",
                moduleAbbreviation = windowCurrentModuleAbbreviation,
                bookNumber = first.bookNumber,
                bookAbbreviation = first.bookShortName.ifBlank { bookInfo?.abbreviation.orEmpty() },
                bookTitle = bookInfo?.title?.takeIf { it.isNotBlank() } ?: first.bookShortName,
                verseSelection = BibleVerseSelection(selectedVersesMap),
                selectingIndividualWords = false,
                // Explicit references are only needed when the selection spans several books.
                versePositions = if (selectedBookNumbers.size > 1) selectedVerseReferences else emptyList(),
            )
        emitCommand(BibleSearchUiCommand.OpenVersesInDifferentModules(request))
    }

    /**
     * Starts from the defaults and overwrites each search field from the state. Blank module set
     * names and blank abbreviations are stored as null.
     */
    private fun currentPreferences(): BibleSearchPreferences {
        val state = _state.value
        return BibleSearchPreferences.DEFAULT.copy(
            searchBookSet = state.searchBookSet,
            moduleSetName = state.selectedModuleSetName.takeIf { it.isNotBlank() },
            moduleSelectionMode = state.moduleSelectionMode,
            moduleAbbreviation = state.currentModuleAbbreviation.takeIf { it.isNotBlank() },
            excludedAbbreviations = state.excludedAbbreviations,
            searchSettings = state.searchSettings,
            searchingAllWordHighlightColors = state.searchingAllWordHighlightColors,
            searchingAllWordUnderlineColors = state.searchingAllWordUnderlineColors,
            searchingAllWordUnderlineTypes = state.searchingAllWordUnderlineTypes,
            searchingUnderlineColorAndStyleTogether = state.searchingUnderlineColorAndStyleTogether,
            searchWordHighlightColorIndexes = state.searchWordHighlightColorIndexes,
            searchWordUnderlineColorIndexes = state.searchWordUnderlineColorIndexes,
            searchWordUnderlineTypeIndexes = state.searchWordUnderlineTypeIndexes,
            lastSearchText = state.queryText,
            searchHistory = state.searchHistory,
            copyingOnClick = state.copyingOnClick,
        )
    }

    /**
     * Maps a found verse's reference into the current versification; without a coordinator the
     * identity mapping is used.
     */
    fun foundVerseToCurrent(verse: BibleSearchFoundVerse): BibleReference =
        versificationCoordinator?.toCurrentForModule(verse.reference)
            ?: CurrentVersification.identity().toCurrent(verse.reference, null)

    /**
     * The reverse mapping into the module's native numbering, used for reference text and the
     * comparison request.
     */
    private fun BibleSearchDisplayedVerse.displayedVerseToNative(): BibleReferenceNative =
        versificationCoordinator?.toNativeForModule(reference, moduleAbbreviation)
            ?: CurrentVersification.identity().toNative(reference, null)

    /**
     * Persisting is left to the command's collector; the prefs are merged into a copy of the
     * state's profile prefs.
     */
    private fun persistPreferences() {
        emitCommand(
            BibleSearchUiCommand.PersistPreferences(
                _state.value.profilePrefs.withBibleSearchPreferences(currentPreferences()),
            ),
        )
    }

    /**
     * The transform may run more than once if another update interleaves, so it must not have side
     * effects.
     */
    internal fun updateState(transform: (BibleSearchState) -> BibleSearchState) {
        stateFlow.update(transform)
    }

    private fun emitCommand(command: BibleSearchUiCommand) {
        // Launching keeps emitCommand non-suspending; send suspends only while the buffer is full.
        scope.launch {
            commandsChannel.send(command)
        }
    }

    // Publishes the verses collected so far for a module as one batch and clears the pending list.
    private fun formatModuleResultsFlush(
        pending: ArrayList<BibleSearchDisplayedVerse>,
        moduleIndex: Int,
        moduleCount: Int,
        moduleAbbreviation: String,
        percent: Int,
    ) {
        // The batch is copied before clearing, because the caller keeps filling the same list
        // after the flush.
        val batch = pending.toList()
        pending.clear()
        updateState { state ->
            moduleResultsFlushedState(batch, moduleIndex, moduleCount, moduleAbbreviation, percent, state)
        }
    }

    /**
     * A re-open keeps the session's results, selection and scroll position, but restores every
     * setting from the saved prefs. Without a saved set name, the first Bible set in the profile
     * is used, or an empty name.
     */
    private fun openedState(
        preferences: BibleSearchPreferences,
        event: BibleSearchUiEvent.Open,
        initialQuery: String,
        resolvedCurrent: String,
        sessionListTopIndex: Int,
        sessionFoundVerses: List<BibleSearchFoundVerse>,
        sessionDisplayedVerses: List<BibleSearchDisplayedVerse>,
        sessionSelectedIndexes: Set<Int>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        queryText = initialQuery,
        searchSettings = preferences.searchSettings,
        searchingAllWordHighlightColors = preferences.searchingAllWordHighlightColors,
        searchingAllWordUnderlineColors = preferences.searchingAllWordUnderlineColors,
        searchingAllWordUnderlineTypes = preferences.searchingAllWordUnderlineTypes,
        searchingUnderlineColorAndStyleTogether = preferences.searchingUnderlineColorAndStyleTogether,
        searchWordHighlightColorIndexes = preferences.searchWordHighlightColorIndexes,
        searchWordUnderlineColorIndexes = preferences.searchWordUnderlineColorIndexes,
        searchWordUnderlineTypeIndexes = preferences.searchWordUnderlineTypeIndexes,
        searchHistory = preferences.searchHistory,
        searchBookSet = preferences.searchBookSet,
        moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
        currentModuleAbbreviation = resolvedCurrent,
        selectedModuleSetName = preferences.moduleSetName
            ?: event.profilePrefs.modules.moduleSets
                .firstOrNull { it.kind == ModuleKind.BIBLE }
                ?.name.orEmpty(),
        excludedAbbreviations = preferences.excludedAbbreviations,
        showSelectedModulesPicker = false,
        canLoadMore = false,
        profilePrefs = event.profilePrefs,
        copyingOnClick = preferences.copyingOnClick,
        listTopIndex = sessionListTopIndex,
        foundVerses = sessionFoundVerses,
        displayedVerses = sessionDisplayedVerses,
        selectedIndexes = sessionSelectedIndexes,
        showSettings = false,
        showShareSettings = false,
        showModuleSetManager = false,
        showSearchHistory = false,
        bookSetFlowStart = null,
    )

    /**
     * Opens the settings panel and changes nothing else.
     */
    private fun settingsOpenedState(state: BibleSearchState): BibleSearchState = state.copy(
        showSettings = true,
    )

    /**
     * Closes the settings panel and changes nothing else.
     */
    private fun settingsClosedState(state: BibleSearchState): BibleSearchState = state.copy(
        showSettings = false,
    )

    /**
     * Stores the selection, takes the event's profile prefs and ends the book set flow in a single
     * update.
     */
    private fun bookSetAppliedState(
        event: BibleSearchUiEvent.BookSetApplied,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        searchBookSet = event.selection,
        profilePrefs = event.profilePrefs,
        bookSetFlowStart = null,
    )

    /**
     * The selection mode and exclusions always follow the saved prefs. The module set name falls
     * back to empty rather than keeping the old one.
     */
    private fun profileContentChangedState(
        preferences: BibleSearchPreferences,
        profilePrefs: ProfilePrefs,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        excludedAbbreviations = preferences.excludedAbbreviations,
        moduleSelectionMode = preferences.moduleSelectionMode,
        // Saved abbreviation first, then the one already in the state, then the window's own.
        currentModuleAbbreviation = preferences.moduleAbbreviation?.takeIf { it.isNotBlank() }
            ?: state.currentModuleAbbreviation.ifBlank { windowCurrentModuleAbbreviation },
        selectedModuleSetName = preferences.moduleSetName ?: "",
        profilePrefs = profilePrefs,
    )

    /**
     * Only SET mode, the set name, the new prefs and closing the manager change; the current
     * module and exclusions stay.
     */
    private fun moduleSetPreferencesAppliedState(
        preferences: BibleSearchPreferences,
        profilePrefs: ProfilePrefs,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        moduleSelectionMode = ModuleSelectionForSearchMode.SET,
        selectedModuleSetName = preferences.moduleSetName ?: "",
        profilePrefs = profilePrefs,
        showModuleSetManager = false,
    )

    private fun resultItemActionState(
        index: Int,
        state: BibleSearchState,
    ): BibleSearchState {
        // add returns false when the index is already present, in which case it is removed, so
        // this toggles the index.
        val newSelected = state.selectedIndexes.toMutableSet().apply {
            if (!add(index)) remove(index)
        }
        return state.copy(selectedIndexes = newSelected)
    }

    /**
     * Selects every displayed index from the given snapshot, written onto the state being updated.
     */
    private fun checkboxLongClickSelectAllState(
        current: BibleSearchState,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        selectedIndexes = current.displayedVerses.indices.toSet(),
    )

    /**
     * Clears the selection and keeps everything else.
     */
    private fun checkboxLongClickClearState(state: BibleSearchState): BibleSearchState = state.copy(
        selectedIndexes = emptySet(),
    )

    /**
     * For a load-more, results, selection, failure and completion flags are kept. A fresh search
     * clears them. Both close the history panel and reset progress.
     */
    private fun searchStartedState(
        more: Boolean,
        enteredText: String,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        searchInProgress = true,
        queryText = enteredText,
        progress = null,
        foundVerses = if (more) state.foundVerses else emptyList(),
        displayedVerses = if (more) state.displayedVerses else emptyList(),
        selectedIndexes = if (more) state.selectedIndexes else emptySet(),
        searchFailureMessage = if (more) state.searchFailureMessage else null,
        hasCompletedSearch = if (more) state.hasCompletedSearch else false,
        canLoadMore = if (more) state.canLoadMore else false,
        showSearchHistory = false,
    )

    /**
     * Replaces only the history list.
     */
    private fun searchHistoryUpdatedState(
        searchHistory: List<String>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        searchHistory = searchHistory,
    )

    /**
     * Results and canLoadMore stay, so verses found before the cancel remain visible.
     */
    private fun searchCancelledState(state: BibleSearchState): BibleSearchState = state.copy(
        searchInProgress = false,
        progress = null,
    )

    /**
     * Example: 10 verses already found plus 4 new gives foundCount 14. The phase percent starts at
     * 0, or 100 when no verses were added.
     */
    private fun moduleResultsFormattedState(
        overlaidVerses: List<BibleSearchFoundVerse>,
        moduleIndex: Int,
        moduleCount: Int,
        moduleAbbreviation: String,
        state: BibleSearchState,
    ): BibleSearchState {
        val mergedFoundVerses = state.foundVerses + overlaidVerses
        return state.copy(
            progress = BibleSearchProgress(
                moduleIndex = moduleIndex,
                moduleCount = moduleCount,
                moduleAbbreviation = moduleAbbreviation,
                phase = BibleSearchProgressPhase.FORMATTING,
                phasePercent = if (overlaidVerses.isEmpty()) 100 else 0,
                foundCount = mergedFoundVerses.size,
            ),
            foundVerses = mergedFoundVerses,
        )
    }

    /**
     * Replaces only the found verses and leaves the displayed ones alone.
     */
    private fun searchResultsFoundState(
        found: List<BibleSearchFoundVerse>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        foundVerses = found,
    )

    /**
     * Sets found and displayed lists together so they never show different result sets.
     */
    private fun searchResultsReorderedState(
        overlaidResultVerses: List<BibleSearchFoundVerse>,
        reordered: List<BibleSearchDisplayedVerse>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        foundVerses = overlaidResultVerses,
        displayedVerses = reordered,
    )

    /**
     * Clears only the displayed list; found verses stay for a later reformat.
     */
    private fun resultsClearedState(state: BibleSearchState): BibleSearchState = state.copy(
        displayedVerses = emptyList(),
    )

    /**
     * Replaces only the displayed list.
     */
    private fun resultsDisplayedState(
        displayedVerses: List<BibleSearchDisplayedVerse>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        displayedVerses = displayedVerses,
    )

    /**
     * Uses the module's prefix for the verse's book, or the default prefix for that book number
     * when no info was loaded.
     */
    private fun strongNumbersPrefix(moduleInfo: BibleModuleInfo?, verse: BibleSearchFoundVerse): String =
        moduleInfo?.strongNumbersPrefixForBook(verse.bookNumber)
            ?: BibleModuleInfo.defaultStrongNumbersPrefix(verse.bookNumber)

    /**
     * Returns the same text as verseReferenceText, typed as CharSequence.
     */
    private fun verseReferenceTextOf(verse: BibleSearchDisplayedVerse, state: BibleSearchState): CharSequence =
        verseReferenceText(verse, state)

    /**
     * Closes the share settings panel and changes nothing else.
     */
    private fun shareSettingsAppliedState(state: BibleSearchState): BibleSearchState = state.copy(
        showShareSettings = false,
    )

    private fun moduleResultsFlushedState(
        batch: List<BibleSearchDisplayedVerse>,
        moduleIndex: Int,
        moduleCount: Int,
        moduleAbbreviation: String,
        percent: Int,
        state: BibleSearchState,
    ): BibleSearchState {
        // An empty batch keeps the same list instance instead of concatenating.
        val mergedDisplayedVerses = if (batch.isEmpty()) {
            state.displayedVerses
        } else {
            state.displayedVerses + batch
        }

        // foundCount counts every found verse so far, not just this module's; the percent is the
        // one computed in formatModuleResults.
        return state.copy(
            progress = BibleSearchProgress(
                moduleIndex = moduleIndex,
                moduleCount = moduleCount,
                moduleAbbreviation = moduleAbbreviation,
                phase = BibleSearchProgressPhase.FORMATTING,
                phasePercent = percent,
                foundCount = state.foundVerses.size,
            ),
            displayedVerses = mergedDisplayedVerses,
        )
    }
}
