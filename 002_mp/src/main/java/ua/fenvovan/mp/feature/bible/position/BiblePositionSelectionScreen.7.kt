package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.bookset.BookSetMemberships
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_loading_books
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_no_books

// Book selection content: filters the books by canonical set and search query, keeps
// the selected book scrolled into view, and shows either a loading or empty message,
// a list, or a grid of books, with a search field in list layout.
@Composable
private fun BookSelectionContent(
    modifier: Modifier,
    moduleAbbreviation: String,
    books: List<BiblePositionBookDescriptor>,
    booksLoading: Boolean,
    query: String,
    onQueryChanged: (String) -> Unit,
    layout: BiblePositionBookLayout,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit,
) {
    // Books outside the canonical set are dropped unless apocrypha are shown. If that leaves
    // nothing, the "no books" message appears.
    val canonicalBooks = remember(books, showApocryphaIfPresent) {
        if (showApocryphaIfPresent) {
            books
        } else {
            books.filter { it.bookNumber in BookSetMemberships.allCanonical }
        }
    }
    // The match depends on layout and on full versus short names, so both are remember keys.
    val visibleBooks = remember(canonicalBooks, query, layout, fullBookNames) {
        canonicalBooks.filter { matchesBookQuery(it, query, layout, fullBookNames) }
    }
    val listState = rememberLazyListState()
    val selectedBookIndex = visibleBooks.indexOfFirst { it.bookNumber == selectedBookNumber }
    // Keyed on the index and the visible count so the list re-scrolls when filtering moves or
    // hides the selected book, or when switching back to list layout. An index of -1 means the
    // selected book is filtered out, and nothing scrolls.
    LaunchedEffect(layout, selectedBookIndex, visibleBooks.size) {
        if (layout == BiblePositionBookLayout.LIST && selectedBookIndex >= 0) {
            listState.scrollToItem(selectedBookIndex)
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
    ) {
        // Loading is checked before emptiness, so an empty list during loading shows the loading
        // message rather than "no books".
        when {
            booksLoading -> PositionSelectionMessage(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.bible_position_selection_loading_books),
            )

            visibleBooks.isEmpty() -> PositionSelectionMessage(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.bible_position_selection_no_books),
            )

            layout == BiblePositionBookLayout.LIST -> Box(modifier = Modifier.weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
                ) {
                    // Keying by book number keeps row identity across filter changes. Two books
                    // with the same number would make LazyColumn fail on the duplicate key. A
                    // click with a blank query selects the book, while a click with a search query
                    // goes straight to it.
                    items(items = visibleBooks, key = { it.bookNumber }) { book ->
                        BookRow(
                            book = book,
                            isSelected = book.bookNumber == selectedBookNumber,
                            onClick = {
                                if (query.isBlank()) onSelectBook(book) else onGoToBook(book)
                            },
                        )
                    }
                }
                LazyListScrollBar(listState = listState)
            }

            else -> BookFitGrid(
                modifier = Modifier.weight(1f),
                books = visibleBooks,
                fullBookNames = fullBookNames,
                showButtonsBackground = showButtonsBackground,
                newTestamentFromNewLine = newTestamentFromNewLine,
                selectedBookNumber = selectedBookNumber,
                query = query,
                onSelectBook = onSelectBook,
                onGoToBook = onGoToBook,
            )
        }
        // The search field exists only in list layout. The grid still receives the current query
        // but offers no field here to change it.
        if (layout == BiblePositionBookLayout.LIST) {
            SearchFilterTextField(
                query = query,
                onQueryChanged = onQueryChanged,
                clearContentDescription = stringResource(Res.string.bible_position_selection_clear_search_cd),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
