package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextStyles
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListBodyTextStyle
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListPositionTextStyle

/**
 * This is a fixed size. It does not scale with the font size in bibleAppearance.
 */
private val SuperscriptFontSize: TextUnit = 10.sp

@Composable
private fun UsageRow(
    item: StrongNumberUsageItem,
    bibleAppearance: BibleVerseListAppearance,
    selected: Boolean,
    selectionActive: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val selectionForeground = colors.selectionForeground
    // The same colour is used for the position label and the body text. When the row is selected,
    // plain text becomes selectionForeground, and highlighted segments then differ only by being
    // bold.
    val positionColor = if (selected) colors.selectionForeground else colors.foreground
    // This is rebuilt only when the appearance or the ancillary colour changes. The body text
    // depends on it.
    val explanationStyle = remember(bibleAppearance, colors.ancillaryText) {
        BibleVerseListTextStyles.explanationSpanStyle(bibleAppearance, colors.ancillaryText)
    }
    // Highlighted text is split into styled segments: plain, bold highlight, explanation and superscript.
    val bodyText = remember(item.highlightedText, selectionForeground, explanationStyle) {
        buildAnnotatedString {
            StrongNumberUsageHighlight.segments(item.highlightedText).forEach { segment ->
                when (segment) {
                    is StrongNumberUsageHighlight.Segment.Plain -> append(segment.text)
                    is StrongNumberUsageHighlight.Segment.Highlighted -> withStyle(
                        SpanStyle(
                            color = selectionForeground,
                            fontWeight = FontWeight.Bold,
                        ),
                    ) {
                        append(segment.text)
                    }
                    is StrongNumberUsageHighlight.Segment.Explanation -> withStyle(
                        explanationStyle,
                    ) {
                        append(segment.text)
                    }
                    is StrongNumberUsageHighlight.Segment.Superscript -> withStyle(
                        SpanStyle(
                            color = if (segment.highlighted) {
                                selectionForeground
                            } else {
                                // Unspecified lets a non-highlighted superscript take the body
                                // text colour from the Text style.
                                Color.Unspecified
                            },
                            fontSize = SuperscriptFontSize,
                            baselineShift = BaselineShift.Superscript,
                        ),
                    ) {
                        append(segment.text)
                    }
                }
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selected) {
                    // The background is applied before the padding, so the selection colour also
                    // fills the padded area. The click target below is also outside the padding,
                    // so it covers the whole row.
                    Modifier.background(colors.selectionBackground)
                } else {
                    Modifier
                },
            )
            .then(
                if (selectionActive) {
                    // Click and long-click handlers are attached only while selection is active.
                    // Otherwise the row takes no clicks, and onClick and onLongClick are never
                    // called.
                    Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)
                } else {
                    Modifier
                },
            )
            .padding(dialogListItemPadding(horizontal = UiDimensions.spaceDense)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is kept to one ellipsized line, while the body text may wrap freely.
        Text(
            text = item.positionLabel,
            style = rememberBibleVerseListPositionTextStyle(
                appearance = bibleAppearance,
                color = positionColor,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = bodyText,
            style = rememberBibleVerseListBodyTextStyle(
                appearance = bibleAppearance,
                color = positionColor,
            ),
        )
    }
}
