/*
 * Index-to-content-type function that always returns null, though it still reads items[index], so
 * a bad index throws.
 */
package ua.fenvovan.mp.feature.bible.comparison

private class IndexedItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // No content type is given for the items.
        return null
    }
}
