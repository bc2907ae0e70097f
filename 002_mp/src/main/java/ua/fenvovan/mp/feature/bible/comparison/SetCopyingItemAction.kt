/*
 * Sends an ItemAction event carrying the stored index and copyingOnClick value unchanged each time
 * it is invoked.
 */
package ua.fenvovan.mp.feature.bible.comparison

internal class SetCopyingItemAction(
    private val onEvent: (VersesInDifferentModulesUiEvent) -> Unit,
    private val index: Int,
    private val copyingOnClick: Boolean,
) : Function0<Unit> {
    override fun invoke(): Unit =
        onEvent(VersesInDifferentModulesUiEvent.ItemAction(index, copyingOnClick))
}
