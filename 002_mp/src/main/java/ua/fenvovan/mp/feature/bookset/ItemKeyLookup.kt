package ua.fenvovan.mp.feature.bookset

/** Looks up the stable key for item at the specific index. */
internal class ItemKeyLookup(
    val key: Function1<*, Any>,
    val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        // The cast is unchecked, so key must accept the element type of items.
        @Suppress("UNCHECKED_CAST") return (key as Function1<Any?, Any?>)(item)
    }
}
