/*
 * Turns a browse row's switch change into a BrowseActiveToggled event that carries the row's
 * summary abbreviation and the new on/off value.
 */
package ua.fenvovan.mp.feature.readingplan

internal class BrowseActiveToggleHandler(
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
    private val row: ReadingPlansBrowseRow,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        onEvent(ReadingPlansUiEvent.BrowseActiveToggled(row.summary.abbreviation, active))
    }
}
