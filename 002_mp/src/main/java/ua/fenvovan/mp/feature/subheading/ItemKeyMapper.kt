/*
 * Turns a list index into a key by passing the item at that index to key.
 */
package ua.fenvovan.mp.feature.subheading

private class ItemKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {


    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
