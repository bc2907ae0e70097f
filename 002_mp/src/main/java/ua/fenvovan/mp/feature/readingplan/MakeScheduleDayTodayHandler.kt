/*
 * When invoked, sends a MakeScheduleDayToday event for the schedule day at the bound list index.
 */
package ua.fenvovan.mp.feature.readingplan

private class MakeScheduleDayTodayHandler(
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onEvent(ReadingPlansUiEvent.MakeScheduleDayToday(index))
    }
}
