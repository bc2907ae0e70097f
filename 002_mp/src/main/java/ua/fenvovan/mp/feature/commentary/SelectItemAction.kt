/*
 * Click callback that sends ItemAction for its index with selectionAction always true, unlike
 * CopyingItemAction, which reads it from state.
 */
package ua.fenvovan.mp.feature.commentary

private class SelectItemAction(
    private val onEvent: (CommentaryForVerseUiEvent) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onEvent(CommentaryForVerseUiEvent.ItemAction(index = index, selectionAction = true))
    }
}
