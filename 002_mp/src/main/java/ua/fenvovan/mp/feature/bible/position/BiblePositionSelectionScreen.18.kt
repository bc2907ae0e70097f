package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout

// Lays out the book and keypad panels of the selection page, choosing a portrait column
// or a landscape row from the space that the box offers.
@Composable
private fun BoxWithConstraintsScope.BookOrCombinedSelectionPageContent(
    isPortrait: Boolean,
    spacing: Dp,
    moduleAbbreviation: String,
    books: List<BiblePositionBookDescriptor>,
    booksLoading: Boolean,
    bookQuery: String,
    onBookQueryChanged: (String) -> Unit,
    bookLayout: BiblePositionBookLayout,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    selectedBookNumber: Int,
    onSelectBook: (Int) -> Unit,
    onGoToBook: (Int) -> Unit,
    visibleBooks: List<BiblePositionBookDescriptor>,
    selectedBook: BiblePositionBookDescriptor,
    chapterDigits: String,
    verseDigits: String,
    numberPart: KeypadNumberPart,
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
    digitInputEnabled: Boolean,
    goEnabled: Boolean,
    onSelectPart: (KeypadNumberPart) -> Unit,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onGo: () -> Unit,
) {
    // Nothing is laid out until the box has a non-zero size.
    if (maxWidth > 0.dp && maxHeight > 0.dp) {
        // In portrait the keypad keeps its natural height. The weighted book pane above it takes
        // the rest of the column, less the spacing.
        if (isPortrait) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
                CombinedBookPane(
                    modifier = Modifier.weight(1f),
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
                // Arguments here are positional, so their order must match the keypad's parameter
                // list. Chapter and verse digits are both strings, and both maximums are nullable
                // ints, so swapping either pair would still compile but mix up chapter and verse.
                KeypadNumberEntryContent(
                    Modifier.fillMaxWidth(),
                    showButtonsBackground,
                    visibleBooks,
                    selectedBook,
                    chapterDigits,
                    verseDigits,
                    numberPart,
                    maxChapterNumber,
                    maxVerseNumber,
                    digitInputEnabled,
                    goEnabled,
                    onSelectPart,
                    onDigit,
                    onBackspace,
                    onGo,
                )
            }
        } else {
            // The keypad width is worked out from the box's whole width before the row is laid
            // out. That fixes the keypad's size, and the book pane's weight then takes whatever is
            // left.
            val keypadPanelWidth = combinedLandscapeKeypadPanelWidth(maxWidth, spacing)
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the book pane the width left after the fixed keypad and the
                // spacing. Because the row centres its children vertically, fillMaxHeight is
                // needed to stretch the pane to full height rather than its content height.
                CombinedBookPane(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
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
                // The keypad stays at its computed width and is centred vertically by the row's
                // alignment.
                KeypadNumberEntryContent(
                    Modifier.width(keypadPanelWidth),
                    showButtonsBackground,
                    visibleBooks,
                    selectedBook,
                    chapterDigits,
                    verseDigits,
                    numberPart,
                    maxChapterNumber,
                    maxVerseNumber,
                    digitInputEnabled,
                    goEnabled,
                    onSelectPart,
                    onDigit,
                    onBackspace,
                    onGo,
                )
            }
        }
    }
}
