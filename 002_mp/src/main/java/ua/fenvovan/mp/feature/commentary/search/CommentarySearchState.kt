package ua.fenvovan.mp.feature.commentary.search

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
