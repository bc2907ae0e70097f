/*
 * Adds one keyed row per book to a lazy list; a tap selects the book and a long press goes to it.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor

/** One [BookListItem] row per book, marking the one with [selectedBookNumber] as selected. */
internal fun LazyListScope.bookListItems(
    books: List<BiblePositionBookDescriptor>,
    key: (BiblePositionBookDescriptor) -> Any,
    query: String,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit,
) {
    // Keys must be distinct per book; lazy lists reject duplicates.
    items(books, key = key) { book ->
        val onSelect = remember(onSelectBook, book) { { onSelectBook(book) } }
        // Remembered per callback and book, both lambdas stay the same instances across
        // recompositions.
        val onGoTo = remember(onGoToBook, book) { { onGoToBook(book) } }
        BookListItem(
            book = book,
            query = query,
            selected = book.bookNumber == selectedBookNumber,
            onClick = onSelect,
            onLongClick = onGoTo,
        )
    }
}
