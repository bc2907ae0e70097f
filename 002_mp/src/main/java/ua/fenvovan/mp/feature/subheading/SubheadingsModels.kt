/*
 * Supports a subheadings list grouped by book. It filters items by a parsed search query, formats
 * the count label, looks up book abbreviations and titles from the given book infos, and picks
 * which book groups start expanded. Each function is pure and gets its data as arguments.
 */
package ua.fenvovan.mp.feature.subheading

import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

fun filterSubheadingsItems(
    items: List<SubheadingItem>,
    filterText: String,
    bookInfos: List<BookSetBookInfo>,
): List<SubheadingItem> {
    val query = SearchQuery.parse(filterText)
    if (query.blank) return items
    // Built once so that each item's abbreviation lookup is a map hit; if book numbers repeat, the
    // last entry wins.
    val bookAbbr = bookInfos.associate { it.bookNumber to it.abbreviation }
    // An item is matched on its book abbreviation (empty when the book is unknown), a
    // chapter:verse string such as 3:16, its plain text and its source abbreviation.
    return items.filterBySearchQuery(query) { item ->
        listOf(
            bookAbbr[item.bookNumber].orEmpty(),
            "${item.chapterNumber}:${item.verseNumber}",
            item.plainText,
            item.sourceAbbreviation,
        )
    }
}

/**
 * With 4 of 10 items shown under a filter this gives 4/10, otherwise 10.
 */
fun formatSubheadingsCount(filteredCount: Int, totalCount: Int, filterActive: Boolean): String =
    if (filterActive) "$filteredCount/$totalCount" else "$totalCount"

fun bookAbbreviationFor(bookNumber: Int, bookInfos: List<BookSetBookInfo>): String =
    bookInfos.firstOrNull { it.bookNumber == bookNumber }?.abbreviation.orEmpty()

fun bookTitleFor(bookNumber: Int, bookInfos: List<BookSetBookInfo>): String {
    val info = bookInfos.firstOrNull { it.bookNumber == bookNumber } ?: return ""
    // Only a blank title falls back to the abbreviation.
    return info.title.ifBlank { bookAbbreviationFor(bookNumber, bookInfos) }
}

/** Which book(s) to expand on initial display: follow current book if among loaded books, else the lowest-numbered one. */
fun initialExpandedBookNumbers(bookNumbers: Collection<Int>, currentBookNumber: Int?): Set<Int> {
    if (bookNumbers.isEmpty()) return emptySet()
    if (bookNumbers.size == 1) return setOf(bookNumbers.first())
    if (currentBookNumber != null && currentBookNumber in bookNumbers) return setOf(currentBookNumber)
    // With books 5, 2 and 9 and current book 7, this yields {2}.
    return bookNumbers.minOrNull()?.let { setOf(it) }.orEmpty()
}
