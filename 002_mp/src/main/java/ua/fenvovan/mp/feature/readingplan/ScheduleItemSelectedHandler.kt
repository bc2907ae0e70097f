/*
 * Wraps a chosen reading plan item in an ItemSelected event and passes it to the event callback.
 */
package ua.fenvovan.mp.feature.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

private class ScheduleItemSelectedHandler(
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
) : (ReadingPlanItem) -> Unit {
    override fun invoke(item: ReadingPlanItem) {
        onEvent(ReadingPlansUiEvent.ItemSelected(item))
    }
}
