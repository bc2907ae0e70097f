/*
 * Holds one plan's entries for a day, with its labels, day, date and item rows.
 */
package ua.fenvovan.mp.feature.readingplan

data class ReadingPlansTodaySection(
    val abbreviation: String,
    val description: String,
    val planDayIndex: Int,
    val dateIso: String,
    val daysDiff: Int,
    val items: List<ReadingPlansTodayItemRow>,
) {
    /**
     * An empty section counts as not completed, though all() alone would return true.
     */
    fun allItemsCompleted(): Boolean = items.isNotEmpty() && items.all { it.completed }
}
