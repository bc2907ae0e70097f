/*
 * One browse-list entry: a plan summary with active state, start date, progress and repeat days.
 */
package ua.fenvovan.mp.feature.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary

data class ReadingPlansBrowseRow(
    val summary: ReadingPlanSummary,
    val active: Boolean,
    val startDateIso: String,
    val startDateLabel: String,
    val progressFraction: Float = 0f,
    val portionRepeatDays: Int = 1,
)
