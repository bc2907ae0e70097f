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

class BibleSearchViewModel(
    private val runSearch: suspend (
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
     * SupervisorJob keeps one failing child, such as a search, from cancelling the scope, so later
     * searches and module refreshes can still launch. Work starts on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(BibleSearchState())
    val state: StateFlow<BibleSearchState> = stateFlow.asStateFlow()

    /**
     * The buffered channel holds commands sent while nothing collects. receiveAsFlow hands each
     * command to only one collector, so commands are not broadcast.
     */
    private val commandsChannel = Channel<BibleSearchUiCommand>(Channel.BUFFERED)
    val commands: Flow<BibleSearchUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Empty until an Open event supplies the window's module.
     */
    private var windowCurrentModuleAbbreviation: String = ""
    private var currentBibleReference: BibleReference? = null
    private var keepAliveNotificationMessage: String = "Searching in Bible…"
    private var shareSubject: String = ""
    private var versesSharingPreferences: VersesSharingPreferences? = null
    private var displayOptions: BibleSearchResultDisplayOptions? = null
    private var resume: BibleSearchResume? = null
    private var strongPrefixInfoByModule: Map<String, BibleModuleInfo> = emptyMap()
    private var settingsOnOpen: SettingsExitSnapshot? = null
    private var searchJob: Job? = null
    private var availableModulesJob: Job? = null
    private var cancelRequested: Boolean = false
    private var bookInfosJob: Job? = null

    fun onEvent(event: BibleSearchUiEvent) {
        when (event) {
            is BibleSearchUiEvent.Open -> open(event)
            is BibleSearchUiEvent.SyncDisplayOptions -> syncDisplayOptions(event)
            is BibleSearchUiEvent.SyncVersesSharingPreferences -> versesSharingPreferences = event.preferences
            BibleSearchUiEvent.Close -> close()
            is BibleSearchUiEvent.QueryChanged -> updateState { it.copy(query = event.query, error = null) }
            is BibleSearchUiEvent.SearchSettingsChanged -> {
                // Each search option change is saved immediately rather than only on close.
                updateState { it.copy(searchSettings = event.settings, error = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchingAllWordHighlightColorsChanged -> {
                updateState { it.copy(searchingAllWordHighlightColors = event.enabled, error = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchingAllWordUnderlineColorsChanged -> {
                updateState { it.copy(searchingAllWordUnderlineColors = event.enabled, error = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchingAllWordUnderlineTypesChanged -> {
                updateState { it.copy(searchingAllWordUnderlineTypes = event.enabled, error = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchingUnderlineColorAndStyleTogetherChanged -> {
                updateState {
                    it.copy(
                        searchingUnderlineColorAndStyleTogether = event.value,
                        error = null,
                    )
                }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchWordHighlightColorIndexesChanged -> {
                updateState { it.copy(searchWordHighlightColorIndexes = event.indexes, error = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchWordUnderlineColorIndexesChanged -> {
                updateState { it.copy(searchWordUnderlineColorIndexes = event.indexes, error = null) }
                persistPreferences()
            }
            is BibleSearchUiEvent.SearchWordUnderlineTypeIndexesChanged -> {
                updateState { it.copy(searchWordUnderlineTypeIndexes = event.indexes, error = null) }
                persistPreferences()
            }
            // The search action toggles: it cancels a running search or starts a new one.
            BibleSearchUiEvent.Search -> if (stateFlow.value.searchInProgress) {
                cancelSearch()
            } else {
                startSearch(more = false)
            }
            // LoadMore always asks startSearch to continue with more = true, even while a search
            // is in progress. Only the Search toggle checks searchInProgress.
            BibleSearchUiEvent.LoadMore -> startSearch(more = true)
            BibleSearchUiEvent.CancelSearch -> cancelSearch()
            is BibleSearchUiEvent.ScrollIndexChanged -> updateState {
                it.copy(scrollIndex = event.scrollIndex, scrollOffset = event.scrollOffset)
            }
            is BibleSearchUiEvent.CopyingOnClickChanged -> {
                updateState { it.copy(copyingOnClick = event.enabled) }
                persistPreferences()
            }
            is BibleSearchUiEvent.ResultItemAction -> handleResultItemAction(
                index = event.index,
                selectionAction = event.selectionAction,
                useCurrentModule = event.useCurrentModule,
            )
            BibleSearchUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            BibleSearchUiEvent.ShareSelected -> shareSelectedItems()
            // Share settings open only when at least one result is selected. Otherwise the event
            // is ignored.
            BibleSearchUiEvent.OpenShareSettings -> if (stateFlow.value.selectedIndexes.isNotEmpty()) {
                updateState { it.copy(shareSettingsOpen = true, error = null) }
            }
            BibleSearchUiEvent.CloseShareSettings -> updateState { it.copy(shareSettingsOpen = false) }
            is BibleSearchUiEvent.ShareSettingsApplied -> shareSettingsApplied(event.preferences)
            BibleSearchUiEvent.CopyReferences -> copyReferences()
            BibleSearchUiEvent.OpenSettings -> openSettings()
            BibleSearchUiEvent.CloseSettings -> closeSettings()
            BibleSearchUiEvent.OpenHighlightSettings -> updateState {
                it.copy(highlightDialogOpen = true, error = null)
            }
            BibleSearchUiEvent.CloseHighlightSettings -> updateState { it.copy(highlightDialogOpen = false) }
            BibleSearchUiEvent.OpenSearchHistory -> updateState { it.copy(searchHistoryVisible = true) }
            BibleSearchUiEvent.CloseSearchHistory -> updateState { it.copy(searchHistoryVisible = false) }
            is BibleSearchUiEvent.HistoryItemSelected -> {
                updateState {
                    it.copy(
                        query = event.item.query,
                        searchSettings = event.item.searchSettings,
                        searchMode = event.item.searchMode,
                        specificModule = event.item.specificModule,
                        selectedModules = event.item.selectedModules,
                        searchHistoryVisible = false,
                    )
                }
                // A picked history item restores its query, settings and module choice, then
                // searches at once as a new search rather than a continuation.
                startSearch(more = false)
            }
            BibleSearchUiEvent.ClearSearchHistory -> {
                updateState { it.copy(searchHistory = emptyList()) }
                persistPreferences()
            }
            BibleSearchUiEvent.SelectCurrentModuleMode -> {
                updateState { it.copy(searchMode = SearchMode.CURRENT_MODULE) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            is BibleSearchUiEvent.CurrentModuleSelected -> {
                // The chosen module is written into modulesBeingSearched right away. The refresh
                // below may then recompute that list from the new mode.
                updateState {
                    it.copy(
                        searchMode = SearchMode.CURRENT_MODULE,
                        specificModule = event.moduleAbbreviation,
                        modulesBeingSearched = listOf(event.moduleAbbreviation),
                        searchInCurrentModuleBookAbbreviation = event.bookAbbreviation.orEmpty(),
                        searchInCurrentModuleBookNumber = event.bookNumber,
                    )
                }
                refreshModulesBeingSearched()
                persistPreferences()
                // Book info is reloaded because the book choice now comes from the newly selected
                // module.
                loadBookInfos()
            }
            BibleSearchUiEvent.SelectSelectedModuleMode -> {
                updateState { it.copy(searchMode = SearchMode.SELECTED_MODULE) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            BibleSearchUiEvent.OpenSelectedModulesPicker -> {
                // Opening the picker also switches to selected-module mode, so the mode is saved
                // even if the picker is closed without confirming.
                updateState { it.copy(modulePickerOpen = true, searchMode = SearchMode.SELECTED_MODULE) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            BibleSearchUiEvent.CloseSelectedModulesPicker -> updateState { it.copy(modulePickerOpen = false) }
            is BibleSearchUiEvent.SelectedModulesConfirmed -> {
                updateState {
                    it.copy(
                        selectedModules = event.modules,
                        searchMode = SearchMode.SELECTED_MODULE,
                        modulePickerOpen = false,
                    )
                }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            BibleSearchUiEvent.SelectSetModuleMode -> {
                updateState { it.copy(searchMode = SearchMode.SET_OF_MODULES) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            BibleSearchUiEvent.OpenModuleSetManager -> {
                // Opening the set manager also switches to set-of-modules mode before any set is
                // applied.
                updateState { it.copy(moduleSetManagerOpen = true, searchMode = SearchMode.SET_OF_MODULES) }
                refreshModulesBeingSearched()
                persistPreferences()
            }
            BibleSearchUiEvent.CloseModuleSetManager -> updateState { it.copy(moduleSetManagerOpen = false) }
            is BibleSearchUiEvent.ProfilePrefsChanged -> profileContentChanged(event.profilePrefs)
            is BibleSearchUiEvent.ModuleSetPreferencesApplied -> moduleSetPreferencesApplied(event.profilePrefs)
            BibleSearchUiEvent.OpenBookSetSelector -> updateState { it.copy(bookSetFlow = BookSetFlow.SELECTOR) }
            BibleSearchUiEvent.OpenIndividualBooks -> updateState { it.copy(bookSetFlow = BookSetFlow.INDIVIDUAL_BOOKS) }
            BibleSearchUiEvent.CloseBookSetFlow -> updateState { it.copy(bookSetFlow = BookSetFlow.NONE) }
            is BibleSearchUiEvent.BookSetApplied -> bookSetApplied(event)
            BibleSearchUiEvent.OpenOtherTranslations -> openOtherTranslations()
        }
    }

    /**
     * Safe to call without a prior Open. It only cancels and saves.
     */
    fun close() {
        // Any running search is cancelled before preferences are saved.
        cancelSearch()
        persistPreferences()
    }

    /**
     * Open replaces all per-window context before the state is rebuilt from the saved preferences.
     */
    private fun open(event: BibleSearchUiEvent.Open) {
        windowCurrentModuleAbbreviation = event.currentModuleAbbreviation
        currentBibleReference = event.currentBibleReference
        keepAliveNotificationMessage = event.keepAliveNotificationMessage
        shareSubject = event.shareSubject
        versesSharingPreferences = event.versesSharingPreferences
        displayOptions = event.displayOptions
        resume = event.resume
        strongPrefixInfoByModule = event.strongPrefixInfoByModule
        updateState {
            val settings = event.initialPreferences
            // A saved specific module takes precedence over the window's current module. Either
            // one goes through saneModuleOrNull before it is stored.
            val currentModule = saneModuleOrNull(settings.specificModule ?: event.currentModuleAbbreviation)
            it.copy(
                visible = true,
                returnArguments = event.returnArguments,
                query = settings.query,
                searchSettings = settings.searchSettings,
                searchingAllWordHighlightColors = settings.searchingAllWordHighlightColors,
                searchingAllWordUnderlineColors = settings.searchingAllWordUnderlineColors,
                searchingAllWordUnderlineTypes = settings.searchingAllWordUnderlineTypes,
                searchingUnderlineColorAndStyleTogether = settings.searchingUnderlineColorAndStyleTogether,
                searchWordHighlightColorIndexes = settings.searchWordHighlightColorIndexes,
                searchWordUnderlineColorIndexes = settings.searchWordUnderlineColorIndexes,
                searchWordUnderlineTypeIndexes = settings.searchWordUnderlineTypeIndexes,
                searchHistory = settings.searchHistory.map(SearchHistoryItem::toUi),
                copyingOnClick = settings.copyingOnClick,
                searchMode = settings.searchMode,
                specificModule = currentModule,
                selectedModules = settings.selectedModules,
                preferredModuleSetId = settings.preferredModuleSetId,
                modulesBeingSearched = emptyList(),
                searchInCurrentModuleBookAbbreviation = "",
                searchInCurrentModuleBookNumber = -1,
                selectedCount = it.selectedIndexes.size,
                returnProgressMessage = "Returning back to the previous window…",
            )
        }
        // These run after the state update, so they read the restored search mode and module
        // choices rather than the previous ones.
        refreshAvailableModules()
        refreshModulesBeingSearched()
        loadBookInfos()
        // A search starts on open only when the caller asks for it, the restored query is not
        // blank, and display options arrived with the event. Without display options, the user
        // must start the search.
        if (event.startNewSearch && stateFlow.value.query.isNotBlank() && displayOptions != null) {
            startSearch(more = false)
        }
    }

    /**
     * The full options are kept for later searches, but only the Strong's short definitions are
     * copied into UI state.
     */
    private fun syncDisplayOptions(event: BibleSearchUiEvent.SyncDisplayOptions) {
        displayOptions = event.displayOptions
        updateState {
            it.copy(
                strongsHebrewShortDefinitionByNumber = event.displayOptions.hebrewShortDefinitionByNumber,
                strongsGreekShortDefinitionByNumber = event.displayOptions.greekShortDefinitionByNumber,
            )
        }
    }

}
