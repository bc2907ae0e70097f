/*
 * Maps a list position to its key by applying key to items[index].
 */
package ua.fenvovan.mp.feature.bookabbreviation

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
