/*
 * Turns a list index into that item's key by applying key to items[index].
 */
package ua.fenvovan.mp.feature.style

class AppearanceStyleItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
