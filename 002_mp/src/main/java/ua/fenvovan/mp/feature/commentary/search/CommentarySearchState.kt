package ua.fenvovan.mp.feature.commentary.search

import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption

/**
 * Whether the search button is enabled: always while a search is running; otherwise the
 * trimmed query must be non-empty and, when the list shows a completed fresh search result,
 * the query, the accent setting or the searched modules must differ from that search.
 */
fun CommentarySearchState.canPressSearchButton(): Boolean {
    if (searchInProgress) return true
    val q = queryText.trim()
    if (q.isEmpty()) return false
    // Without a completed fresh result to compare against, any non-blank query may be searched
    // again, even one identical to the last search.
    if (listIsFreshSearchResult && hasCompletedSearch) {
        return q != appliedSearchQuery ||
            ignoreAccents != appliedIgnoreAccents ||
            modulesBeingSearched != appliedModulesBeingSearched
    }
    return true
}

/**
 * State for the Commentary Search screen: query input, module selection, search execution
 * and result display (expandable entries, multi-select + copying, search history).
 */
data class CommentarySearchState(
    // Current input
    val queryText: String = "",
    val ignoreAccents: Boolean = false,
    val moduleSelectionMode: ModuleSelectionForSearchMode = ModuleSelectionForSearchMode.CURRENT,
    val currentModuleAbbreviation: String = "",
    val availableModules: List<ModuleForSearchOption> = emptyList(),
    val modulesBeingSearched: List<String> = emptyList(),

    // Module set state
    val selectedModuleSetName: String = "",
    val excludedAbbreviations: List<String> = emptyList(),

    // Search execution
    val searchInProgress: Boolean = false,
    val hasCompletedSearch: Boolean = false,
    val canLoadMore: Boolean = false,
    val progress: Float = 0f,
    val hits: List<CommentarySearchHit> = emptyList(),

    // UI toggles
    val expandedIndexes: Set<Int> = emptySet(),
    val selectedIndexes: Set<Int> = emptySet(),
    val copyingOnClick: Boolean? = false,
    val showSearchHistory: Boolean = false,
    val searchHistory: List<String> = emptyList(),

    // Module Set Manager picker
    val showModuleSetManager: Boolean = false,

    // Selected Modules picker
    val showSelectedModulesPicker: Boolean = false,
    val showingModuleDescriptions: Boolean = true,
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,

    // Last-applied search params
    val appliedSearchQuery: String = "",
    val appliedIgnoreAccents: Boolean = false,
    val appliedModulesBeingSearched: List<String> = emptyList(),

    // True when the current `hits` came from a fresh search rather than from loading more results
    val listIsFreshSearchResult: Boolean = false,
)
