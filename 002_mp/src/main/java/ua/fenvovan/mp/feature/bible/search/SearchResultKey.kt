package ua.fenvovan.mp.feature.bible.search

/**
 * LazyColumn key for the item at an index, computed by the supplied key function.
 */
internal class SearchResultKey(
    private val key: (Int, BibleSearchDisplayedVerse) -> Any,
    private val items: List<BibleSearchDisplayedVerse>,
) : (Int) -> Any {
    /**
     * Keys must be unique across all items, or LazyColumn throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
