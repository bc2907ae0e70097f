/*
 * Turns a key function of index and item into a key lookup by index.
 */
package ua.fenvovan.mp.common.ui.control

internal class WindowControlButtonItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
