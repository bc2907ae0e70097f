/*
 * Maps a list index to the key of the item at that index, using the supplied key function.
 */
package ua.fenvovan.mp.feature.module

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
