package ua.fenvovan.mp.feature.bookset

/** The default behavior of [androidx.compose.foundation.lazy.LazyListScope.items]:
 * returns null. */
internal object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * A null key lets the list key each item by its position.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
