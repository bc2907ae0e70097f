/*
 * Turns a key function of index and row into a lookup by index alone.
 */
package ua.fenvovan.mp.feature.commentary

internal class IndexedItemKey(
    private val key: (Int, CommentariesInBibleTextRow) -> Any,
    private val items: List<CommentariesInBibleTextRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
