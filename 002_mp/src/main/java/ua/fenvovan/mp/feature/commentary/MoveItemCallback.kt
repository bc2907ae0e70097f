/*
 * Turns a reorder move delta into a MoveItem event for one row; a zero delta emits nothing.
 */
package ua.fenvovan.mp.feature.commentary

internal class MoveItemCallback(
    private val onEvent: (CommentariesInBibleTextUiEvent) -> Unit,
    private val row: CommentariesInBibleTextRow,
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        if (delta != 0) onEvent(CommentariesInBibleTextUiEvent.MoveItem(row.id, delta))
    }
}
