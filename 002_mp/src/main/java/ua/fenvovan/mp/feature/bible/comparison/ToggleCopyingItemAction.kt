/*
 * Sends an ItemAction event for the stored index with copyingOnClick inverted, so a stored true
 * sends false.
 */
package ua.fenvovan.mp.feature.bible.comparison

internal class ToggleCopyingItemAction(
    private val onEvent: (VersesInDifferentModulesUiEvent) -> Unit,
    private val index: Int,
    private val copyingOnClick: Boolean,
) : Function0<Unit> {
    override fun invoke(): Unit =
        onEvent(VersesInDifferentModulesUiEvent.ItemAction(index, !copyingOnClick))
}
