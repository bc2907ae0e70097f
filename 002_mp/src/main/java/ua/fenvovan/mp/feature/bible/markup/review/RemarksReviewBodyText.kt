/*
 * Builds the styled text shown for a remark in the review list and caches it across
 * recompositions. Surrounding verse text is dimmed and smaller, the remark sits in brackets in the
 * foreground color, and search matches are highlighted over the result. A second function applies
 * the same highlighting to the position label alone. Both include the filter query in their
 * remember keys, so the text is rebuilt when the query changes.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.control.withSearchMatchHighlights
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
internal fun rememberRemarksReviewBodyText(
    item: RemarksReviewItem,
    filterQuery: String? = "",
    ancillaryFontSize: TextUnit = MaterialTheme.typography.bodySmall.fontSize
): AnnotatedString {
    // The colors are read during composition and passed as remember keys, so a style change
    // rebuilds the cached text.
    val ancillaryColor = interfaceStyleColors().ancillaryText
    val contentColor = interfaceStyleColors().foreground
    // The keys cover every value read inside the block; a null query is turned into an empty one
    // by orEmpty before highlighting.
    return remember(
        item.referenceKey,
        item.textBefore,
        item.textAfter,
        item.remark.text,
        item.markerString,
        filterQuery,
        ancillaryColor,
        contentColor,
        ancillaryFontSize
    ) {
        buildAnnotatedString {
            if (item.textBefore.isNotEmpty()) {
                withStyle(
                    SpanStyle(
                        color = ancillaryColor,
                        fontSize = ancillaryFontSize
                    )
                ) {
                    append(item.textBefore)
                }
            }
            withStyle(
                SpanStyle(
                    color = contentColor
                )
            ) {
                // With marker "a" and remark text "note" this produces "[a note]".
                append('[')
                append(item.markerString)
                append(' ')
                append(item.remark.text)
                append(']')
            }
            if (item.textAfter.isNotEmpty()) {
                // The space separates the closing bracket from the following text; no space is
                // added after textBefore, which is appended as it stands.
                append(' ')
                withStyle(
                    SpanStyle(
                        color = ancillaryColor,
                        fontSize = ancillaryFontSize
                    )
                ) {
                    append(item.textAfter)
                }
            }
        }.withSearchMatchHighlights(filterQuery.orEmpty())
    }
}

@Composable
internal fun rememberRemarksReviewPositionText(
    item: RemarksReviewItem,
    filterQuery: String? = ""
): AnnotatedString = remember(item.positionLabel, filterQuery) {
    // Only the label is highlighted here; the body text has its own function above.
    item.positionLabel.withHighlightedSearchMatches(filterQuery.orEmpty())
}
