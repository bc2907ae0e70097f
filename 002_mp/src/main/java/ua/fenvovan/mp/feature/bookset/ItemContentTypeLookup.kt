package ua.fenvovan.mp.feature.bookset

/** Looks up the content type for item at the specific index. */
internal class ItemContentTypeLookup(
    val contentType: Function1<*, Any?>,
    val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // index must be within items; the lambda may return null.
        val item = items[index]
        @Suppress("UNCHECKED_CAST") return (contentType as Function1<Any?, Any?>)(item)
    }
}
