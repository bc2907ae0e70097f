package ua.fenvovan.mp.feature.annotation

/** Maps an index to the lazy key of the item at that index. */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when index is outside items; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
