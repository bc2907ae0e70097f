package ua.fenvovan.mp.feature.crossreference

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_from
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_list_arrow
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_range_dash
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_to

private val BeginCellMinWidth = 0.dp
private val LinkCellHorizontalPadding = 0.dp

/**
 * Intrinsic-width metrics for the link grid, so that every row, including ones with
 * 3-digit values, renders at its preferred width. The width is content-derived and
 * identical for every row.
 */
@Composable
private fun rememberLinkGridMetrics(bookAbbreviationsByNumber: Map<Int, String>): LinkGridMetrics {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.bodyMedium
    val boldStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
    val fromLabel = stringResource(Res.string.user_defined_cross_references_from)
    val toLabel = stringResource(Res.string.user_defined_cross_references_to)
    val rangeDash = stringResource(Res.string.user_defined_cross_references_range_dash)
    // Keys cover locale strings, style and density, so a language or font-scale change
    // re-measures; boldStyle derives from the same typography.
    return remember(bookAbbreviationsByNumber, fromLabel, toLabel, rangeDash, labelStyle, density) {
        fun widthOf(text: String, style: TextStyle): Dp = with(density) {
            textMeasurer.measure(text = text, style = style).size.width.toDp()
        }

        val labelWidth =
            maxOf(widthOf(fromLabel, labelStyle), widthOf(toLabel, labelStyle))
        // Measured "88" is scaled by 1.5 for slack: if "88" measures 16dp, the value cell gets
        // 24dp, since the padding is zero.
        val rangeValueWidth =
            (widthOf("88", boldStyle) + LinkCellHorizontalPadding * 2) * 1.5f
        val rangeValueThreeDigitWidth =
            (widthOf("888", boldStyle) + LinkCellHorizontalPadding * 2) * 1.5f
        // maxOfOrNull gives null for an empty map, so the width of "888" stands in for a book
        // abbreviation.
        val maxBookWidth =
            bookAbbreviationsByNumber.values.maxOfOrNull { abbreviation ->
                widthOf(abbreviation, boldStyle)
            } ?: widthOf("888", boldStyle)
        // The leading space separates the abbreviation from chapter and verse; "888:888" fits
        // three digits on each side.
        val referenceContentWidth = widthOf(" 888:888", boldStyle)
        val referenceCellMinWidth = maxOf(maxBookWidth + referenceContentWidth + LinkCellHorizontalPadding * 2, BeginCellMinWidth)
        // The three spaceXs gaps sit between the four cells: label, reference, dash and range
        // value.
        val preferredRowWidth =
            labelWidth + referenceCellMinWidth +
                widthOf(rangeDash, boldStyle) +
                rangeValueThreeDigitWidth +
                UiDimensions.spaceXs * 3
        LinkGridMetrics(
            fromLabel,
            toLabel,
            labelWidth,
            rangeValueWidth,
            rangeValueThreeDigitWidth,
            preferredRowWidth,
        )
    }
}

/** One shared intrinsic width for every list row. */
@Composable
private fun rememberListRowWidth(items: List<UserDefinedCrossReferenceListItem>): Dp {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
    val arrow = stringResource(Res.string.user_defined_cross_references_list_arrow)
    return remember(items, arrow, labelStyle, density) {
        fun widthOf(text: String): Dp = with(density) {
            textMeasurer.measure(text = text, style = labelStyle).size.width.toDp()
        }

        // maxOf throws NoSuchElementException on an empty list, so no items gives zero width.
        if (items.isEmpty()) {
            0.dp
        } else {
            // Both label cells take the widest source or target label of any item, so every row
            // shares one width.
            val labelCellWidth = items.maxOf { item ->
                maxOf(
                    widthOf(item.sourceLabel),
                    widthOf(item.targetLabel),
                )
            }
            labelCellWidth * 2 +
                widthOf(arrow) +
                UiDimensions.spaceSm * 2 +
                UiDimensions.spaceSm * 2 +
                UiDimensions.spaceMd
        }
    }
}
