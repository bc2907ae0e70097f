package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.layout.rememberLandscapeLayout
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.bookset.BookSetMemberships
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout

// Shows either the book list alone or, when combined, the book list together with the number input panel.
@Composable
private fun BookOrCombinedSelectionPage(
    modifier: Modifier,
    hostSize: IntSize,
    combined: Boolean,
    moduleAbbreviation: String?,
    books: List<BiblePositionBookDescriptor>,
    booksLoading: Boolean,
    bookQuery: String,
    onBookQueryChanged: (String?) -> Unit,
    bookLayout: BiblePositionBookLayout?,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor?) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor?) -> Unit,
    selectedBook: BiblePositionBookDescriptor?,
    chapterDigits: String?,
    verseDigits: String?,
    numberPart: KeypadNumberPart,
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
    digitInputEnabled: Boolean,
    goEnabled: Boolean,
    onSelectPart: (KeypadNumberPart?) -> Unit,
    onDigit: (Int?) -> Unit,
    onBackspace: () -> Unit,
    onGo: () -> Unit,
) {
    // Apocrypha are dropped unless they are to be shown
    val visibleBooks =
        remember(books, showApocryphaIfPresent) {
            // Keyed on both inputs, so the filter only reruns when the book list or the apocrypha
            // flag changes. Only the number panels get this filtered list; the book panes get the
            // full list plus the flag.
            if (showApocryphaIfPresent) books else books.filter { it.bookNumber in BookSetMemberships.AllCanonical }
        }
    if (!combined) {
        // Alone, the book list only fills the width and keeps its own height, unlike the combined
        // page, which fills the whole size.
        BookSelectionContent(
            modifier
                .fillMaxWidth()
                .padding(
                    positionSelectionBodyPadding(),
                ),
            moduleAbbreviation,
            books,
            booksLoading,
            bookQuery,
            onBookQueryChanged,
            bookLayout,
            fullBookNames,
            showButtonsBackground,
            newTestamentFromNewLine,
            showApocryphaIfPresent,
            selectedBookNumber,
            onSelectBook,
            onGoToBook,
        )
        // The single-pane case ends here. The padding, orientation split and filtered list below
        // only apply to the combined page.
        return
    }
    // Orientation comes from hostSize, not from this page's own constraints. Both panels switch
    // layout together whatever padding is applied here.
    val isPortrait = !rememberLandscapeLayout(hostSize)
    val spacing = BiblePositionSelectionDimensions.bookGridSpacing
    // With propagateMinConstraints false, children aren't forced to the box's minimum size. Each
    // pane sizes itself through its own modifiers.
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .padding(positionSelectionBodyPadding()),
        propagateMinConstraints = false,
    ) {
        if (isPortrait) {
            // The outer padding and spacedBy both use the same spacing, so the gap at the edges
            // matches the gap between the panes.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(spacing),
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
                // Both boxes have weight 1f, so each pane gets half of the column height left
                // after spacing. The book pane inside is narrowed to
                // COMBINED_PORTRAIT_BOOK_FRACTION of the width and, by Box's default alignment,
                // sits at the top start.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    CombinedBookPane(
                        modifier = Modifier.fillMaxHeight().fillMaxWidth(COMBINED_PORTRAIT_BOOK_FRACTION),
                        moduleAbbreviation = moduleAbbreviation,
                        books = books,
                        booksLoading = booksLoading,
                        bookQuery = bookQuery,
                        onBookQueryChanged = onBookQueryChanged,
                        bookLayout = bookLayout,
                        fullBookNames = fullBookNames,
                        showButtonsBackground = showButtonsBackground,
                        newTestamentFromNewLine = newTestamentFromNewLine,
                        showApocryphaIfPresent = showApocryphaIfPresent,
                        selectedBookNumber = selectedBookNumber,
                        onSelectBook = onSelectBook,
                        onGoToBook = onGoToBook,
                    )
                }
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // No modifier is passed here, so the panel is bounded only by its half-height
                    // box.
                    CombinedNumberInputPanel(
                        layout = CombinedNumberLayout.PortraitHorizontal,
                        books = visibleBooks,
                        selectedBook = selectedBook,
                        chapterDigits = chapterDigits,
                        verseDigits = verseDigits,
                        numberPart = numberPart,
                        maxChapterNumber = maxChapterNumber,
                        maxVerseNumber = maxVerseNumber,
                        digitInputEnabled = digitInputEnabled,
                        goEnabled = goEnabled,
                        onSelectPart = onSelectPart,
                        onDigit = onDigit,
                        onBackspace = onBackspace,
                        onGo = onGo,
                    )
                }
            }
        } else {
            Row(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(spacing),
                horizontalArrangement = Arrangement.spacedBy(spacing),
            ) {
                // The two weights split the row width left after spacing in proportion. For
                // example, weights 2 and 1 would give the books two thirds and the numbers one
                // third.
                CombinedBookPane(
                    modifier = Modifier.weight(LANDSCAPE_BOOK_WEIGHT).fillMaxHeight(),
                    moduleAbbreviation = moduleAbbreviation,
                    books = books,
                    booksLoading = booksLoading,
                    bookQuery = bookQuery,
                    onBookQueryChanged = onBookQueryChanged,
                    bookLayout = bookLayout,
                    fullBookNames = fullBookNames,
                    showButtonsBackground = showButtonsBackground,
                    newTestamentFromNewLine = newTestamentFromNewLine,
                    showApocryphaIfPresent = showApocryphaIfPresent,
                    selectedBookNumber = selectedBookNumber,
                    onSelectBook = onSelectBook,
                    onGoToBook = onGoToBook,
                )
                CombinedNumberInputPanel(
                    layout = CombinedNumberLayout.LandscapeVertical,
                    modifier = Modifier.weight(LANDSCAPE_NUMBER_WEIGHT).fillMaxHeight(),
                    books = visibleBooks,
                    selectedBook = selectedBook,
                    chapterDigits = chapterDigits,
                    verseDigits = verseDigits,
                    numberPart = numberPart,
                    maxChapterNumber = maxChapterNumber,
                    maxVerseNumber = maxVerseNumber,
                    digitInputEnabled = digitInputEnabled,
                    goEnabled = goEnabled,
                    onSelectPart = onSelectPart,
                    onDigit = onDigit,
                    onBackspace = onBackspace,
                    onGo = onGo,
                )
            }
        }
    }
}

/**
 * This wrapper makes BookSelectionContent fill whatever area the caller's modifier gives it. The
 * caller sets the size with a weight or a fraction.
 */
@Composable
private fun CombinedBookPane(
    modifier: Modifier,
    moduleAbbreviation: String?,
    books: List<BiblePositionBookDescriptor>,
    booksLoading: Boolean,
    bookQuery: String,
    onBookQueryChanged: (String?) -> Unit,
    bookLayout: BiblePositionBookLayout?,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor?) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor?) -> Unit,
) {
    // fillMaxSize is appended after the caller's size modifiers. It fills within the bounds those
    // modifiers set and doesn't override them.
    BookSelectionContent(
        modifier = modifier.fillMaxSize(),
        moduleAbbreviation = moduleAbbreviation,
        books = books,
        booksLoading = booksLoading,
        bookQuery = bookQuery,
        onBookQueryChanged = onBookQueryChanged,
        bookLayout = bookLayout,
        fullBookNames = fullBookNames,
        showButtonsBackground = showButtonsBackground,
        newTestamentFromNewLine = newTestamentFromNewLine,
        showApocryphaIfPresent = showApocryphaIfPresent,
        selectedBookNumber = selectedBookNumber,
        onSelectBook = onSelectBook,
        onGoToBook = onGoToBook,
    )
}
