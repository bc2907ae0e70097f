/*
 * Decides what a tap on a schedule day's completion control means and sends exactly one event for
 * the day at the bound list index.
 */
package ua.fenvovan.mp.feature.readingplan

private class ScheduleDayCompletionHandler(
    private val row: ReadingPlansScheduleDayRow,
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // A skipped day is only unskipped on this tap, and its completion stays as it was.
        if (row.day.skipped) {
            onEvent(
                ReadingPlansUiEvent.MarkScheduleDaySkipped(
                    dayListIndex = index,
                    skipped = false,
                ),
            )
            return
        }
        // A day whose items are all completed gets unmarked; any other day gets marked completed.
        val allItemsCompleted = row.items.isNotEmpty() &&
            row.items.all { item -> item.completed }
        onEvent(
            ReadingPlansUiEvent.MarkScheduleDayCompleted(
                dayListIndex = index,
                completed = !allItemsCompleted,
            ),
        )
    }
}
