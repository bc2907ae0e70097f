package ua.fenvovan.mp.feature.bible.comparison

class IndexedItemKeyFunction(
    private val key: ((index: Int, item: Any?) -> Any),
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * An out-of-range index throws IndexOutOfBoundsException before key is called.
     */
    override operator fun invoke(index: Int): Any =
        key.invoke(index, items[index])
}
