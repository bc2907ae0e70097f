package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageVerseRow

/**
 * Processes the already fetched rows again against the given topics, without refetching.
 * Returns null when processing yields no result, e.g. after the search was cancelled.
 */
internal suspend fun StrongNumberUsageViewModel.reprocessCachedHit(
    fetchedRows: List<StrongNumberUsageVerseRow>,
    topics: List<String>,
    module: String,
    currentAppearance: StrongNumberUsageAppearance?,
): Pair<StrongNumberUsageSearchResult, String>? {
    // A null searchJob counts as not cancelled, so processing then runs to completion.
    val result = processFetchedRows(fetchedRows, topics, module) { searchJob?.isCancelled == true }
        ?: return null
    // The summary HTML is built only after processing succeeds.
    return result to composeSummaryDocumentHtml(result.summary, currentAppearance)
}
