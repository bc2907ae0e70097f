/*
 * Maps a list index to its row's key using the given key function.
 */
package ua.fenvovan.mp.feature.bible.window

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<BibleWindowMenuRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
