package ua.fenvovan.mp.feature.favorite

/**
 * Default per-item callback for [androidx.compose.foundation.lazy.LazyListScope.items] that yields null for every item.
 */
object FavoriteItemsDefaultKey : (Any) -> Any? {
    /**
     * Ignores the item and always returns null, so no item gets a key of its own.
     */
    override fun invoke(item: Any): Any? = null
}
