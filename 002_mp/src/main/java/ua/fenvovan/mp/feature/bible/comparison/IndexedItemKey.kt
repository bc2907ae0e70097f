/*
 * Makes an index-only key function by passing index and items[index] to key.
 */
package ua.fenvovan.mp.feature.bible.comparison

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
