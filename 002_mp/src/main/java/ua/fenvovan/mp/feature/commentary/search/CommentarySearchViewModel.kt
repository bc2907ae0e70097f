/*
 * Holds one immutable CommentarySearchState in a MutableStateFlow and changes it only through
 * copy-based updates driven by onEvent. One-shot outputs, namely article navigation and preference
 * writes, go out through a buffered channel exposed as commands, while copying and sharing go
 * straight to the injected Clipboard and TextShare ports. Open is expected first: it records the
 * window's current module and the Bible module, seeds settings from the profile while keeping any
 * existing results, and starts loading installed commentary modules. Each search runs as one
 * cancellable job in the scope. A fresh search caps hits at STAGE_ONE_HIT_CAP and keeps a resume
 * token that LoadMore hands back to the runner.
 */
package ua.fenvovan.mp.feature.commentary.search

import java.util.concurrent.CancellationException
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
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.commentary.CommentarySearchPreferences
import ua.fenvovan.mp.domain.profile.commentary.appendCommentarySearchHistory
import ua.fenvovan.mp.domain.profile.commentary.withCommentarySearchPreferences
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption

/**
 * Owns [CommentarySearchState] for the commentary search screen.
 *
 * [open] seeds the state from the current [ProfilePrefs].
 */
public class CommentarySearchViewModel(
    internal val runner: CommentarySearchRunner,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    internal val dispatcherProvider: DispatcherProvider,
    private val clipboard: Clipboard = NoOpClipboard,
    private val textShare: TextShare = NoOpTextShare,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {

    /**
     * Every change goes through update, so writes from the event handlers and the launched
     * coroutines are each applied to the latest value rather than to a stale copy.
     */
    internal val stateFlow = MutableStateFlow(CommentarySearchState())
    public val state: StateFlow<CommentarySearchState> = stateFlow.asStateFlow()

    /**
     * trySend on this buffered channel never suspends the caller; commands sent before anyone
     * collects wait in the buffer up to its capacity.
     */
    private val commandsChannel = Channel<CommentarySearchUiCommand>(Channel.BUFFERED)
    /**
     * With receiveAsFlow each command is delivered to only one collector, so several collectors
     * share the commands between them instead of each getting all of them.
     */
    public val commands: Flow<CommentarySearchUiCommand> =
        commandsChannel.receiveAsFlow()

    /**
     * Each job handle lets the next launch of the same kind cancel the one before, so at most one
     * search, one module load and one modules-being-searched refresh run at a time.
     */
    private var searchJob: Job? = null
    private var availableModulesJob: Job? = null
    private var modulesBeingSearchedJob: Job? = null
    /**
     * Set by open and used by profileChanged as the last fallback when neither the preferences nor
     * the state name a current module.
     */
    private var windowCurrentModuleAbbreviation: String = ""
    internal var bibleModuleAbbreviation = ""
    /**
     * Holds the token from the last batch. Starting a fresh search sets it back to null, and it
     * stays non-null only while the runner reports more to load. LoadMore is ignored while it is
     * null.
     */
    internal var resume: CommentarySearchResume? = null
    internal var canContinue: Boolean = false
    /**
     * open replaces this default only with a non-blank message.
     */
    internal var keepAliveNotificationMessage = "Searching in commentaries\u2026"

    // ── Public event dispatch ──────────────────────────────────────────────────

    public fun onEvent(event: CommentarySearchUiEvent) {
        // Most settings branches follow one order: update state, then refreshModulesBeingSearched,
        // then persist. persist reads stateFlow.value, so the update must come first for the new
        // setting to be written.
        when (event) {
            is CommentarySearchUiEvent.Open -> open(event)
            is CommentarySearchUiEvent.ProfilePrefsChanged -> profileChanged(event.content)
            is CommentarySearchUiEvent.QueryChanged -> {
                // Only clearing a non-blank query drops the fresh-result flag. For example "grace"
                // to "" sets it to false, while "" to " " leaves it as it was because the old text
                // was already blank, and any other edit keeps it.
                stateFlow.update {
                    val clearingLiveQuery =
                        event.query.isBlank() && it.queryText.isNotBlank()
                    it.copy(
                        queryText = event.query,
                        listIsFreshSearchResult =
                            if (clearingLiveQuery) false else it.listIsFreshSearchResult,
                    )
                }
            }
            CommentarySearchUiEvent.Search -> startSearch(more = false)
            CommentarySearchUiEvent.LoadMore -> startSearch(more = true)
            CommentarySearchUiEvent.CancelSearch -> cancelSearch()
            is CommentarySearchUiEvent.IgnoreAccentsChanged -> {
                // The accent option changes how the runner matches text, not which modules are
                // searched, so no module refresh follows.
                stateFlow.update { it.copy(ignoreAccents = event.ignoreAccents) }
                persist()
            }
            CommentarySearchUiEvent.SelectCurrentModuleMode -> {
                stateFlow.update {
                    it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT)
                }
                // The recomputed module list depends on the mode, so each mode change triggers a
                // refresh.
                refreshModulesBeingSearched()
                persist()
            }
            is CommentarySearchUiEvent.CurrentModuleSelected -> {
                stateFlow.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
                        currentModuleAbbreviation = event.abbreviation,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            CommentarySearchUiEvent.SelectSelectedModuleMode -> {
                stateFlow.update {
                    it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED)
                }
                refreshModulesBeingSearched()
                persist()
            }
            // Opening the picker already switches the mode to SELECTED, so that mode is persisted
            // even if the picker is closed without confirming.
            CommentarySearchUiEvent.OpenSelectedModulesPicker -> {
                stateFlow.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED,
                        showSelectedModulesPicker = true,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            CommentarySearchUiEvent.CloseSelectedModulesPicker -> {
                // Closing the picker only hides it; the excluded list and the mode stay as they
                // are.
                stateFlow.update { it.copy(showSelectedModulesPicker = false) }
            }
            is CommentarySearchUiEvent.SelectedModulesConfirmed -> {
                // The confirmed exclusions replace the previous set rather than being merged with
                // it.
                stateFlow.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED,
                        excludedAbbreviations = event.excludedAbbreviations,
                        showSelectedModulesPicker = false,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            CommentarySearchUiEvent.SelectSetModuleMode -> {
                stateFlow.update {
                    it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SET)
                }
                refreshModulesBeingSearched()
                persist()
            }
            CommentarySearchUiEvent.OpenModuleSetManager -> {
                stateFlow.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.SET,
                        showModuleSetManager = true,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            CommentarySearchUiEvent.CloseModuleSetManager -> {
                stateFlow.update { it.copy(showModuleSetManager = false) }
            }
            is CommentarySearchUiEvent.ModuleSetPreferencesApplied -> {
                // profileChanged runs first so the applied set preferences are in state before the
                // mode is forced to SET. Its own refresh launch is then cancelled by the refresh
                // below, which sees the final state.
                profileChanged(event.content)
                stateFlow.update {
                    it.copy(
                        moduleSelectionMode = ModuleSelectionForSearchMode.SET,
                        showModuleSetManager = false,
                    )
                }
                refreshModulesBeingSearched()
                persist()
            }
            is CommentarySearchUiEvent.ItemClicked -> onItemClicked(event.index)
            is CommentarySearchUiEvent.ItemLongClicked -> onItemLongClicked(event.index)
            is CommentarySearchUiEvent.ToggleExpanded -> toggleExpanded(event.index)
            is CommentarySearchUiEvent.CopyingOnClickChanged -> {
                // Selection is cleared because onItemClicked routes every tap to toggling while
                // any item is selected.
                stateFlow.update {
                    it.copy(
                        copyingOnClick = event.mode,
                        selectedIndexes = emptySet(),
                    )
                }
                persist()
            }
            CommentarySearchUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            CommentarySearchUiEvent.ShareSelected -> shareSelected()
            CommentarySearchUiEvent.OpenSearchHistory -> {
                // The history panel opens only when there is at least one entry.
                stateFlow.update {
                    it.copy(showSearchHistory = it.searchHistory.isNotEmpty())
                }
            }
            CommentarySearchUiEvent.CloseSearchHistory -> {
                stateFlow.update { it.copy(showSearchHistory = false) }
            }
            is CommentarySearchUiEvent.HistoryItemSelected -> {
                // Choosing a history entry fills the query but does not start a search.
                stateFlow.update {
                    it.copy(queryText = event.query, showSearchHistory = false)
                }
            }
            CommentarySearchUiEvent.ClearSearchHistory -> {
                stateFlow.update {
                    it.copy(searchHistory = emptyList(), showSearchHistory = false)
                }
                persist()
            }
            CommentarySearchUiEvent.ToggleShowModuleDescriptions -> {
                stateFlow.update {
                    it.copy(showingModuleDescriptions = !it.showingModuleDescriptions)
                }
                persist()
            }
            // Close stops the search and saves settings but keeps the scope alive; only clear
            // cancels the scope.
            CommentarySearchUiEvent.Close -> close()
        }
    }

    // ── Private event handlers ────────────────────────────────────────────────

    private fun open(event: CommentarySearchUiEvent.Open) {
        windowCurrentModuleAbbreviation = event.currentModuleAbbreviation
        bibleModuleAbbreviation = event.bibleModuleAbbreviation
        if (event.keepAliveNotificationMessage.isNotBlank()) {
            keepAliveNotificationMessage = event.keepAliveNotificationMessage
        }

        // A non-blank initial query wins. For example, an initialQuery of "" with a saved
        // lastSearchText of "love" seeds "love".
        val prefs = CommentarySearchPreferences.from(event.profilePrefs)
        val seededQuery =
            event.initialQuery.ifBlank { prefs.lastSearchText }
        // Results, expansion, selection, completion and progress are taken from the existing state
        // rather than reset, so reopening the same view model shows the earlier list.
        val seededHits = stateFlow.value.hits
        val seededExpanded = stateFlow.value.expandedIndexes
        val seededSelected = stateFlow.value.selectedIndexes
        val seededCompleted = stateFlow.value.hasCompletedSearch
        val seededCanLoadMore = stateFlow.value.canLoadMore
        val seededProgress = stateFlow.value.progress

        // A non-blank saved abbreviation beats the window's; a null or blank one falls back to the
        // event's abbreviation.
        val resolvedCurrentModuleAbbreviation =
            prefs.moduleAbbreviation?.takeIf(String::isNotBlank) ?: event.currentModuleAbbreviation

        stateFlow.update {
            it.copy(
                queryText = seededQuery,
                ignoreAccents = prefs.ignoreAccents,
                moduleSelectionMode = prefs.moduleSelectionMode,
                currentModuleAbbreviation = resolvedCurrentModuleAbbreviation,
                // Reset transient UI flags.
                searchInProgress = false,
                showSearchHistory = false,
                showSelectedModulesPicker = false,
                showModuleSetManager = false,
                selectedModuleSetName = prefs.moduleSetName ?: "",
                excludedAbbreviations = prefs.excludedAbbreviations,
                hasCompletedSearch = seededCompleted,
                canLoadMore = seededCanLoadMore,
                progress = seededProgress,
                hits = seededHits,
                expandedIndexes = seededExpanded,
                selectedIndexes = seededSelected,
                copyingOnClick = prefs.copyingOnClick,
                searchHistory = prefs.searchHistory,
                showingModuleDescriptions = prefs.showingModuleDescriptions,
                profilePrefs = event.profilePrefs,
            )
        }
        // refreshAvailableModules ends by refreshing again with the loaded list. The direct call
        // below uses the current availableModules, loading from the catalog itself if that list is
        // still empty.
        refreshAvailableModules()
        refreshModulesBeingSearched()
        // A search starts automatically only for an explicit initial query with no carried-over
        // hits. A query restored from lastSearchText never starts one, and reopening with existing
        // results does not rerun the search.
        if (event.initialQuery.isNotBlank() && seededHits.isEmpty()) {
            startSearch(more = false)
        }
    }

    private fun profileChanged(content: ProfilePrefs) {
        // Unlike open, this leaves the query and results untouched. The current module falls back
        // from a non-blank saved value, to the state's non-blank value, to the window's
        // abbreviation.
        val prefs = CommentarySearchPreferences.from(content)
        stateFlow.update {
            it.copy(
                ignoreAccents = prefs.ignoreAccents,
                moduleSelectionMode = prefs.moduleSelectionMode,
                currentModuleAbbreviation =
                    prefs.moduleAbbreviation?.takeIf(String::isNotBlank)
                        ?: it.currentModuleAbbreviation.ifBlank { this.windowCurrentModuleAbbreviation },
                selectedModuleSetName = prefs.moduleSetName ?: "",
                excludedAbbreviations = prefs.excludedAbbreviations,
                copyingOnClick = prefs.copyingOnClick,
                searchHistory = prefs.searchHistory,
                showingModuleDescriptions = prefs.showingModuleDescriptions,
                profilePrefs = content,
            )
        }
        refreshModulesBeingSearched()
    }

    private fun refreshAvailableModules() {
        // Cancels any earlier load so a slower, older result cannot overwrite a newer list.
        availableModulesJob?.cancel()
        availableModulesJob = scope.launch {
            val modules = loadInstalledModuleOptions()
            // A Bible's footnotes module is not taken in place of a commentary.
            val firstCommentary = modules.firstOrNull { runner.commentaryRepository.readModuleInfo(it.abbreviation)?.footnotes != true }
            // The current module is kept if it is installed, otherwise the first commentary is
            // used, and a blank result keeps the old value. For example, "X" not installed with
            // first commentary "Y" gives "Y", and with no modules installed it stays "X".
            stateFlow.update { current ->
                val updatedCurrentModule =
                    (current.currentModuleAbbreviation
                        .takeIf { selected -> modules.any { it.abbreviation == selected } }
                        ?: firstCommentary?.abbreviation
                        ?: "")
                        .ifBlank { current.currentModuleAbbreviation }
                current.copy(
                    availableModules = modules,
                    currentModuleAbbreviation = updatedCurrentModule,
                )
            }
            // Runs after availableModules is stored so the module list is computed from the fresh
            // list.
            refreshModulesBeingSearched()
        }
    }

    /**
     * Lists only COMMENTARY modules, each mapped to an option with its abbreviation, its
     * description and null as the third value.
     */
    internal suspend fun loadInstalledModuleOptions(): List<ModuleForSearchOption> =
        moduleCatalogRepository.listInstalledModules(ModuleKind.COMMENTARY)
            .map { ModuleForSearchOption(it.abbreviation, it.description, null) }

    private fun refreshModulesBeingSearched() {
        // Cancels an earlier refresh so a result from older state cannot overwrite a newer one.
        modulesBeingSearchedJob?.cancel()
        modulesBeingSearchedJob = scope.launch {
            // State is read when the coroutine runs, not when the refresh was requested.
            val current = stateFlow.value
            // An empty availableModules list falls back to a direct catalog load, which is used
            // for this computation but not stored in state.
            val installed =
                current.availableModules
                    .map(ModuleForSearchOption::abbreviation)
                    .ifEmpty {
                        loadInstalledModuleOptions().map(ModuleForSearchOption::abbreviation)
                    }
            val modulesToSearch =
                CommentarySearchRunner.modulesToSearch(
                    profilePrefs = current.profilePrefs,
                    installedAbbreviations = installed,
                    currentModuleAbbreviation = current.currentModuleAbbreviation,
                    mode = current.moduleSelectionMode,
                    excludedAbbreviations = current.excludedAbbreviations,
                )
            stateFlow.update { it.copy(modulesBeingSearched = modulesToSearch) }
        }
    }

    private fun startSearch(more: Boolean) {
        // The query is trimmed, so a whitespace-only query starts nothing.
        val query = stateFlow.value.queryText.trim()
        if (query.isEmpty()) return
        // Search while one is running works as a toggle: it cancels and returns without starting a
        // new search.
        if (!more && stateFlow.value.searchInProgress) {
            cancelSearch()
            return
        }
        // LoadMore needs a resume token and no running search; otherwise it is ignored.
        if (more && (resume == null || stateFlow.value.searchInProgress)) return

        // A fresh search clears hits, expansion, selection and the completion and load-more flags,
        // while LoadMore keeps them all and only resets progress to 0.
        stateFlow.update {
            it.copy(
                searchInProgress = true,
                progress = 0f,
                hasCompletedSearch = if (more) it.hasCompletedSearch else false,
                canLoadMore = if (more) it.canLoadMore else false,
                showSearchHistory = false,
                hits = if (more) it.hits else emptyList(),
                expandedIndexes = if (more) it.expandedIndexes else emptySet(),
                selectedIndexes = if (more) it.selectedIndexes else emptySet(),
            )
        }

        // A fresh search drops the resume token so the runner starts from the beginning, and the
        // query is added to history.
        if (!more) {
            resume = null
            val newHistory = appendCommentarySearchHistory(stateFlow.value.searchHistory, query)
            // The new history is passed in explicitly because state does not hold it yet, and the
            // trimmed query is saved as the last search text.
            persist(lastSearchText = query, searchHistory = newHistory)
            stateFlow.update {
                it.copy(searchHistory = appendCommentarySearchHistory(it.searchHistory, query))
            }
        }

        // The resume token and state are captured before launching, so later edits to the query,
        // accents or modules do not affect the running search.
        val currentResume = resume
        val currentState = stateFlow.value
        // A fresh search asks for at most 50 hits, while LoadMore passes Int.MAX_VALUE and so sets
        // no practical limit.
        val hitCap = if (more) Int.MAX_VALUE else STAGE_ONE_HIT_CAP

        // Starting a new search cancels the previous job, so two searches never write hits at the
        // same time.
        searchJob?.cancel()
        searchJob = scope.launch {
            try {
                val installed =
                    currentState.availableModules
                        .map(ModuleForSearchOption::abbreviation)
                        .ifEmpty { loadInstalledModuleOptions().map(ModuleForSearchOption::abbreviation) }
                val modulesToSearch = CommentarySearchRunner.modulesToSearch(
                    profilePrefs = currentState.profilePrefs,
                    installedAbbreviations = installed,
                    currentModuleAbbreviation = currentState.currentModuleAbbreviation,
                    mode = currentState.moduleSelectionMode,
                    excludedAbbreviations = currentState.excludedAbbreviations,
                )
                stateFlow.update { it.copy(modulesBeingSearched = modulesToSearch) }

                val batch = runner.search(
                    query = query,
                    moduleAbbreviations = modulesToSearch,
                    ignoreAccents = currentState.ignoreAccents,
                    bibleModuleAbbreviation = bibleModuleAbbreviation,
                    resume = currentResume,
                    maxHits = hitCap,
                    keepAliveNotificationMessage = keepAliveNotificationMessage,
                )
                // A null resume means the runner finished, which disables canLoadMore and any
                // further LoadMore.
                resume = batch.resume
                // LoadMore appends hits and keeps the applied query, accents and modules of the
                // fresh search, so those fields describe the search that produced the whole list.
                stateFlow.update {
                    it.copy(
                        searchInProgress = false,
                        hasCompletedSearch = true,
                        canLoadMore = batch.resume != null,
                        progress = if (batch.modulesTotal > 0) {
                            // Progress is the share of modules searched, for example 3 of 12 gives
                            // 0.25. A total of zero counts as done (1f) and avoids dividing by
                            // zero.
                            batch.modulesSearched.toFloat() / batch.modulesTotal.toFloat()
                        } else {
                            1f
                        },
                        hits = if (more) it.hits + batch.hits else batch.hits,
                        appliedSearchQuery =
                            if (more) it.appliedSearchQuery else query,
                        appliedIgnoreAccents =
                            if (more) it.appliedIgnoreAccents else currentState.ignoreAccents,
                        appliedModulesBeingSearched =
                            if (more) it.appliedModulesBeingSearched else modulesToSearch,
                        listIsFreshSearchResult = !more,
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrowing lets a cancelled job end as cancelled instead of being recorded as a
                // finished search; cancelSearch has already cleared the in-progress flag.
                throw exception
            } catch (exception: Exception) {
                // Any other failure ends the search with no more loading. Hits gathered so far
                // stay, and a failed LoadMore also clears the fresh-result flag.
                stateFlow.update {
                    it.copy(
                        searchInProgress = false,
                        hasCompletedSearch = true,
                        canLoadMore = false,
                        listIsFreshSearchResult =
                            if (more) false else it.listIsFreshSearchResult,
                    )
                }
            }
        }
    }

    private fun cancelSearch() {
        // resume is left unchanged. After cancelling a LoadMore the previous token remains for
        // another try, and after cancelling a fresh search it stays null because the start of that
        // search cleared it.
        searchJob?.cancel()
        searchJob = null
        stateFlow.update {
            it.copy(searchInProgress = false)
        }
    }

    private fun onItemClicked(index: Int) {
        val current = stateFlow.value
        // A tap on an index outside the current hits is ignored.
        val hit = current.hits.getOrNull(index) ?: return
        // While anything is selected, taps change the selection instead of copying or opening.
        if (current.selectedIndexes.isNotEmpty()) {
            toggleItemSelection(index)
            return
        }
        val copyingOnClick = current.copyingOnClick
        // The click mode is a nullable Boolean: true copies the hit's full text, false sends
        // OpenArticle with the trimmed query to find in it, and null does nothing.
        when {
            copyingOnClick == true -> {
                clipboard.copyText(hit.fullPlainText)
            }
            copyingOnClick == false -> {
                commandsChannel.trySend(
                    CommentarySearchUiCommand.OpenArticle(
                        moduleAbbreviation = hit.moduleAbbreviation,
                        reference = hit.navigationReference,
                        findQuery = current.queryText.trim(),
                    ),
                )
            }
            else -> {
                // No click mode chosen yet: nothing to do.
            }
        }
    }

    private fun onItemLongClicked(index: Int) {
        // A long press on a valid hit toggles its selection, which puts later taps into selection
        // mode.
        stateFlow.value.hits.getOrNull(index) ?: return
        toggleItemSelection(index)
    }

    private fun toggleItemSelection(index: Int) {
        stateFlow.update { current ->
            val nextSelected = current.selectedIndexes.toMutableSet().also {
                // add returns false when the index is already present, so the same call either
                // adds or removes it.
                if (!it.add(index)) {
                    it.remove(index)
                }
            }
            current.copy(selectedIndexes = nextSelected.toSet())
        }
        // The clipboard is rewritten on every selection change. Removing the last selected item
        // produces empty text, so nothing is copied.
        copySelected()
    }

    /**
     * Expansion toggles the same way as selection but does not check that the index is within the
     * hits.
     */
    private fun toggleExpanded(index: Int) {
        stateFlow.update { current ->
            val nextExpanded = current.expandedIndexes.toMutableSet().also {
                if (!it.add(index)) {
                    it.remove(index)
                }
            }
            current.copy(expandedIndexes = nextExpanded.toSet())
        }
    }

    private fun copyCheckboxLongClick() {
        val current = stateFlow.value
        // Long-pressing the copy checkbox selects and copies all hits unless all are already
        // selected, in which case it clears the selection. For example, 3 of 5 selected gives all
        // 5, and 5 of 5 gives none; with no hits, 0 < 0 is false, so it just clears.
        if (current.selectedIndexes.size < current.hits.size) {
            stateFlow.update {
                it.copy(selectedIndexes = current.hits.indices.toCollection(linkedSetOf()))
            }
            copySelected()
        } else {
            stateFlow.update { it.copy(selectedIndexes = emptySet()) }
        }
    }

    private fun copySelected() {
        val current = stateFlow.value
        // Indexes are sorted so the text follows list order, not the order in which items were
        // picked, and indexes past the end of hits are dropped. Each entry is a line "abbreviation
        // label" followed by the full text, with entries separated by a blank line.
        val text =
            current.selectedIndexes
                .sorted()
                .mapNotNull(current.hits::getOrNull)
                .joinToString(separator = "\n\n") { hit ->
                    "${hit.moduleAbbreviation} ${hit.referenceLabel}\n${hit.fullPlainText}"
                }
                .trim()
        if (text.isNotEmpty()) {
            clipboard.copyText(text)
        }
    }

    private fun shareSelected() {
        val current = stateFlow.value
        // The text is built the same way as in copySelected, and the untrimmed query text is used
        // as the share subject.
        val text =
            current.selectedIndexes
                .sorted()
                .mapNotNull(current.hits::getOrNull)
                .joinToString(separator = "\n\n") { hit ->
                    "${hit.moduleAbbreviation} ${hit.referenceLabel}\n${hit.fullPlainText}"
                }
                .trim()
        if (text.isNotEmpty()) {
            textShare.shareText(text = text, subject = current.queryText)
        }
    }

    /**
     * The defaults read state at call time, so callers pass values only when state does not hold
     * them yet.
     */
    private fun persist(
        lastSearchText: String = stateFlow.value.queryText,
        searchHistory: List<String> = stateFlow.value.searchHistory,
    ) {
        val current = stateFlow.value
        // Blank module and set names are stored as null. The result is built on the state's
        // profilePrefs, but that state field is not updated here.
        val next = current.profilePrefs.withCommentarySearchPreferences(
            preferences = CommentarySearchPreferences(
                lastSearchText = lastSearchText,
                searchHistory = searchHistory,
                ignoreAccents = current.ignoreAccents,
                moduleSelectionMode = current.moduleSelectionMode,
                moduleAbbreviation = current.currentModuleAbbreviation.ifBlank { null },
                excludedAbbreviations = current.excludedAbbreviations,
                moduleSetName = current.selectedModuleSetName.ifBlank { null },
                copyingOnClick = current.copyingOnClick,
                showingModuleDescriptions = current.showingModuleDescriptions,
            ),
        )
        // The preferences are not saved here; the PersistPreferences command carries them to
        // whoever collects commands.
        commandsChannel.trySend(CommentarySearchUiCommand.PersistPreferences(next))
    }

    private fun close() {
        // The search is cancelled before persisting so saving reflects a state with no search in
        // progress.
        cancelSearch()
        persist()
    }

    /** Cancels running work and the search scope. */
    public fun clear() {
        // Cancelling the scope also stops the modules-being-searched refresh, since that job is a
        // child of it. Launches made afterwards in this scope do not run.
        cancelSearch()
        availableModulesJob?.cancel()
        scope.cancel()
    }

    /**
     * Hit cap for a fresh search. LoadMore ignores it and passes no practical limit.
     */
    private companion object {
        /** Hit cap for the first page of a fresh search. */
        const val STAGE_ONE_HIT_CAP = 50
    }
}
