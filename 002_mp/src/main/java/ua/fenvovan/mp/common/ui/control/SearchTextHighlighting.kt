/*
 * Emphasizes every case-insensitive occurrence of a search query's fragments in a string or
 * annotated string. Each function parses the query with SearchQuery, drops fragments that differ
 * only by case, then scans forward from a cursor. At each step it takes the earliest next
 * occurrence of any fragment, styles it and moves past it, so the chosen matches never overlap.
 * The String variants build new text piece by piece, while the AnnotatedString variant collects
 * ranges first and then layers bold underline over the existing spans.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import ua.fenvovan.mp.common.search.SearchQuery
import java.util.Locale

fun String.withForegroundOnlySearchMatches(
    query: String,
    matchColor: Color,
    nonMatchColor: Color,
    matchFontWeight: FontWeight? = null,
): AnnotatedString {
    // Locale.ROOT keeps deduplication independent of the device locale, and only the first of
    // fragments differing by case survives.
    val fragments = SearchQuery.parse(query)
        .fragments
        .distinctBy { it.lowercase(Locale.ROOT) }
    // With no fragments, the whole text takes matchColor and matchFontWeight, not nonMatchColor.
    if (fragments.isEmpty()) {
        return AnnotatedString(
            text = this,
            spanStyle = SpanStyle(color = matchColor, fontWeight = matchFontWeight),
        )
    }

    val matchStyle = SpanStyle(color = matchColor, fontWeight = matchFontWeight)
    val nonMatchStyle = SpanStyle(color = nonMatchColor)
    // This is captured outside the builder so that text.length and text.substring refer to the
    // source string, not to the builder being filled.
    val text = this

    return buildAnnotatedString {
        var cursor = 0
        while (cursor < text.length) {
            // Earliest match wins; among matches at the same position, the longest one.
            val nextMatch = fragments
                .mapNotNull { fragment ->
                    val index = text.indexOf(fragment, cursor, ignoreCase = true)
                    index.takeIf { it >= 0 }?.let { SearchHighlightMatch(index = it, length = fragment.length) }
                }
                .minWithOrNull(compareBy<SearchHighlightMatch> { it.index }.thenByDescending { it.length })
            if (nextMatch == null) {
                withStyle(nonMatchStyle) { append(text.substring(cursor)) }
                break
            }

            if (nextMatch.index > cursor) {
                withStyle(nonMatchStyle) { append(text.substring(cursor, nextMatch.index)) }
            }
            // The slice comes from the source, so it keeps its own casing even when the fragment
            // was typed differently.
            withStyle(matchStyle) { append(text.substring(nextMatch.index, nextMatch.index + nextMatch.length)) }
            // Example: for text "banana" with fragments "an" and "ana", both start at 1 and "ana"
            // wins. The loop emits "b" plain and "ana" styled, then resumes at 4, where neither
            // fragment occurs, so "na" is appended plain.
            cursor = nextMatch.index + nextMatch.length
        }
    }
}

fun String.withBoldSelectionColorSearchMatches(
    query: String,
    baseColor: Color,
    selectionColor: Color,
): AnnotatedString {
    // This check guarantees that a blank query gives the whole text in baseColor, whereas the
    // empty-fragment branch of withForegroundOnlySearchMatches would paint it in selectionColor.
    if (query.isBlank()) {
        return AnnotatedString(text = this, spanStyle = SpanStyle(color = baseColor))
    }
    return withForegroundOnlySearchMatches(
        query = query,
        matchColor = selectionColor,
        nonMatchColor = baseColor,
        matchFontWeight = FontWeight.Bold,
    )
}

fun String.withHighlightedSearchMatches(query: String): AnnotatedString {
    val fragments = SearchQuery.parse(query)
        .fragments
        .distinctBy { it.lowercase(Locale.ROOT) }
    if (fragments.isEmpty()) return AnnotatedString(this)

    return buildAnnotatedString {
        var cursor = 0
        // The label is needed because an unqualified length inside buildAnnotatedString would be
        // the builder's, which grows with each append.
        while (cursor < this@withHighlightedSearchMatches.length) {
            val nextMatch = fragments
                .mapNotNull { fragment ->
                    val index = indexOf(fragment, cursor, ignoreCase = true)
                    index.takeIf { it >= 0 }?.let { SearchHighlightMatch(index = it, length = fragment.length) }
                }
                .minWithOrNull(compareBy<SearchHighlightMatch> { it.index }.thenByDescending { it.length })
            if (nextMatch == null) {
                append(substring(cursor))
                break
            }

            append(substring(cursor, nextMatch.index))
            withStyle(
                SpanStyle(
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline,
                ),
            ) {
                append(substring(nextMatch.index, nextMatch.index + nextMatch.length))
            }
            cursor = nextMatch.index + nextMatch.length
        }
    }
}

fun AnnotatedString.withSearchMatchHighlights(query: String): AnnotatedString {
    val fragments = SearchQuery.parse(query)
        .fragments
        .distinctBy { it.lowercase(Locale.ROOT) }
    if (fragments.isEmpty()) return this

    // Each range is inclusive at both ends, so a fragment of length n found at i covers i..i+n-1.
    val matches = mutableListOf<IntRange>()
    var cursor = 0
    while (cursor < text.length) {
        val nextMatch = fragments
            .mapNotNull { fragment ->
                val index = text.indexOf(fragment, cursor, ignoreCase = true)
                index.takeIf { it >= 0 }?.let { index ->
                    index until (index + fragment.length)
                }
            }
            .minWithOrNull(compareBy<IntRange> { it.first }.thenByDescending { it.last - it.first })
        if (nextMatch == null) break
        matches += nextMatch
        cursor = nextMatch.last + 1
    }

    if (matches.isEmpty()) return this

    return buildAnnotatedString {
        // This copies the receiver's text and spans, and the match styles are then added on top of
        // them.
        append(this@withSearchMatchHighlights)
        // addStyle takes an exclusive end, hence range.last + 1.
        matches.forEach { range ->
            addStyle(
                style = SpanStyle(
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline,
                ),
                start = range.first,
                end = range.last + 1,
            )
        }
    }
}
