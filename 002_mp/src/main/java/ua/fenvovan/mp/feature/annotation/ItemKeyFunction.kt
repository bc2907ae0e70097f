/*
 * Wraps a per-item key lambda as a lookup by list index.
 */
package ua.fenvovan.mp.feature.annotation

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
