/*
 * Sends the same ToggleItemActions event with the bound annotation id on every call; this class
 * keeps no toggle state.
 */
package ua.fenvovan.mp.feature.annotation

private class ToggleItemActionsAction(
    private val onEvent: (AnnotationsForVerseUiEvent) -> Unit,
    private val item: AnnotationsForVerseItem,
) : () -> Unit {

    override fun invoke() {
        onEvent(AnnotationsForVerseUiEvent.ToggleItemActions(item.annotation.id))
    }
}
