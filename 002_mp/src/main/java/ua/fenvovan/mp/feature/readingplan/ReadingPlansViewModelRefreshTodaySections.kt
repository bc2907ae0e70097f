/*
 * Builds the today sections for many plans at once, starting one async task per summary.
 */
package ua.fenvovan.mp.feature.readingplan

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary

private suspend fun ReadingPlansViewModel.refreshTodaySections(
    summaries: List<ReadingPlanSummary>,
) = coroutineScope {
    // awaitAll returns results in input order, so two summaries give a two-item list. Empty input
    // starts no tasks and gives an empty list. One failure cancels the other tasks.
    summaries.map { summary ->
        async { refreshTodaySection(summary) }
    }.awaitAll()
}
