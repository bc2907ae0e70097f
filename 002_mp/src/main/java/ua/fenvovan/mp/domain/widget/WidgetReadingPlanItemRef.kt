/*
 * Keys a reading plan item by plan, day, evening flag and item number, so it can be matched later.
 */
package ua.fenvovan.mp.domain.widget

import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

data class WidgetReadingPlanItemRef(
    val planAbbreviation: String,
    val day: Int,
    val evening: Boolean,
    val item: Int,
) {
    /**
     * The plan abbreviation ignores case, so "ABC" matches "abc"; day, evening and item must be
     * exactly equal.
     */
    fun matches(candidate: ReadingPlanItem): Boolean =
        candidate.readingPlanAbbreviation.equals(planAbbreviation, ignoreCase = true) &&
            candidate.day == day &&
            candidate.evening == evening &&
            candidate.item == item

    companion object {
        /**
         * Copies all four matched fields, so of(x).matches(x) is always true.
         */
        fun of(item: ReadingPlanItem): WidgetReadingPlanItemRef =
            WidgetReadingPlanItemRef(
                planAbbreviation = item.readingPlanAbbreviation,
                day = item.day,
                evening = item.evening,
                item = item.item,
            )
    }
}
