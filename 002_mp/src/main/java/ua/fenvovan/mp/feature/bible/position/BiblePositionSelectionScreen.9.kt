package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor

// Draws a single selectable book row with its colored swatch,
// abbreviation and full name.
@Composable
private fun BookListItem(
    book: BiblePositionBookDescriptor,
    query: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = rememberBookSelectionColors(book)
    val itemBackground = positionSelectionItemBackground(selected)
    val abbreviation = displayBookAbbreviation(book)
    val fullName = displayShortOrLongBookName(book)
    // The row's height is pinned to its tallest child so the swatch's fillMaxHeight stretches to
    // match the text. Clip comes before background and border so both follow the rounded corners.
    // The click handler is applied before padding so the padded area also responds to taps and
    // long presses.
    Row(
        modifier =
            Modifier
                .height(IntrinsicSize.Min)
                .fillMaxWidth()
                .defaultMinSize(minHeight = UiDimensions.minimumTouchTargetSize)
                .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                .background(itemBackground)
                .border(
                    width = if (selected) UiDimensions.selectedItemBorderWidth else UiDimensions.windowFrameBorderWidth,
                    color = if (selected) interfaceStyleColors().selectionForeground else interfaceStyleColors().separator,
                    shape = RoundedCornerShape(UiDimensions.cornerRadiusSm),
                ).combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(dataTableRowPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatch appears only when showSwatch is set. Its height comes from the row's
        // intrinsic height, not from a fixed size.
        if (colors.showSwatch) {
            Box(
                modifier =
                    Modifier
                        .width(UiDimensions.spaceSm)
                        .fillMaxHeight()
                        .background(colors.foreground),
            )
        }
        // Selected rows use the same selection color for the labels as for the border.
        val labelColor = if (selected) interfaceStyleColors().selectionForeground else interfaceStyleColors().foreground
        // The abbreviation's width stays between a button-sized minimum and the full-name cell
        // width. Longer text is cut to one line with an ellipsis.
        Text(
            text = withHighlightedSearchMatches(abbreviation, query),
            modifier =
                Modifier.widthIn(
                    min = UiDimensions.buttonMinWidth,
                    max = BiblePositionSelectionDimensions.bookGridFullNameCellWidth,
                ),
            style = rememberPositionSelectionShortNameStyle(),
            fontWeight = FontWeight.Bold,
            color = labelColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The weight gives the full name whatever width is left, so it is the text that truncates
        // first.
        Text(
            text = withHighlightedSearchMatches(fullName, query),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = labelColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
