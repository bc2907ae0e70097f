/*
 * A no-argument callback that sends an ItemAction event for one item, passing copyingOnClick
 * unchanged as selectionAction.
 */
package ua.fenvovan.mp.feature.crossreference

private class CopyingItemAction(
  private val onEvent: (CrossReferencesForVerseUiEvent) -> Unit,
  private val index: Int,
  private val copyingOnClick: Boolean,
) : () -> Unit {

  override fun invoke() {
    onEvent(CrossReferencesForVerseUiEvent.ItemAction(index, selectionAction = this.copyingOnClick))
  }
}
