package ua.fenvovan.mp.feature.dictionary.search

import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption

/**
 * Whether the Search button can be pressed. While a search is in progress it always can. Otherwise
 * the trimmed query must be non-empty, and when the shown list is the result of a completed fresh
 * search, the query, the accent option or the searched modules must differ from the applied ones.
 */
internal fun DictionarySearchState.canPressSearchButton(): Boolean {
  if (searchInProgress) return true
  val trimmedQuery = queryText.trim()
  if (trimmedQuery.isEmpty()) return false
  // Any list not from a completed fresh search may be searched again with unchanged inputs.
  if (!listIsFreshSearchResult || !hasCompletedSearch) return true

  // The query is compared trimmed, so added spaces alone never enable the button.
  return trimmedQuery != appliedSearchQuery ||
      ignoreAccents != appliedIgnoreAccents ||
      modulesBeingSearched != appliedModulesBeingSearched
}

/**
 * All UI + data state for Dictionary search.
 */
data class DictionarySearchState(
    val queryText: String = "",
    val ignoreAccents: Boolean = false,
    val moduleSelectionMode: ModuleSelectionForSearchMode = ModuleSelectionForSearchMode.CURRENT,
    val currentModuleAbbreviation: String = "",
    val availableModules: List<ModuleForSearchOption> = emptyList(),
    val modulesBeingSearched: List<String> = emptyList(),
    val selectedModuleSetName: String = "",
    val excludedAbbreviations: List<String> = emptyList(),
    val topicsOnly: Boolean = false,
    val fromBeginning: Boolean = false,
    val showArticles: Boolean = true,

    // First-letter index buttons.
    val selectedFirstLetter: String = "",
    val firstLetters: List<String> = emptyList(),

    // Search lifecycle.
    val searchInProgress: Boolean = false,
    val hasCompletedSearch: Boolean = false,
    val canLoadMore: Boolean = false,
    val progress: Float = 0f,

    // Results.
    val hits: List<DictionarySearchHit> = emptyList(),
    val expandedIndexes: Set<Int> = emptySet(),
    val selectedIndexes: Set<Int> = emptySet(),
    val copyingOnClick: Boolean? = false,

    // Popups / sheets.
    val showSearchHistory: Boolean = false,
    val searchHistory: List<String> = emptyList(),
    val showModuleSetManager: Boolean = false,
    val showSelectedModulesPicker: Boolean = false,

    val showingModuleDescriptions: Boolean = true,

    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,

    // Applied state — was active when the displayed hits were produced.
    val appliedSearchQuery: String = "",
    val appliedIgnoreAccents: Boolean = false,
    val appliedModulesBeingSearched: List<String> = emptyList(),
    val listIsFreshSearchResult: Boolean = false,
)
