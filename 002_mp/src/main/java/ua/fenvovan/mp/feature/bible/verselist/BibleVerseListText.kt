/*
 * Draws the spans of a verse list as one Compose Text, giving verse numbers and explanations their
 * own span styles and then highlighting search matches. The annotated string is remembered against
 * the spans, the query and both span styles, so it is rebuilt only when one of these changes.
 */
package ua.fenvovan.mp.feature.bible.verselist

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import ua.fenvovan.mp.common.ui.control.withSearchMatchHighlights
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
fun BibleVerseListText(
    spans: List<BibleVerseListTextSpan>,
    appearance: BibleVerseListAppearance,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    searchQuery: String? = "",
) {
    // An empty span list emits no Text at all, so nothing is laid out for that item.
    if (spans.isEmpty()) {
        return
    }

    val style = rememberBibleVerseListBodyTextStyle(appearance, color)
    val verseNumberStyle = rememberBibleVerseNumberSpanStyle(appearance)
    // Explanation spans use the ancillary text color of the interface style.
    val secondaryTextColor = interfaceStyleColors().ancillaryText
    // The body color is not a key here because it reaches the text through Text and the body
    // style, while explanations take the ancillary color.
    val explanationStyle = remember(appearance, secondaryTextColor) {
        BibleVerseListTextStyles.explanationSpanStyle(appearance, secondaryTextColor)
    }
    val annotatedText = remember(spans, searchQuery, verseNumberStyle, explanationStyle) {
        buildAnnotatedString {
            spans.forEach { span ->
                when {
                    span.isVerseNumber -> withStyle(verseNumberStyle) { append(span.text) }
                    span.isExplanation -> withStyle(explanationStyle) { append(span.text) }
                    else -> append(span.text)
                }
            }
        }.withSearchMatchHighlights(searchQuery.orEmpty())
    }

    Text(
        text = annotatedText,
        modifier = modifier,
        color = color,
        overflow = overflow,
        maxLines = maxLines,
        style = style,
    )
}
