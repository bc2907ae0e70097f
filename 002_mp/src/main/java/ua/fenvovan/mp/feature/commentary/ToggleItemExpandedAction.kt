/*
 * No-argument callback that sends a ToggleItemExpanded event for the index it was built with.
 */
package ua.fenvovan.mp.feature.commentary

private class ToggleItemExpandedAction(
    private val onEvent: (CommentaryForVerseUiEvent) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onEvent(CommentaryForVerseUiEvent.ToggleItemExpanded(index = index))
    }
}
