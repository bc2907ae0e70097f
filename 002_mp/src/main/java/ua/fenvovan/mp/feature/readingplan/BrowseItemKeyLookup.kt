/*
 * Maps a list index to a key by applying the given key function to the item at that index.
 */
package ua.fenvovan.mp.feature.readingplan

class BrowseItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
