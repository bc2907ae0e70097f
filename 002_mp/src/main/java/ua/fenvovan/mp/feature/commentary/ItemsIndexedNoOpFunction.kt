/*
 * Returns null for every index.
 */
package ua.fenvovan.mp.feature.commentary

private class ItemsIndexedNoOpFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read still throws IndexOutOfBoundsException when the index is out of range.
        items[index]
        return null
    }
}
