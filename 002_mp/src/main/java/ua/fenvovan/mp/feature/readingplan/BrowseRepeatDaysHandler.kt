/*
 * Sends a new repeat-days count for a browse row as a BrowsePortionRepeatDaysChanged event, keyed
 * by the row's summary abbreviation, with the count passed through unchanged.
 */
package ua.fenvovan.mp.feature.readingplan

internal class BrowseRepeatDaysHandler(
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
    private val row: ReadingPlansBrowseRow,
) : (Int) -> Unit {
    override fun invoke(days: Int) {
        onEvent(ReadingPlansUiEvent.BrowsePortionRepeatDaysChanged(row.summary.abbreviation, days))
    }
}
