package ua.fenvovan.mp.feature.readingplace

// Maps a list index to the key of the item at that index.
class KeyAtIndex(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
