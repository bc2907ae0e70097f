/*
 * Turns a click on a browse row into a BrowsePlanClicked event naming that row's summary
 * abbreviation.
 */
package ua.fenvovan.mp.feature.readingplan

internal class BrowsePlanClickHandler(
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
    private val row: ReadingPlansBrowseRow,
) : () -> Unit {
    override fun invoke() {
        onEvent(ReadingPlansUiEvent.BrowsePlanClicked(row.summary.abbreviation))
    }
}
