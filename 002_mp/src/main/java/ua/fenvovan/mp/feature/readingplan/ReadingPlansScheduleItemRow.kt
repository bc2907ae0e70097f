/*
 * Holds one schedule row: a plan item, its reference label and completion state.
 */
package ua.fenvovan.mp.feature.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

data class ReadingPlansScheduleItemRow(
    val item: ReadingPlanItem,
    val referenceLabel: String,
    val completed: Boolean,
)
