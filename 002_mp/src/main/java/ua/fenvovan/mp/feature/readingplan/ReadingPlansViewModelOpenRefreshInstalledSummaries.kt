/*
 * Wraps refreshInstalledSummaries so that openJobs can launch it as a separate job.
 */
package ua.fenvovan.mp.feature.readingplan

internal suspend fun ReadingPlansViewModel.openRefreshInstalledSummaries() {
    refreshInstalledSummaries()
}
