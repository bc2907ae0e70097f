package ua.fenvovan.mp.feature.dictionary.topiclookup

import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption

/**
 * The tab separates module and topic, so their pairs stay distinct unless an abbreviation holds a
 * tab.
 */
fun articleCacheKey(state: DictionaryTopicLookupState, moduleAbbreviation: String, topic: String): String =
    "$moduleAbbreviation\t$topic"

fun DictionaryTopicLookupState.canPressSearchButton(): Boolean {
    return when {
        searchInProgress -> true
        // Disabled only when the completed fresh results already match the trimmed query and the
        // current options.
        listIsFreshSearchResult &&
            hasCompletedSearch &&
            queryText.trim() == appliedSearchQuery &&
            fromBeginning == appliedFromBeginning &&
            modulesBeingSearched == appliedModulesBeingSearched -> false
        else -> true
    }
}

/** UI state for dictionary topic lookup. */
data class DictionaryTopicLookupState(
    val queryText: String = "",
    /** Which modules the search runs over. */
    val moduleSelectionMode: ModuleSelectionForSearchMode = ModuleSelectionForSearchMode.CURRENT,
    val currentModuleAbbreviation: String = "",
    /** Modules offered for searching. */
    val availableModules: List<ModuleForSearchOption> = emptyList(),
    /** Abbreviations of the modules to search. */
    val modulesBeingSearched: List<String> = emptyList(),
    /** Name of the selected module set; empty when none is selected. */
    val selectedModuleSetName: String = "",
    /** Abbreviations excluded from the search. */
    val excludedAbbreviations: List<String> = emptyList(),
    val fromBeginning: Boolean = false,
    // ── Search lifecycle ──
    val searchInProgress: Boolean = false,
    val hasCompletedSearch: Boolean = false,
    /** Whether more results can be loaded. */
    val canLoadMore: Boolean = false,
    /** Search progress. */
    val progress: Float = 0f,
    // ── Result ──
    val groups: List<DictionaryTopicLookupGroup> = emptyList(),
    /** Row indices with article body expanded inline. */
    val expandedIndexes: Set<Int> = emptySet(),
    /** Loaded article bodies by topic key. */
    val articleCache: Map<String, String> = emptyMap(),
    /** Topic keys whose article body is being loaded. */
    val articleLoadingKeys: Set<String> = emptySet(),
    /** Row indices picked for copying. */
    val selectedIndexes: Set<Int> = emptySet(),
    val copyingOnClick: Boolean? = false,
    // ── Dialogs / sheets ──
    val showSearchHistory: Boolean = false,
    /** Entries shown in the search history dialog. */
    val searchHistory: List<String> = emptyList(),
    val showModuleSetManager: Boolean = false,
    val showSelectedModulesPicker: Boolean = false,
    val showingModuleDescriptions: Boolean = true,
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    // ── Applied state (values of the last search run) ──
    /** The query string of the last search run. */
    val appliedSearchQuery: String = "",
    val appliedFromBeginning: Boolean = false,
    val appliedModulesBeingSearched: List<String> = emptyList(),
    /** True while the list holds a fresh search result. */
    val listIsFreshSearchResult: Boolean = false,
)
