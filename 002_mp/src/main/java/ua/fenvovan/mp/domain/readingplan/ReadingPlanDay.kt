/*
 * Holds one plan day's items and completion state; index zero marks it skipped.
 */
package ua.fenvovan.mp.domain.readingplan

data class ReadingPlanDay(
    val planDayIndex: Int,
    val dateIso: String,
    val items: List<ReadingPlanItem>,
    val completed: Boolean
) {
    val skipped: Boolean get() = planDayIndex == 0
}
