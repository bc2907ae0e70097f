/*
 * Maps a list index to the key that the key function gives for that item.
 */
package ua.fenvovan.mp.feature.bible.comparison

internal class ItemKeyMapper(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
