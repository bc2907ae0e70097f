package ua.fenvovan.mp.feature.bible.verselist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseHtmlTypography.MarkedVerse

/**
 * Applies the verse text style of each marked verse's module and book to the HTML,
 * falling back to the current body style while the styles are being resolved.
 */
@Composable
fun rememberBibleVerseHtmlWithBookTypography(
    html: String,
    htmlFontsBaseUrl: String?,
): String {
    val resolver = LocalBibleVerseListAppearanceResolver.current
    val bodyStyle = LocalAppearanceStyle.current.bible.verseTextStyle
    // Parsed only when the HTML changes, so a stable list keys the lookup below.
    val verses = remember(html) { BibleVerseHtmlTypography.markedVerses(html) }
    // Starts empty, so the first render uses the body style until lookups finish.
    val resolvedStyles by produceState(
        initialValue = emptyMap<MarkedVerse, StyleTextStyle>(),
        key1 = resolver,
        key2 = verses,
    ) {
        value = when (resolver) {
            // Without a resolver, every verse keeps the body style.
            null -> emptyMap()
            else -> verses.associateWith { marked ->
                resolver.resolve(marked.moduleAbbreviation, marked.bookNumber).verseTextStyle
            }
        }
    }
    // Rebuilt when the resolved styles arrive.
    return remember(html, bodyStyle, resolvedStyles, htmlFontsBaseUrl) {
        BibleVerseHtmlTypography.apply(html, bodyStyle, resolvedStyles, htmlFontsBaseUrl)
    }
}
