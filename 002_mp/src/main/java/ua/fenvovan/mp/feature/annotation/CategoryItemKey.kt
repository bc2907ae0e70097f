/*
 * Maps a list index to the key computed for that item.
 */
package ua.fenvovan.mp.feature.annotation

private class CategoryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
