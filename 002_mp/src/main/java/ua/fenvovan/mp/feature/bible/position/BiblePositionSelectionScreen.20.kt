package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.fenvovan.mp.common.ui.control.SelectionGridButton
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor

private fun keypadEntryFieldSemantics(contentDescription: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = contentDescription
}

/**
 * Keys rows by book number so a row keeps its state when filtering changes the list; Compose
 * rejects duplicate keys, so visibleBooks must not repeat a book number.
 */
private fun bookSelectionKey(book: BiblePositionBookDescriptor) = book.bookNumber

private fun androidx.compose.foundation.lazy.LazyListScope.bookSelectionItems(
    visibleBooks: List<BiblePositionBookDescriptor>,
    query: String,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit
) {
    // Tap selects the book; long press goes straight to it.
    items(
        items = visibleBooks,
        key = ::bookSelectionKey
    ) { item ->
        BookListItem(
            book = item,
            query = query,
            selected = item.bookNumber == selectedBookNumber,
            onClick = { onSelectBook(item) },
            onLongClick = { onGoToBook(item) }
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.BookSelectionGridContent(
    visibleBooks: List<BiblePositionBookDescriptor>,
    orderedBookNumbers: List<Int>,
    abbreviationTemplate: String,
    buttonTextStyle: TextStyle,
    separateNewTestamentAbbreviations: Boolean,
    miniButtonsWidth: Dp,
    fullBookNames: Boolean,
    query: String,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    selectedBookNumber: Int,
    showBookPickerButtonsBackground: Boolean,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit
) {
    // Nothing to lay out until the box has been given a size.
    if (maxWidth <= 0.dp || maxHeight <= 0.dp) return
    // The fit uses both the Dp bounds and the pixel width from the same constraints, so the chosen
    // text size depends on the space actually available.
    val gridMetrics = rememberBookFitGridMetrics(
        itemCount = visibleBooks.size,
        orderedBookNumbers = orderedBookNumbers,
        abbreviationTemplate = abbreviationTemplate,
        baseTextStyle = buttonTextStyle,
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        fillHeight = true,
        separateNewTestamentAbbreviations = separateNewTestamentAbbreviations,
        miniButtonsWidth = miniButtonsWidth,
        miniButtonsHeight = 0.dp,
        maxWidthPx = constraints.maxWidth
    )
    // Line height is set equal to font size so each line takes up exactly the fitted text size; a
    // 14 sp fit gives 14 sp lines with no extra leading.
    val adaptiveTextStyle = buttonTextStyle.copy(
        fontSize = gridMetrics.textSizeSp.sp,
        lineHeight = gridMetrics.textSizeSp.sp
    )

    PositionFitSelectionGrid(
        visibleBooks,
        gridMetrics,
        Modifier.fillMaxSize(),
        false
    ) { item, _, _, _, _ ->
        val abbreviationText = displayBookAbbreviation(item)
        val longNameText = displayShortOrLongBookName(item)
        // The name line is shown only when this check allows it; otherwise label stays null and
        // the button shows just the abbreviation.
        val placeNameUnderAbbreviation = bookGridDisplaysNameLine(
            fullBookNames = fullBookNames,
            abbreviation = abbreviationText,
            bookName = longNameText
        )
        val colors = rememberBookSelectionColors(item)
        // Tap selects the book, and the mini button goes straight to it, like long-pressing a row
        // in the list.
        SelectionGridButton(
            topText = withHighlightedSearchMatches(abbreviationText, query),
            onClick = { onSelectBook(item) },
            modifier = Modifier.fillMaxSize(),
            fillCellSize = fullBookNames,
            label = if (placeNameUnderAbbreviation) withHighlightedSearchMatches(longNameText, query) else null,
            selected = item.bookNumber == selectedBookNumber,
            backgroundColor = positionSelectionItemBackground(item.bookNumber == selectedBookNumber),
            foregroundColor = colors.foreground,
            horizontalSpacing = 0.dp,
            minimumButtonHorizontalPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
            miniButtonHorizontalPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
            topAreaTextStyle = adaptiveTextStyle,
            showButtonsBackground = showBookPickerButtonsBackground,
            onMiniClick = { onGoToBook(item) }
        )
    }
}
