/*
 * Turns a key function of (index, item) into a lookup by index alone, reading the item from items
 * first.
 */
package ua.fenvovan.mp.feature.bible.actionmode

private class BibleUnderlineTypeItemKey(
    private val key: Function2<Int, Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key.invoke(index, item)
    }
}
