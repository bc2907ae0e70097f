/*
 * A no-argument callback that sends an ItemAction event for one item with copyingOnClick negated.
 */
package ua.fenvovan.mp.feature.crossreference

private class ToggleCopyingItemAction(
  private val onEvent: (CrossReferencesForVerseUiEvent) -> Unit,
  private val index: Int,
  private val copyingOnClick: Boolean,
) : () -> Unit {

  override fun invoke() {
    // For example, copyingOnClick true sends selectionAction false.
    onEvent(CrossReferencesForVerseUiEvent.ItemAction(index, selectionAction = !this.copyingOnClick))
  }
}
