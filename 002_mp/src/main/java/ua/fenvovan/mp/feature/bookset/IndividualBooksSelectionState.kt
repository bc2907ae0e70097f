/*
 * Immutable snapshot of the book-picking screen: listed books, ticked book numbers, current book,
 * custom sets and a return-format flag, all defaulting to empty.
 */
package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.CustomBookSet

data class IndividualBooksSelectionState(
    val books: List<BookSetBookInfo> = emptyList(),
    val selectedBookNumbers: Set<Int> = emptySet(),
    val currentBookNumber: Int? = null,
    val customBookSets: List<CustomBookSet> = emptyList(),
    val returnRawBookNumbers: Boolean = false,
)
