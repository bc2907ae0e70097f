/*
 * Holds the dictionary search screen's state in one StateFlow and turns each UI event from onEvent
 * into state updates, background jobs and one-off commands. Changes to options and module
 * selection update state and then usually call persist, which sends the rebuilt profile
 * preferences out as a PersistPreferences command instead of saving them here. Module lists and
 * first letters load in coroutines on the injected scope, and each refresh cancels its previous
 * job first, so a superseded run cannot write back. A search snapshots state and the resume cursor
 * and then runs runSearch inside searchJob. Open should arrive first so that profile prefs and
 * modules are in state, and clear ends the scope for good.
 */
package ua.fenvovan.mp.feature.dictionary.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.dictionary.DictionarySearchPreferences
import ua.fenvovan.mp.domain.profile.dictionary.appendDictionarySearchHistory
import ua.fenvovan.mp.domain.profile.dictionary.withDictionarySearchPreferences
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption

/**
 * Presenter for dictionary search; searches run through [DictionarySearchRunner].
 */
class DictionarySearchViewModel internal constructor(
    internal val runner: DictionarySearchRunner,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dictionaryRepository: DictionaryRepository,
    internal val dispatcherProvider: DispatcherProvider,
    private val clipboard: Clipboard = NoOpClipboard,
    private val textShare: TextShare = NoOpTextShare,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {
    /**
     * Single source of truth: every handler and launched job changes it through update, so each
     * writer applies its change to the latest value.
     */
    private val _state = MutableStateFlow(DictionarySearchState())
    /**
     * Exposes the same mutable flow inside the module, so other internal code can write into the
     * state the UI observes.
     */
    internal val stateFlow: MutableStateFlow<DictionarySearchState> get() = _state
    /**
     * Read-only view for the UI to collect.
     */
    val state: StateFlow<DictionarySearchState> = _state.asStateFlow()

    /**
     * Carries one-off effects, such as opening a topic or persisting preferences, which must not
     * replay the way state does; the buffer lets trySend succeed without suspending while the
     * collector is busy.
     */
    private val commandChannel = Channel<DictionarySearchUiCommand>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each command to a single collector, so two collectors would split the
     * commands between them.
     */
    val commands: Flow<DictionarySearchUiCommand> = commandChannel.receiveAsFlow()

    /**
     * Each job slot holds the latest launch of its kind, so the next refresh or search can cancel
     * it before starting again.
     */
    private var searchJob: Job? = null
    private var availableModulesJob: Job? = null
    private var firstLettersJob: Job? = null
    private var modulesBeingSearchedJob: Job? = null
    /**
     * Module of the window that opened the search, set by Open; used when the state's current
     * module is blank, as in refreshFirstLetters and profileChanged.
     */
    private var windowCurrentModuleAbbreviation: String = ""

    /**
     * Cursor for LoadMore; null means there is nothing to continue, and every new search resets it
     * to null before launching.
     */
    internal var resume: DictionarySearchResume? = null
    /**
     * Default text; Open replaces it only with a non-blank message.
     */
    internal var keepAliveNotificationMessage: String = "Searching in dictionaries…"

    /**
     * Handles each event synchronously; handlers that need modules or searching launch coroutines
     * and return at once.
     */
    fun onEvent(event: DictionarySearchUiEvent) {
        when (event) {
            is DictionarySearchUiEvent.Open -> open(event)
            is DictionarySearchUiEvent.ProfilePrefsChanged -> profileChanged(event.content)
            is DictionarySearchUiEvent.QueryChanged -> _state.update { state ->
                val clearing = event.query.isBlank() && state.queryText.isNotBlank()
                // Blanking a non-blank query clears listIsFreshSearchResult; any other edit,
                // including a blank query over an already blank one, keeps the flag.
                state.copy(queryText = event.query, listIsFreshSearchResult = if (clearing) false else state.listIsFreshSearchResult)
            }
            DictionarySearchUiEvent.Search -> startSearch(loadMore = false)
            DictionarySearchUiEvent.LoadMore -> startSearch(loadMore = true)
            DictionarySearchUiEvent.CancelSearch -> cancelSearch()
            is DictionarySearchUiEvent.IgnoreAccentsChanged -> {
                _state.update { it.copy(ignoreAccents = event.ignoreAccents) }
                // persist runs after the update because it reads the option from current state.
                persist()
            }
            is DictionarySearchUiEvent.TopicsOnlyChanged -> {
                // Turning topicsOnly off forces fromBeginning to false and showArticles to true;
                // turning it on keeps both as they were.
                _state.update { it.copy(
                    topicsOnly = event.topicsOnly,
                    fromBeginning = if (event.topicsOnly) it.fromBeginning else false,
                    showArticles = if (event.topicsOnly) it.showArticles else true,
                ) }
                persist()
                // First letters exist only in topics-only mode, so they are reloaded or cleared
                // after the flag changes.
                refreshFirstLetters()
            }
            is DictionarySearchUiEvent.FromBeginningChanged -> {
                _state.update { it.copy(fromBeginning = event.fromBeginning) }
                persist()
            }
            is DictionarySearchUiEvent.ShowArticlesChanged -> {
                _state.update { it.copy(showArticles = event.showArticles) }
                persist()
            }
            is DictionarySearchUiEvent.FirstLetterSelected -> {
                // A letter fills the query only when it is blank or holds the previous letter, so typed text is kept.
                _state.update {
                    it.copy(
                        selectedFirstLetter = event.letter,
                        queryText = if (it.queryText.isBlank() || it.queryText == it.selectedFirstLetter) event.letter else it.queryText,
                    )
                }
                // With loadMore false, a search already in progress is only cancelled here, and no
                // new one starts.
                startSearch(loadMore = false)
            }
            DictionarySearchUiEvent.SelectCurrentModuleMode -> {
                _state.update { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT) }
                refreshModulesBeingSearched()
                persist()
            }
            is DictionarySearchUiEvent.CurrentModuleSelected -> {
                _state.update { it.copy(
                    moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
                    currentModuleAbbreviation = event.abbreviation,
                ) }
                refreshModulesBeingSearched()
                persist()
            }
            DictionarySearchUiEvent.SelectSelectedModuleMode -> {
                _state.update { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED) }
                refreshModulesBeingSearched()
                persist()
            }
            // Opening the picker already switches to SELECTED mode, so the modules being searched
            // follow that mode even if the picker is closed without confirming.
            DictionarySearchUiEvent.OpenSelectedModulesPicker -> {
                _state.update { it.copy(
                    moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED,
                    showSelectedModulesPicker = true,
                ) }
                refreshModulesBeingSearched()
                persist()
            }
            DictionarySearchUiEvent.CloseSelectedModulesPicker -> {
                // Closing without confirming leaves excludedAbbreviations unchanged and persists
                // nothing.
                _state.update { it.copy(showSelectedModulesPicker = false) }
            }
            is DictionarySearchUiEvent.SelectedModulesConfirmed -> {
                _state.update { it.copy(
                    excludedAbbreviations = event.excludedAbbreviations,
                    moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED,
                    showSelectedModulesPicker = false,
                ) }
                refreshModulesBeingSearched()
                persist()
            }
            DictionarySearchUiEvent.SelectSetModuleMode -> {
                _state.update { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SET) }
                refreshModulesBeingSearched()
                persist()
            }
            DictionarySearchUiEvent.OpenModuleSetManager -> {
                _state.update { it.copy(
                    moduleSelectionMode = ModuleSelectionForSearchMode.SET,
                    showModuleSetManager = true,
                ) }
                refreshModulesBeingSearched()
                persist()
            }
            DictionarySearchUiEvent.CloseModuleSetManager -> {
                _state.update { it.copy(showModuleSetManager = false) }
            }
            is DictionarySearchUiEvent.ModuleSetPreferencesApplied -> {
                // profileChanged first resets the options from the new prefs and starts its own
                // refresh; the mode is then forced to SET, and the refresh below cancels that
                // earlier one.
                profileChanged(event.content)
                _state.update { it.copy(
                    moduleSelectionMode = ModuleSelectionForSearchMode.SET,
                    showModuleSetManager = false,
                ) }
                refreshModulesBeingSearched()
                persist()
            }
            is DictionarySearchUiEvent.ItemClicked -> onItemClicked(event.index)
            is DictionarySearchUiEvent.ItemLongClicked -> onItemLongClicked(event.index)
            is DictionarySearchUiEvent.ToggleExpanded -> toggleExpanded(event.index)
            is DictionarySearchUiEvent.CopyingOnClickChanged -> {
                // Changing the click mode drops any selection, because a non-empty selection makes
                // clicks toggle selection instead of acting on the mode.
                _state.update { it.copy(copyingOnClick = event.mode, selectedIndexes = emptySet()) }
                persist()
            }
            DictionarySearchUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            DictionarySearchUiEvent.ShareSelected -> shareSelected()
            DictionarySearchUiEvent.OpenSearchHistory -> _state.update {
                // The history panel opens only when there is an entry to show.
                it.copy(showSearchHistory = it.searchHistory.isNotEmpty())
            }
            DictionarySearchUiEvent.CloseSearchHistory -> _state.update { it.copy(showSearchHistory = false) }
            is DictionarySearchUiEvent.HistoryItemSelected -> _state.update {
                // Picking a history entry fills the query but does not start a search.
                it.copy(queryText = event.query, showSearchHistory = false)
            }
            DictionarySearchUiEvent.ClearSearchHistory -> {
                // persist then writes the empty list, since its searchHistory default reads from
                // state.
                _state.update { it.copy(showSearchHistory = false, searchHistory = emptyList()) }
                persist()
            }
            DictionarySearchUiEvent.ToggleShowModuleDescriptions -> {
                _state.update { it.copy(showingModuleDescriptions = !it.showingModuleDescriptions) }
                persist()
            }
            DictionarySearchUiEvent.Close -> close()
        }
    }

    private fun open(event: DictionarySearchUiEvent.Open) {
        windowCurrentModuleAbbreviation = event.currentModuleAbbreviation
        if (event.keepAliveNotificationMessage.isNotBlank()) {
            keepAliveNotificationMessage = event.keepAliveNotificationMessage
        }
        val prefs = DictionarySearchPreferences.from(event.profilePrefs)
        // A passed query wins; a blank one falls back to the saved text, e.g. initialQuery "" with
        // lastSearchText "love" gives "love".
        val query = event.initialQuery.ifBlank { prefs.lastSearchText }
        // Results of the running session survive reopening.
        val sessionHits = _state.value.hits
        val sessionExpanded = _state.value.expandedIndexes
        val sessionSelected = _state.value.selectedIndexes
        val sessionHasCompleted = _state.value.hasCompletedSearch
        val sessionCanLoadMore = _state.value.canLoadMore
        val sessionProgress = _state.value.progress
        // Topic options return to their defaults and searchInProgress is set false; the current
        // module is the saved non-blank abbreviation, else the window's.
        _state.update {
            it.copy(
                queryText = query,
                ignoreAccents = prefs.ignoreAccents,
                moduleSelectionMode = prefs.moduleSelectionMode,
                currentModuleAbbreviation = prefs.moduleAbbreviation?.takeIf(String::isNotBlank)
                    ?: event.currentModuleAbbreviation,
                selectedModuleSetName = prefs.moduleSetName.orEmpty(),
                excludedAbbreviations = prefs.excludedAbbreviations,
                topicsOnly = false,
                fromBeginning = false,
                showArticles = true,
                searchInProgress = false,
                hasCompletedSearch = sessionHasCompleted,
                canLoadMore = sessionCanLoadMore,
                progress = sessionProgress,
                hits = sessionHits,
                expandedIndexes = sessionExpanded,
                selectedIndexes = sessionSelected,
                copyingOnClick = prefs.copyingOnClick,
                showSearchHistory = false,
                searchHistory = prefs.searchHistory,
                showModuleSetManager = false,
                showSelectedModulesPicker = false,
                showingModuleDescriptions = prefs.showingModuleDescriptions,
                profilePrefs = event.profilePrefs,
            )
        }
        // Both refreshes run at once; refreshModulesBeingSearched loads the module list itself
        // while availableModules is empty, and refreshAvailableModules runs it again when it
        // finishes.
        refreshAvailableModules()
        refreshModulesBeingSearched()
        // Searches automatically only when a query was passed in and no hits survive from the
        // session, so reopening over results does not repeat the search.
        if (event.initialQuery.isNotBlank() && sessionHits.isEmpty()) {
            startSearch(loadMore = false)
        }
    }

    /**
     * Applies prefs like open but keeps the query, hits and search flags; the current module falls
     * back to the state's value and then to the window's.
     */
    private fun profileChanged(content: ProfilePrefs) {
        val prefs = DictionarySearchPreferences.from(content)
        _state.update {
            it.copy(
                ignoreAccents = prefs.ignoreAccents,
                moduleSelectionMode = prefs.moduleSelectionMode,
                currentModuleAbbreviation = prefs.moduleAbbreviation?.takeIf(String::isNotBlank)
                    ?: it.currentModuleAbbreviation.ifBlank { windowCurrentModuleAbbreviation },
                selectedModuleSetName = prefs.moduleSetName.orEmpty(),
                excludedAbbreviations = prefs.excludedAbbreviations,
                topicsOnly = false,
                fromBeginning = false,
                showArticles = true,
                copyingOnClick = prefs.copyingOnClick,
                searchHistory = prefs.searchHistory,
                showingModuleDescriptions = prefs.showingModuleDescriptions,
                profilePrefs = content,
            )
        }
        refreshModulesBeingSearched()
    }

    private fun refreshAvailableModules() {
        availableModulesJob?.cancel()
        availableModulesJob = scope.launch {
            val available = loadReadableModuleOptions()
            // A language's word-forms module only serves other dictionaries, so it is not taken.
            val wordFormsModules = DictionaryModuleCatalog.listInstalledDictionaries(moduleCatalogRepository, dictionaryRepository)
                .filter { it.providesWordFormsForWholeLanguage }.map { it.abbreviation }
            // Keeps the current module if it is readable, otherwise takes the first that is not a
            // word-forms module, e.g. current "X" missing and available [WF, A] with WF a
            // word-forms module gives "A"; if no module qualifies, the old value stays.
            _state.update { state ->
                val selectedCurrent = state.currentModuleAbbreviation.takeIf { abbreviation ->
                    available.any { it.abbreviation == abbreviation }
                } ?: available.firstOrNull { it.abbreviation !in wordFormsModules }?.abbreviation.orEmpty()
                state.copy(
                    availableModules = available,
                    currentModuleAbbreviation = selectedCurrent.ifBlank { state.currentModuleAbbreviation },
                )
            }
            // Runs after the update, so the new job reads the fresh availableModules.
            refreshModulesBeingSearched()
        }
    }

    /**
     * Lists installed dictionary modules one by one, skips those without a dictionary table, and
     * labels each with its description, or "" when info is null, and an icon by window kind,
     * treating missing info or type as DICTIONARY.
     */
    internal suspend fun loadReadableModuleOptions(): List<ModuleForSearchOption> =
        moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.DICTIONARY)
            .mapNotNull { abbreviation ->
                if (!dictionaryRepository.hasDictionaryTable(abbreviation)) return@mapNotNull null
                val info = dictionaryRepository.readModuleInfo(abbreviation)
                ModuleForSearchOption(
                    abbreviation = abbreviation,
                    description = info?.description.orEmpty(),
                    leadingIcon = when (info?.type?.targetWindowKind() ?: DictionaryWindowKind.DICTIONARY) {
                        DictionaryWindowKind.DICTIONARY -> FenvoVanIcons.dictionary
                        DictionaryWindowKind.LEXICON -> FenvoVanIcons.lexicon
                    },
                )
            }

    /**
     * Every call cancels the previous run and launches a new one that reads state when it starts. If
     * availableModules is still empty, the module list is loaded directly.
     */
    private fun refreshModulesBeingSearched() {
        modulesBeingSearchedJob?.cancel()
        modulesBeingSearchedJob = scope.launch {
            // State is read once when the coroutine starts, so later changes need another call;
            // the handlers make one after each module-related change.
            val state = _state.value
            // ifEmpty also reloads when the list really is empty, not only before the first load.
            val readableModules = state.availableModules.ifEmpty { loadReadableModuleOptions() }
                .map { it.abbreviation }
            val modules = DictionarySearchRunner.modulesToSearch(
                profilePrefs = state.profilePrefs,
                installedAbbreviations = readableModules,
                currentModuleAbbreviation = state.currentModuleAbbreviation,
                mode = state.moduleSelectionMode,
                excludedAbbreviations = state.excludedAbbreviations,
            )
            // Only modulesBeingSearched is written, so other fields changed meanwhile are kept.
            _state.update { it.copy(modulesBeingSearched = modules) }
        }
    }

    private fun refreshFirstLetters() {
        // Cancelled before the early return, so a pending load cannot overwrite the cleared
        // letters.
        firstLettersJob?.cancel()
        val module = _state.value.currentModuleAbbreviation.trim().ifBlank {
            windowCurrentModuleAbbreviation.trim()
        }
        // Without a module or outside topics-only mode, both the letter list and the selected
        // letter are cleared.
        if (module.isEmpty() || !_state.value.topicsOnly) {
            _state.update { it.copy(firstLetters = emptyList(), selectedFirstLetter = "") }
            return
        }
        firstLettersJob = scope.launch {
            // Any failure of loadFirstLetters yields an empty list.
            val letters = runCatching { runner.loadFirstLetters(module) }.getOrDefault(emptyList())
            // Keeps the selected letter while it is still listed, otherwise takes the first
            // letter, or "" when there are none.
            _state.update { state ->
                state.copy(
                    firstLetters = letters,
                    selectedFirstLetter = state.selectedFirstLetter
                        .takeIf(letters::contains)
                        ?: letters.firstOrNull().orEmpty(),
                )
            }
        }
    }

    private fun startSearch(loadMore: Boolean) {
        val state = _state.value
        val query = effectiveQuery(state)
        // A plain search while one runs works as a stop toggle: it cancels and starts nothing.
        if (!loadMore && state.searchInProgress) {
            cancelSearch()
            return
        }
        // An empty effective query does nothing for a plain search.
        if (!loadMore && query.isEmpty()) return
        // LoadMore needs a resume cursor and no run in progress.
        if (loadMore && (resume == null || state.searchInProgress)) return

        // A new search clears hits, expansion, selection and the completion flags; LoadMore keeps
        // them. Progress restarts at 0 either way.
        _state.update {
            it.copy(
                searchInProgress = true,
                hasCompletedSearch = if (loadMore) it.hasCompletedSearch else false,
                canLoadMore = if (loadMore) it.canLoadMore else false,
                progress = 0f,
                hits = if (loadMore) it.hits else emptyList(),
                expandedIndexes = if (loadMore) it.expandedIndexes else emptySet(),
                selectedIndexes = if (loadMore) it.selectedIndexes else emptySet(),
                showSearchHistory = false,
            )
        }
        if (!loadMore) {
            resume = null
            if (query.isNotBlank()) {
                // History is passed in explicitly because state is updated only afterwards; both
                // calls append the query to the same prior list, e.g. [a] plus "b" through
                // appendDictionarySearchHistory.
                persist(
                    lastSearchText = query,
                    searchHistory = appendDictionarySearchHistory(_state.value.searchHistory, query),
                )
                _state.update { it.copy(searchHistory = appendDictionarySearchHistory(it.searchHistory, query)) }
            }
        }

        // Snapshots are taken after the updates, so the job sees the cleared state and the reset
        // cursor, and later edits do not reach a running search.
        val resumeSnapshot = resume
        val searchState = _state.value
        // A first page stops at 50 hits; LoadMore passes Int.MAX_VALUE, so no cap is set from
        // here.
        val hitLimit = if (loadMore) Int.MAX_VALUE else 50
        searchJob?.cancel()
        searchJob = scope.launch {
            runSearch(searchState, query, resumeSnapshot, hitLimit, loadMore)
        }
    }

    /**
     * Uses the trimmed query; if it is empty, the selected first letter in topics-only mode, else
     * "". E.g. queryText "  ", topicsOnly true and letter "B" give "B".
     */
    private fun effectiveQuery(state: DictionarySearchState): String =
        state.queryText.trim().ifEmpty {
            if (state.topicsOnly && state.selectedFirstLetter.isNotBlank()) state.selectedFirstLetter else ""
        }

    /**
     * Cancels only the search job and leaves resume as it is.
     */
    private fun cancelSearch() {
        searchJob?.cancel()
        searchJob = null
        _state.update { it.copy(searchInProgress = false) }
    }

    /**
     * Order matters: while any item is selected, a click toggles selection; otherwise
     * copyingOnClick true copies the hit and false opens its topic; with neither, nothing happens.
     * Indexes outside hits are ignored.
     */
    private fun onItemClicked(index: Int) {
        val state = _state.value
        val hit = state.hits.getOrNull(index) ?: return
        when {
            state.selectedIndexes.isNotEmpty() -> toggleItemSelection(index)
            state.copyingOnClick == true -> clipboard.copyText(hit.fullPlainText)
            // findQuery is the trimmed typed query, not the effective query, so a first letter
            // used alone is not passed on.
            state.copyingOnClick == false -> commandChannel.trySend(
                DictionarySearchUiCommand.OpenTopic(
                    moduleAbbreviation = hit.moduleAbbreviation,
                    topic = hit.topic,
                    findQuery = state.queryText.trim(),
                ),
            )
        }
    }

    /**
     * An index outside the current hits is ignored.
     */
    private fun onItemLongClicked(index: Int) {
        if (_state.value.hits.getOrNull(index) == null) return
        toggleItemSelection(index)
    }

    /**
     * add returns false when the index is already there, which then removes it; after every toggle
     * the whole remaining selection is copied.
     */
    private fun toggleItemSelection(index: Int) {
        _state.update {
            val selected = it.selectedIndexes.toMutableSet().apply {
                if (!add(index)) remove(index)
            }
            it.copy(selectedIndexes = selected)
        }
        copySelected()
    }

    private fun toggleExpanded(index: Int) {
        _state.update {
            val expanded = it.expandedIndexes.toMutableSet().apply {
                if (!add(index)) remove(index)
            }
            it.copy(expandedIndexes = expanded)
        }
    }

    /**
     * If any hit is unselected, selects all and copies them; otherwise clears. E.g. 3 hits with 2
     * selected gives {0, 1, 2}; with no hits, 0 < 0 is false, so it clears.
     */
    private fun copyCheckboxLongClick() {
        val state = _state.value
        if (state.selectedIndexes.size < state.hits.size) {
            _state.update { it.copy(selectedIndexes = state.hits.indices.toMutableSet()) }
            copySelected()
        } else {
            _state.update { it.copy(selectedIndexes = emptySet()) }
        }
    }

    /**
     * Joins the selected hits in index order, each as a "module topic" line followed by its text,
     * with blank lines between; indexes past the hits are skipped, and empty text leaves the
     * clipboard untouched.
     */
    private fun copySelected() {
        val state = _state.value
        val text = state.selectedIndexes.sorted()
            .mapNotNull(state.hits::getOrNull)
            .joinToString(separator = "\n\n") { hit ->
                "${hit.moduleAbbreviation} ${hit.topic}\n${hit.fullPlainText}"
            }
            .trim()
        if (text.isNotEmpty()) clipboard.copyText(text)
    }

    /**
     * Builds the same text as copySelected and shares it with the raw query as subject; nothing is
     * shared when the text is empty.
     */
    private fun shareSelected() {
        val state = _state.value
        val text = state.selectedIndexes.sorted()
            .mapNotNull(state.hits::getOrNull)
            .joinToString(separator = "\n\n") { hit ->
                "${hit.moduleAbbreviation} ${hit.topic}\n${hit.fullPlainText}"
            }
            .trim()
        if (text.isNotEmpty()) textShare.shareText(text, subject = state.queryText)
    }

    /**
     * The defaults read state at call time, so callers pass values only when state does not hold
     * them yet, as startSearch does.
     */
    private fun persist(
        lastSearchText: String = _state.value.queryText,
        searchHistory: List<String> = _state.value.searchHistory,
    ) {
        val state = _state.value
        val updated = state.profilePrefs.withDictionarySearchPreferences(
            preferences = DictionarySearchPreferences(
                lastSearchText = lastSearchText,
                searchHistory = searchHistory,
                ignoreAccents = state.ignoreAccents,
                moduleSelectionMode = state.moduleSelectionMode,
                moduleAbbreviation = state.currentModuleAbbreviation.takeIf(String::isNotBlank),
                excludedAbbreviations = state.excludedAbbreviations,
                moduleSetName = state.selectedModuleSetName.takeIf(String::isNotBlank),
                copyingOnClick = state.copyingOnClick,
                false,
                false,
                true,
                showingModuleDescriptions = state.showingModuleDescriptions,
            ),
        )
        // Saving is left to whoever collects commands; this presenter does not write profile prefs
        // itself.
        commandChannel.trySend(DictionarySearchUiCommand.PersistPreferences(updated))
    }

    /**
     * Stops the search and saves settings, but the other jobs and the scope stay alive, so Open
     * can be sent again.
     */
    private fun close() {
        cancelSearch()
        persist()
    }

    /**
     * Final teardown: cancelling the scope stops every job launched on it, including
     * modulesBeingSearchedJob, and coroutines launched on it later will not run.
     */
    fun clear() {
        cancelSearch()
        availableModulesJob?.cancel()
        firstLettersJob?.cancel()
        scope.cancel()
    }
}
