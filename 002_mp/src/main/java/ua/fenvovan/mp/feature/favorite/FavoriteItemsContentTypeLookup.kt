package ua.fenvovan.mp.feature.favorite

/**
 * Content-type lookup for [androidx.compose.foundation.lazy.LazyListScope.items]: maps a list index to the content type of the item at that index.
 */
class FavoriteItemsContentTypeLookup(
    private val contentType: (FavoriteItemUi) -> Any?,
    private val items: List<FavoriteItemUi>,
) : (Int) -> Any? {
    /**
     * Passes through whatever contentType returns, including null; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
