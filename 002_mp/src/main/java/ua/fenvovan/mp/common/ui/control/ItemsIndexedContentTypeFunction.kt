package ua.fenvovan.mp.common.ui.control

/** Content type of every row: none (null). */
private class ItemsIndexedContentTypeFunction(
    @Suppress("UNUSED_PARAMETER") private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw; its value is unused.
        items[index]
        return null
    }
}
