/*
 * Sorts books, or any items that carry a book number, by a module's own sorting order or by a
 * standard or eastern fallback. Each call checks the items for custom order once, sortKey picks a
 * key for each item, and ties fall back to book number.
 */
package ua.fenvovan.mp.domain.bible.structure

/**
 * Book ordering with optional module-defined overrides.
 */
data class BibleBooksOrder(
    val moduleDefined: Boolean,
    val fallback: BibleBooksOrderFallback,
) {

    fun <T> sorted(
        items: List<T>,
        bookNumber: (T) -> Int,
        sortingOrder: (T) -> Int?,
    ): List<T> {
        // One non-null sortingOrder switches the whole list to module order. Items without one
        // then sort by book number in the same key space.
        val moduleHasCustomOrder = items.any { sortingOrder(it) != null }
        return items.sortedWith(
            compareBy<T> { item ->
                sortKey(
                    bookNumber = bookNumber(item),
                    sortingOrder = sortingOrder(item),
                    moduleHasCustomOrder = moduleHasCustomOrder,
                )
            }.thenBy(bookNumber),
        )
    }

    fun sorted(books: List<BiblePositionBookDescriptor>): List<BiblePositionBookDescriptor> {
        return sorted(
            items = books,
            bookNumber = BiblePositionBookDescriptor::bookNumber,
            sortingOrder = BiblePositionBookDescriptor::sortingOrder,
        )
    }

    private fun sortKey(
        bookNumber: Int,
        sortingOrder: Int?,
        moduleHasCustomOrder: Boolean,
    ): Int {
        return if (moduleDefined && moduleHasCustomOrder) {
            sortingOrder ?: bookNumber
        } else {
            when (fallback) {
                BibleBooksOrderFallback.STANDARD -> bookNumber
                BibleBooksOrderFallback.EASTERN -> easternSortKey(bookNumber)
            }
        }
    }

    // James through Jude are moved right after Acts.
    private fun easternSortKey(bookNumber: Int): Int {
        return if (bookNumber in 660..720) {
            // James (660) maps to 511 and Jude (720) to 517, so they fall between Acts (510) and
            // Romans (520).
            511 + ((bookNumber / 10) - 66)
        } else {
            bookNumber
        }
    }

    companion object {
        val DEFAULT = BibleBooksOrder(
            moduleDefined = true,
            fallback = BibleBooksOrderFallback.STANDARD,
        )
    }
}
