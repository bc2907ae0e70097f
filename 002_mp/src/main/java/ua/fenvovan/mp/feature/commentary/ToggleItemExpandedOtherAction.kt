/*
 * Sends the same ToggleItemExpanded event for its index as ToggleItemExpandedAction; only the
 * class name differs.
 */
package ua.fenvovan.mp.feature.commentary

private class ToggleItemExpandedOtherAction(
    private val onEvent: (CommentaryForVerseUiEvent) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onEvent(CommentaryForVerseUiEvent.ToggleItemExpanded(index = index))
    }
}
