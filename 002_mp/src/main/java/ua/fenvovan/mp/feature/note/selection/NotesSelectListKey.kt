/*
 * Builds a list key by passing an index and its item to key.
 */
package ua.fenvovan.mp.feature.note.selection

private class NotesSelectListKey(
    private val key: (Int, NotesSelectListItem) -> Any,
    private val items: List<NotesSelectListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
