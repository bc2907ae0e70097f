/*
 * Per-index function over the item list that returns null for every index, whatever the item is.
 */
package ua.fenvovan.mp.feature.bible.comparison

class ItemPlaceholder(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val abbreviation = items[index]
        return null
    }
}
