/*
 * Runs the book abbreviation load and the installed summary refresh at the same time and returns
 * when both are done.
 */
package ua.fenvovan.mp.feature.readingplan

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun ReadingPlansViewModel.openJobs() = coroutineScope {
    launch { openLoadBookAbbreviations() }
    launch { openRefreshInstalledSummaries() }
}
