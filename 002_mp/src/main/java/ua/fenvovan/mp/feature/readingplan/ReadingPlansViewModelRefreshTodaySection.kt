/*
 * Returns one plan's today section as todaySection gives it, or null when it gives none.
 */
package ua.fenvovan.mp.feature.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary

internal suspend fun ReadingPlansViewModel.refreshTodaySection(summary: ReadingPlanSummary): ReadingPlansTodaySection? {
    return todaySection(summary)
}
