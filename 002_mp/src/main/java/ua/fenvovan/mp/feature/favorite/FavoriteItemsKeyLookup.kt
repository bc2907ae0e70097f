package ua.fenvovan.mp.feature.favorite

/**
 * Key lookup for [androidx.compose.foundation.lazy.LazyListScope.items]: maps a list index to the key of the item at that index.
 */
class FavoriteItemsKeyLookup(
    private val key: (FavoriteItemUi) -> Any,
    private val items: List<FavoriteItemUi>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and Compose requires each returned key to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
