package ua.fenvovan.mp.feature.bible.comparison

class IndexedItemKeyFunction(
    private val key: ((index: Int, item: Any?) -> Any),
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * An out-of-range p1 throws IndexOutOfBoundsException before key is called.
     */
    override operator fun invoke(p1: Int): Any =
        key.invoke(p1, items[p1])
}
