/*
 * Turns a key function that takes an index and an item into a lookup that needs only the index.
 */
package ua.fenvovan.mp.feature.bible.comparison

class ItemKeyProvider(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
