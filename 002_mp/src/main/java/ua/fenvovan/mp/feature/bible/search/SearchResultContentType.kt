/*
 * Gives each search result index a content type, always null, after reading that item.
 */
package ua.fenvovan.mp.feature.bible.search

private class SearchResultContentType(
    private val items: List<BibleSearchDisplayedVerse>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
