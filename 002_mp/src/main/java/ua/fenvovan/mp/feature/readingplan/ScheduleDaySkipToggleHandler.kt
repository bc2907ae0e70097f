/*
 * Flips the skipped flag of the schedule day at the bound index by sending MarkScheduleDaySkipped
 * with the opposite of the captured row's current value.
 */
package ua.fenvovan.mp.feature.readingplan

private class ScheduleDaySkipToggleHandler(
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
    private val index: Int,
    private val row: ReadingPlansScheduleDayRow,
) : () -> Unit {
    override fun invoke() {
        onEvent(
            ReadingPlansUiEvent.MarkScheduleDaySkipped(
                dayListIndex = index,
                skipped = !row.day.skipped,
            ),
        )
    }
}
