/*
 * Maps a list index to the key computed for the item there; an index outside the list throws.
 */
package ua.fenvovan.mp.feature.annotation


class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
