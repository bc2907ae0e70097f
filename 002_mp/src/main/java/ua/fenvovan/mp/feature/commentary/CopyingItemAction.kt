/*
 * Click callback for one item that sends an ItemAction event for the index it was built with.
 */
package ua.fenvovan.mp.feature.commentary

private class CopyingItemAction(
    private val onEvent: (CommentaryForVerseUiEvent) -> Unit,
    private val index: Int,
    private val state: CommentaryForVerseState,
) : () -> Unit {
    /**
     * copyingOnClick comes from the state captured at construction, so a later state change is not
     * seen, and a null there is passed on as null.
     */
    override fun invoke() {
        onEvent(
            CommentaryForVerseUiEvent.ItemAction(
                index = index,
                selectionAction = state.copyingOnClick,
            )
        )
    }
}
