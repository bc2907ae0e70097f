/*
 * Reports a schedule day menu opening or closing: an expanded menu sends the bound list index, and
 * a collapsed one sends null.
 */
package ua.fenvovan.mp.feature.readingplan

private class ScheduleDayMenuExpandedHandler(
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
    private val index: Int,
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        onEvent(
            ReadingPlansUiEvent.ScheduleDayMenuExpandedChanged(
                if (expanded) index else null,
            ),
        )
    }
}
