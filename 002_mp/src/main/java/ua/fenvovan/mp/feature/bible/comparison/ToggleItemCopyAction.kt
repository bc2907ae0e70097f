/*
 * Wraps an item action as a no-argument callback that sends ItemAction for its index with
 * copyingOnClick inverted.
 */
package ua.fenvovan.mp.feature.bible.comparison

private class ToggleItemCopyAction(
    private val onEvent: (VersesInDifferentModulesUiEvent) -> Unit,
    private val index: Int,
    private val copyingOnClick: Boolean,
) : () -> Unit {
    override fun invoke() {
        onEvent(VersesInDifferentModulesUiEvent.ItemAction(index, !copyingOnClick))
    }
}
