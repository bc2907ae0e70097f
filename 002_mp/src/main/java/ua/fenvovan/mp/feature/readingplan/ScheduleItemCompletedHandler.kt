/*
 * Forwards an item's completion change as a MarkScheduleItemCompleted event, pairing the bound day
 * index with the item id and completed flag that the caller supplies.
 */
package ua.fenvovan.mp.feature.readingplan

private class ScheduleItemCompletedHandler(
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
    private val index: Int,
) : (Int, Boolean) -> Unit {
    override fun invoke(
        itemId: Int,
        completed: Boolean,
    ) {
        onEvent(
            ReadingPlansUiEvent.MarkScheduleItemCompleted(
                dayListIndex = index,
                itemId = itemId,
                completed = completed,
            ),
        )
    }
}
