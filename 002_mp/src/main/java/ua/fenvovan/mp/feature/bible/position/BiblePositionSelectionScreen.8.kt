package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor

// The book grid is laid out inside BoxWithConstraints so that label and cell sizes can follow
// the available width; a helper picks the background colour for a selected or unselected item.

@Composable
private fun BookFitGrid(
    modifier: Modifier,
    books: List<BiblePositionBookDescriptor>,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    selectedBookNumber: Int,
    query: String,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit
) {
    val contentMinWidth = rememberBookGridCellMinWidth(books, fullBookNames)
    val baseStyle = rememberPositionSelectionShortNameStyle()
    // Rebuilt only when books changes, not on every recomposition.
    val bookNumbers = remember(books) { books.map { it.bookNumber } }
    // The label with the longest abbreviation, used to size the grid cells.
    val widestLabel = remember(books) {
        // An empty book list makes maxByOrNull return null, so the label falls back to an empty
        // string. When two abbreviations are equally long, the first book in the list wins.
        books
            .maxByOrNull { displayBookAbbreviation(it).length }
            ?.let { displayBookAbbreviation(it) }
            .orEmpty()
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The BoxWithConstraints scope is passed in as the last argument so the content can read
        // the measured constraints.
        BookFitGridContent(books, bookNumbers, widestLabel, baseStyle, newTestamentFromNewLine, contentMinWidth, fullBookNames, query, onSelectBook, selectedBookNumber, showButtonsBackground, onGoToBook, this)
    }
}

@Composable
private fun positionSelectionItemBackground(selected: Boolean): Color {
    val interfaceColors = interfaceStyleColors()
    return if (selected) {
        interfaceColors.selectionBackground
    } else {
        interfaceColors.panelBackground
    }
}
