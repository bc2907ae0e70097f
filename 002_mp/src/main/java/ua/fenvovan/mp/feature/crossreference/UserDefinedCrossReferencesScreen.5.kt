package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_range_dash

/**
 * The start cell takes the leftover row width by weight, and a zero minimum lets it shrink to
 * nothing.
 */
private val BeginCellMinWidth = 0.dp

// One side of a link: its label, the start reference cell, a dash and the end verse cell.
@Composable
private fun LinkSideGridRow(
    label: String,
    labelWidth: Dp,
    endCellMinWidth: Dp,
    endCellThreeDigitWidth: Dp,
    side: UserDefinedLinkSideState,
    sideKind: UserDefinedLinkSideKind,
    bookAbbreviationFor: (Int) -> String,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
) {
    val palette = interfaceStyleColors()
    val highlightContent = palette.selectionForeground
    // The side is copied with its end cleared so the start cell shows only the start reference; it
    // stays empty while there is no start.
    val startText = if (side.start == null) "" else side.copy(end = null).label(bookAbbreviationFor)
    // Only the end verse number is shown; a missing end or verse number leaves the cell empty.
    val endText = side.end?.verseNumber?.toString().orEmpty()
    // Three-digit end verses get the wider cell, e.g. "119" uses endCellThreeDigitWidth while "12"
    // or an empty cell keeps endCellMinWidth.
    val endCellWidth = if (endText.length >= 3) endCellThreeDigitWidth else endCellMinWidth
    Row(
        modifier = Modifier.fillMaxWidth().height(UiDimensions.minimumTouchTargetSize),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        Text(
            text = label,
            modifier = Modifier.width(labelWidth),
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The last action is passed only when the cell has text, so an empty cell gets null
        // instead of a navigation handler.
        SelectableUnderlineCell(
            side.selected && side.startSelected,
            highlightContent,
            { onEvent(UserDefinedCrossReferencesUiEvent.SelectLinkSide(sideKind, UserDefinedLinkPart.START)) },
            { onEvent(UserDefinedCrossReferencesUiEvent.NavigateLinkPart(sideKind, UserDefinedLinkPart.START)) },
            if (startText.isEmpty()) null else { { onEvent(UserDefinedCrossReferencesUiEvent.NavigateLinkPart(sideKind, UserDefinedLinkPart.START)) } },
            Modifier.weight(1f).fillMaxHeight().widthIn(min = BeginCellMinWidth),
            Alignment.End,
        ) {
            Text(
                text = startText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Box(
            modifier = Modifier.fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(Res.string.user_defined_cross_references_range_dash),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // When the side is selected, exactly one cell is highlighted: the start cell if
        // startSelected is true, otherwise this end cell.
        SelectableUnderlineCell(
            side.selected && !side.startSelected,
            highlightContent,
            { onEvent(UserDefinedCrossReferencesUiEvent.SelectLinkSide(sideKind, UserDefinedLinkPart.END)) },
            { onEvent(UserDefinedCrossReferencesUiEvent.NavigateLinkPart(sideKind, UserDefinedLinkPart.END)) },
            if (endText.isEmpty()) null else { { onEvent(UserDefinedCrossReferencesUiEvent.NavigateLinkPart(sideKind, UserDefinedLinkPart.END)) } },
            Modifier.width(endCellWidth).fillMaxHeight(),
            Alignment.Start,
        ) {
            Text(
                text = endText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
