/*
 * Pairs a plan item with its display label and completion flag.
 */
package ua.fenvovan.mp.feature.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

data class ReadingPlansTodayItemRow(
    val item: ReadingPlanItem,
    val referenceLabel: String,
    val completed: Boolean,
)
