package ua.fenvovan.mp.feature.dictionary.search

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
  val changes =
    trimmedQuery != appliedSearchQuery ||
      ignoreAccents != appliedIgnoreAccents ||
      modulesBeingSearched != appliedModulesBeingSearched
  return changes
}
