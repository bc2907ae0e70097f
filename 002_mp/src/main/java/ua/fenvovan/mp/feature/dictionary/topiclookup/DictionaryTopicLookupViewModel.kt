/*
 * Holds the state of the dictionary topic lookup screen in a StateFlow and turns UI events into
 * state changes, background jobs and one-off commands sent over a buffered channel. onEvent routes
 * each event. Most settings events update state, recompute the modules to search and then emit a
 * PersistPreferences command built from the new state. Open seeds state from the profile
 * preferences and starts loading the module list. Search and LoadMore launch a search pass on the
 * scope, with resume and flatHits carrying progress from one pass to the next. Results are groups
 * addressed by list index, and expansion, selection, copy and share all work on those indexes.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryTopicLookupPreferences
import ua.fenvovan.mp.domain.profile.dictionary.appendDictionaryTopicLookupHistory
import ua.fenvovan.mp.domain.profile.dictionary.withDictionaryTopicLookupPreferences
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption

/**
 * The clipboard and share ports default to no-op stubs. The default scope uses a SupervisorJob on
 * the main dispatcher, so one failed launch does not cancel the others. After clear cancels this
 * scope, no further launches run.
 */
class DictionaryTopicLookupViewModel(
    internal val runner: DictionaryTopicLookupRunner,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    internal val dictionaryRepository: DictionaryRepository,
    internal val dispatcherProvider: DispatcherProvider,
    private val clipboard: Clipboard = NoOpClipboard,
    private val textShare: TextShare = NoOpTextShare,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {
    private val _state = MutableStateFlow(DictionaryTopicLookupState())
    val state: StateFlow<DictionaryTopicLookupState> = _state.asStateFlow()
    /**
     * Gives code in the same module write access to the same flow that state publishes read-only,
     * so updates from either side reach the same observers.
     */
    internal val stateFlow: MutableStateFlow<DictionaryTopicLookupState> get() = _state

    /**
     * trySend is used for every command, so senders never suspend. If the buffer is full, the
     * command is not delivered. Because of receiveAsFlow, each command goes to only one collector.
     */
    private val commandsChannel = Channel<DictionaryTopicLookupUiCommand>(Channel.BUFFERED)
    val commands: Flow<DictionaryTopicLookupUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Each job of a given kind is kept so that the next launch of that kind can cancel it first.
     */
    private var searchJob: Job? = null
    private var availableModulesJob: Job? = null
    private var modulesBeingSearchedJob: Job? = null
    private var articleLoadJob: Job? = null
    /**
     * The module passed by the last Open event. profileChanged falls back to it when neither the
     * preferences nor the state names a module.
     */
    private var windowCurrentModuleAbbreviation: String = ""
    /**
     * A null value means there is nothing to continue: LoadMore returns early. A fresh search
     * resets this and flatHits before launching its pass.
     */
    internal var resume: DictionaryTopicLookupResume? = null
    internal var flatHits: List<DictionaryTopicLookupHit> = emptyList()
    internal var canContinue: Boolean = false
    /**
     * Replaced only by a non-blank message from an Open event.
     */
    internal var keepAliveNotificationMessage: String = "Looking up dictionary topics…"

    /**
     * Runs on the caller's thread. State changes are applied at once, and slow work is launched on
     * the scope.
     */
    fun onEvent(event: DictionaryTopicLookupUiEvent) {
        when (event) {
            is DictionaryTopicLookupUiEvent.Open -> open(event)
            is DictionaryTopicLookupUiEvent.ProfilePrefsChanged -> profileChanged(event.content)
            is DictionaryTopicLookupUiEvent.QueryChanged -> _state.update {
                // True only when the field goes from non-blank to blank. For example, "grace" to
                // "" drops the fresh-result flag, while "" to " " leaves it as it was.
                val clearedField = event.query.isBlank() && it.queryText.isNotBlank()
                it.copy(
                    queryText = event.query,
                    listIsFreshSearchResult = if (clearedField) false else it.listIsFreshSearchResult,
                )
            }
            // Search while a search is running acts as a cancel (see startSearch).
            DictionaryTopicLookupUiEvent.Search -> startSearch(loadMore = false)
            DictionaryTopicLookupUiEvent.LoadMore -> startSearch(loadMore = true)
            DictionaryTopicLookupUiEvent.CancelSearch -> cancelSearch()
            is DictionaryTopicLookupUiEvent.FromBeginningChanged -> {
                _state.update { it.copy(fromBeginning = event.fromBeginning) }
                persist()
            }
            // The state update must come before persist, which reads _state.value synchronously to
            // build the saved preferences.
            DictionaryTopicLookupUiEvent.SelectCurrentModuleMode -> {
                _state.update { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT) }
                refreshModulesBeingSearched()
                persist()
            }
            is DictionaryTopicLookupUiEvent.CurrentModuleSelected -> {
                _state.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
                        currentModuleAbbreviation = event.abbreviation,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            DictionaryTopicLookupUiEvent.SelectSelectedModuleMode -> {
                _state.update { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED) }
                refreshModulesBeingSearched()
                persist()
            }
            DictionaryTopicLookupUiEvent.OpenSelectedModulesPicker -> {
                _state.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED,
                        showSelectedModulesPicker = true,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            // Closing the picker without confirming leaves the mode and exclusions alone and saves
            // nothing.
            DictionaryTopicLookupUiEvent.CloseSelectedModulesPicker -> _state.update { it.copy(showSelectedModulesPicker = false) }
            is DictionaryTopicLookupUiEvent.SelectedModulesConfirmed -> {
                _state.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED,
                        excludedAbbreviations = event.excludedAbbreviations,
                        showSelectedModulesPicker = false,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            DictionaryTopicLookupUiEvent.SelectSetModuleMode -> {
                _state.update { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SET) }
                refreshModulesBeingSearched()
                persist()
            }
            DictionaryTopicLookupUiEvent.OpenModuleSetManager -> {
                _state.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.SET,
                        showModuleSetManager = true,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            DictionaryTopicLookupUiEvent.CloseModuleSetManager -> _state.update { it.copy(showModuleSetManager = false) }
            is DictionaryTopicLookupUiEvent.ModuleSetPreferencesApplied -> {
                // profileChanged applies the incoming preferences and launches its own refresh.
                // The mode is then forced to SET, and the refresh below cancels the one
                // profileChanged started.
                profileChanged(event.content)
                _state.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.SET,
                        showModuleSetManager = false,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            is DictionaryTopicLookupUiEvent.ItemClicked -> onItemClicked(event.index)
            is DictionaryTopicLookupUiEvent.ModuleAbbreviationClicked ->
                openTopic(
                    moduleAbbreviation = event.moduleAbbreviation,
                    topic = _state.value.groups.getOrNull(event.groupIndex)?.topic,
                )
            is DictionaryTopicLookupUiEvent.ItemLongClicked -> onItemLongClicked(event.index)
            is DictionaryTopicLookupUiEvent.ToggleExpanded -> toggleExpanded(event.index)
            is DictionaryTopicLookupUiEvent.CopyingOnClickChanged -> {
                // Changing the copy mode drops any selection, so a click goes back to copying or
                // opening rather than toggling selection.
                _state.update {
                    it.copy(
                        copyingOnClick = event.mode,
                        selectedIndexes = emptySet(),
                    )
                }
                persist()
            }
            DictionaryTopicLookupUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            DictionaryTopicLookupUiEvent.ShareSelected -> shareSelected()
            // The history panel opens only when there is history to show.
            DictionaryTopicLookupUiEvent.OpenSearchHistory -> _state.update {
                it.copy(showSearchHistory = it.searchHistory.isNotEmpty())
            }
            DictionaryTopicLookupUiEvent.CloseSearchHistory -> _state.update { it.copy(showSearchHistory = false) }
            is DictionaryTopicLookupUiEvent.HistoryItemSelected -> _state.update {
                it.copy(
                    queryText = event.query,
                    showSearchHistory = false,
                )
            }
            DictionaryTopicLookupUiEvent.ClearSearchHistory -> {
                _state.update {
                    it.copy(
                        searchHistory = emptyList(),
                        showSearchHistory = false,
                    )
                }
                persist()
            }
            DictionaryTopicLookupUiEvent.ToggleShowModuleDescriptions -> {
                _state.update { it.copy(showingModuleDescriptions = !it.showingModuleDescriptions) }
                persist()
            }
            // Close stops the search and saves settings but leaves the scope alive; clear is what
            // ends it.
            DictionaryTopicLookupUiEvent.Close -> close()
        }
    }

    /**
     * Settings come from the profile preferences, while the previous results, progress, caches,
     * expansion and selection are carried over from the current state. Reopening therefore shows
     * the last results. A non-blank initial query wins over the saved last search text. A
     * non-blank saved module wins over the window's current module.
     */
    private fun open(event: DictionaryTopicLookupUiEvent.Open) {
        windowCurrentModuleAbbreviation = event.currentModuleAbbreviation
        if (event.keepAliveNotificationMessage.isNotBlank()) {
            keepAliveNotificationMessage = event.keepAliveNotificationMessage
        }
        val preferences = DictionaryTopicLookupPreferences.from(event.profilePrefs)
        val initialQuery = event.initialQuery.ifBlank { preferences.lastSearchText }
        val previous = _state.value
        _state.update {
            it.copy(
                queryText = initialQuery,
                moduleSelectionMode = preferences.moduleSelectionMode,
                currentModuleAbbreviation = preferences.moduleAbbreviation?.takeIf(String::isNotBlank)
                    ?: event.currentModuleAbbreviation,
                selectedModuleSetName = preferences.moduleSetName ?: "",
                excludedAbbreviations = preferences.excludedAbbreviations,
                fromBeginning = preferences.fromBeginning,
                searchInProgress = false,
                hasCompletedSearch = previous.hasCompletedSearch,
                canLoadMore = previous.canLoadMore,
                progress = previous.progress,
                groups = previous.groups,
                expandedIndexes = previous.expandedIndexes,
                articleCache = previous.articleCache,
                selectedIndexes = previous.selectedIndexes,
                copyingOnClick = preferences.copyingOnClick,
                searchHistory = preferences.searchHistory,
                showSearchHistory = false,
                showModuleSetManager = false,
                showSelectedModulesPicker = false,
                showingModuleDescriptions = event.profilePrefs.bible.comparison.showingModuleDescriptions,
                profilePrefs = event.profilePrefs,
            )
        }
        // Both calls launch. The second may run before the module list is known and load the list
        // itself. refreshAvailableModules then launches a fresh refresh, which cancels it.
        refreshAvailableModules()
        refreshModulesBeingSearched()
    }

    /**
     * Applies preferences that arrive from outside, so it does not persist. The module falls back
     * from the saved one, to the one in state, to the window's module. For example, saved null,
     * state "" and window "ABC" gives "ABC".
     */
    private fun profileChanged(content: ProfilePrefs) {
        val preferences = DictionaryTopicLookupPreferences.from(content)
        _state.update {
            it.copy(
                moduleSelectionMode = preferences.moduleSelectionMode,
                currentModuleAbbreviation = preferences.moduleAbbreviation?.takeIf(String::isNotBlank)
                    ?: it.currentModuleAbbreviation.ifBlank { windowCurrentModuleAbbreviation },
                selectedModuleSetName = preferences.moduleSetName ?: "",
                excludedAbbreviations = preferences.excludedAbbreviations,
                fromBeginning = preferences.fromBeginning,
                copyingOnClick = preferences.copyingOnClick,
                searchHistory = preferences.searchHistory,
                showingModuleDescriptions = content.bible.comparison.showingModuleDescriptions,
                profilePrefs = content,
            )
        }
        refreshModulesBeingSearched()
    }

    /**
     * Keeps the current module if it is readable; otherwise it picks the first readable module
     * that is not a word-forms module. For example, available [A, W, B] with W word-forms and
     * current X gives A. If only W is available, the pick is blank and X is kept.
     */
    private fun refreshAvailableModules() {
        availableModulesJob?.cancel()
        availableModulesJob = scope.launch {
            val available = loadReadableModuleOptions()
            // A language's word-forms module only serves other dictionaries, so it is not taken.
            val wordFormsModules = DictionaryModuleCatalog.listInstalledDictionaries(moduleCatalogRepository, dictionaryRepository)
                .filter { it.providesWordFormsForWholeLanguage }.map { it.abbreviation }
            _state.update {
                val selected = it.currentModuleAbbreviation.takeIf { selected ->
                    available.any { option -> option.abbreviation == selected }
                } ?: available.firstOrNull { option -> option.abbreviation !in wordFormsModules }?.abbreviation.orEmpty()
                it.copy(
                    availableModules = available,
                    currentModuleAbbreviation = selected.ifBlank { it.currentModuleAbbreviation },
                )
            }
            // Runs again once availableModules is set, so the searched list matches the loaded
            // options.
            refreshModulesBeingSearched()
        }
    }

    /**
     * Lists installed dictionary modules, keeps those that have a dictionary table and reads each
     * one's info in turn. Missing info gives an empty description and the dictionary icon. The
     * icon follows the window kind of the module's type.
     */
    internal suspend fun loadReadableModuleOptions(): List<ModuleForSearchOption> {
        return moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.DICTIONARY)
            .filter { dictionaryRepository.hasDictionaryTable(it) }
            .map { abbreviation ->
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
    }

    /**
     * Works from a snapshot of state taken when the coroutine starts. It uses the cached module
     * list, or loads the list when the cache is empty. Which abbreviations end up searched for the
     * chosen mode, current module and exclusions is left to
     * DictionaryTopicLookupRunner.modulesToSearch.
     */
    private fun refreshModulesBeingSearched() {
        modulesBeingSearchedJob?.cancel()
        modulesBeingSearchedJob = scope.launch {
            val current = _state.value
            val available = current.availableModules
                .map { it.abbreviation }
                .ifEmpty { loadReadableModuleOptions().map { it.abbreviation } }
            val modules = DictionaryTopicLookupRunner.modulesToSearch(
                profilePrefs = current.profilePrefs,
                readableAbbreviations = available,
                currentModuleAbbreviation = current.currentModuleAbbreviation,
                mode = current.moduleSelectionMode,
                excludedAbbreviations = current.excludedAbbreviations,
            )
            _state.update { it.copy(modulesBeingSearched = modules) }
        }
    }

    /**
     * A fresh search while one runs cancels it instead of starting again. LoadMore is ignored
     * while a pass is running or when resume is null. A fresh search clears groups, expansion and
     * selection. LoadMore keeps them and appends. Progress restarts at zero in both cases.
     */
    private fun startSearch(loadMore: Boolean) {
        val initialState = _state.value
        val query = initialState.queryText.trim()
        if (!loadMore && initialState.searchInProgress) {
            cancelSearch()
            return
        }
        if (loadMore && (resume == null || initialState.searchInProgress)) return
        _state.update {
            it.copy(
                searchInProgress = true,
                hasCompletedSearch = if (loadMore) it.hasCompletedSearch else false,
                canLoadMore = if (loadMore) it.canLoadMore else false,
                progress = 0f,
                groups = if (loadMore) it.groups else emptyList(),
                expandedIndexes = if (loadMore) it.expandedIndexes else emptySet(),
                selectedIndexes = if (loadMore) it.selectedIndexes else emptySet(),
                showSearchHistory = false,
            )
        }

        if (!loadMore) {
            resume = null
            flatHits = emptyList()
            // The history is extended with the trimmed query and saved with it as the last search
            // text. The state's list then gets the same append, because it has not changed in
            // between.
            val history = appendDictionaryTopicLookupHistory(_state.value.searchHistory, query)
            persist(lastSearchText = query, searchHistory = history)
            _state.update { it.copy(searchHistory = appendDictionaryTopicLookupHistory(it.searchHistory, query)) }
        }
        // Resume and state are read once here, so the launched pass works on values fixed at the
        // moment of the request.
        val currentResume = resume
        val currentState = _state.value
        // A fresh search caps hits per module; loading more lifts the cap.
        val maxHits = if (loadMore) Int.MAX_VALUE else 50
        // Only one search pass runs at a time; a new one cancels the previous job.
        searchJob?.cancel()
        searchJob = scope.launch {
            startSearchPass(currentState, query, currentResume, maxHits, loadMore)
        }
    }

    /**
     * Only the job and the running flag are touched. Groups shown so far and resume stay as they
     * are.
     */
    private fun cancelSearch() {
        searchJob?.cancel()
        searchJob = null
        _state.update { it.copy(searchInProgress = false) }
    }

    /**
     * While any item is selected, a click toggles selection. Otherwise, copyingOnClick true copies
     * the group, false opens its topic in the group's first module, and null does nothing.
     */
    private fun onItemClicked(index: Int) {
        val state = _state.value
        val group = state.groups.getOrNull(index) ?: return
        if (state.selectedIndexes.isNotEmpty()) {
            toggleItemSelection(index)
            return
        }
        when (state.copyingOnClick) {
            true -> clipboard.copyText(groupCopyText(group))
            false -> openTopic(group.firstModuleAbbreviation, group.topic)
            null -> Unit
        }
    }

    /**
     * A null or blank module or topic drops the request without sending a command.
     */
    private fun openTopic(moduleAbbreviation: String?, topic: String?) {
        val module = moduleAbbreviation?.takeIf(String::isNotBlank) ?: return
        val topicValue = topic?.takeIf(String::isNotBlank) ?: return
        commandsChannel.trySend(DictionaryTopicLookupUiCommand.OpenTopic(module, topicValue))
    }

    /**
     * A long click on a valid row starts or changes the selection, which then also copies it.
     */
    private fun onItemLongClicked(index: Int) {
        if (_state.value.groups.getOrNull(index) == null) return
        toggleItemSelection(index)
    }

    /**
     * add returns false when the index is already present, so that index is removed instead.
     * Articles load only when a row goes from collapsed to expanded.
     */
    private fun toggleExpanded(index: Int) {
        val state = _state.value
        val group = state.groups.getOrNull(index) ?: return
        val wasExpanded = index in state.expandedIndexes
        _state.update {
            val next = it.expandedIndexes.toMutableSet()
            if (!next.add(index)) next.remove(index)
            it.copy(expandedIndexes = next)
        }
        if (wasExpanded) return
        loadArticlesForGroup(group)
    }

    /**
     * Reads only the modules whose cache key is neither cached nor already loading. Their keys are
     * marked as loading before the launch, so expanding the row again right away does not start a
     * second read for the same articles.
     */
    private fun loadArticlesForGroup(group: DictionaryTopicLookupGroup) {
        val missing = group.modules
            .map { it.moduleAbbreviation }
            .filter { module ->
                val key = articleCacheKey(_state.value, module, group.topic)
                key !in _state.value.articleCache && key !in _state.value.articleLoadingKeys
            }
        if (missing.isEmpty()) return
        val keys = missing.map { articleCacheKey(_state.value, it, group.topic) }.toSet()
        _state.update { it.copy(articleLoadingKeys = it.articleLoadingKeys + keys) }
        articleLoadJob = scope.launch {
            // Articles are read on the IO dispatcher, one module after another.
            // Articles are read on the IO dispatcher, one module after another.
            withContext(dispatcherProvider.io) {
                loadArticlesForGroupEntries(missing, group)
            }
        }
    }

    /**
     * Every change of selection recopies the whole selection. When the selection becomes empty,
     * the text is empty and the clipboard is left untouched.
     */
    private fun toggleItemSelection(index: Int) {
        _state.update {
            val next = it.selectedIndexes.toMutableSet()
            if (!next.add(index)) next.remove(index)
            it.copy(selectedIndexes = next)
        }
        copySelected()
    }

    /**
     * If not every group is selected, it selects them all and copies. Otherwise it clears the
     * selection without copying. With 3 groups and 1 selected, the selection becomes {0, 1, 2}.
     * With no groups, 0 < 0 fails, so it just clears.
     */
    private fun copyCheckboxLongClick() {
        val state = _state.value
        if (state.selectedIndexes.size < state.groups.size) {
            _state.update { it.copy(selectedIndexes = state.groups.indices.toSet()) }
            copySelected()
        } else {
            _state.update { it.copy(selectedIndexes = emptySet()) }
        }
    }

    /**
     * One line per module of the group. A group "grace" in modules A and B gives "A grace" and "B
     * grace" on two lines.
     */
    private fun groupCopyText(group: DictionaryTopicLookupGroup): String =
        group.modules.joinToString("\n") { module ->
            "${module.moduleAbbreviation} ${group.topic}"
        }

    /**
     * Sorting makes the copied text follow list order rather than click order. Indexes no longer
     * in the list are skipped.
     */
    private fun copySelected() {
        val state = _state.value
        val text = state.selectedIndexes
            .sorted()
            .mapNotNull(state.groups::getOrNull)
            .joinToString("\n") { groupCopyText(it) }
            .trim()
        if (text.isNotEmpty()) clipboard.copyText(text)
    }

    /**
     * Builds the same text as copySelected and hands it to the share port with the query text
     * alongside. Nothing is shared when the selection is empty.
     */
    private fun shareSelected() {
        val state = _state.value
        val text = state.selectedIndexes
            .sorted()
            .mapNotNull(state.groups::getOrNull)
            .joinToString("\n") { groupCopyText(it) }
            .trim()
        if (text.isNotEmpty()) textShare.shareText(text, state.queryText)
    }

    /**
     * The defaults are read from state at call time. startSearch passes the trimmed query and the
     * extended history explicitly. The rebuilt profile preferences are sent out as a command
     * rather than saved here.
     */
    private fun persist(
        lastSearchText: String = _state.value.queryText,
        searchHistory: List<String> = _state.value.searchHistory,
    ) {
        val state = _state.value
        val prefs = state.profilePrefs.withDictionaryTopicLookupPreferences(
            preferences = DictionaryTopicLookupPreferences(
                lastSearchText = lastSearchText,
                searchHistory = searchHistory,
                moduleSelectionMode = state.moduleSelectionMode,
                moduleAbbreviation = state.currentModuleAbbreviation.takeIf(String::isNotBlank),
                excludedAbbreviations = state.excludedAbbreviations,
                moduleSetName = state.selectedModuleSetName.takeIf(String::isNotBlank),
                copyingOnClick = state.copyingOnClick,
                fromBeginning = state.fromBeginning,
                showingModuleDescriptions = state.showingModuleDescriptions,
            ),
        )
        commandsChannel.trySend(DictionaryTopicLookupUiCommand.PersistPreferences(prefs))
    }

    private fun close() {
        cancelSearch()
        persist()
    }

    /**
     * Cancelling the scope also stops the module refresh jobs. After this, launches on the scope
     * no longer run, so the model cannot be reopened.
     */
    fun clear() {
        cancelSearch()
        availableModulesJob?.cancel()
        articleLoadJob?.cancel()
        scope.cancel()
    }
}
