package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageVerseRow

/**
 * Fetches the hits, then processes them. Returns null when either step yields no result,
 * e.g. after the search was cancelled. The raw fetched rows are returned too, so they can
 * later be processed again without refetching.
 */
internal suspend fun StrongNumberUsageViewModel.fetchAndProcessHits(
    topics: List<String>,
    module: String,
    currentAppearance: StrongNumberUsageAppearance?,
): Triple<StrongNumberUsageSearchResult, String, List<StrongNumberUsageVerseRow>>? {
    // Both steps poll the same job, so cancellation after fetching still stops processing.
    val fetchedRows = fetchHitsForSearch(topics, module) { searchJob?.isCancelled == true }
        ?: return null
    val result = processFetchedRows(fetchedRows, topics, module) { searchJob?.isCancelled == true }
        ?: return null
    // The raw rows go back with the result so reprocessCachedHit can process them again without a
    // refetch.
    return Triple(result, composeSummaryDocumentHtml(result.summary, currentAppearance), fetchedRows)
}
