/*
 * Turns an external subheading into one renderable SUBHEADING block, and can later rewrite the
 * link text inside blocks already built. The text is parsed into segments. Plain segments are
 * split into whitespace-separated words. Each hyperlink segment becomes one tappable
 * cross-reference word whose href comes from the parsed reference. Word numbers run from 1 across
 * all segments in order. Module font size, bold, italic and day/night colour are layered onto the
 * base typography only when applyModuleTextStyle is set. The second pass replaces book numbers
 * with abbreviations in link words and returns the same list when nothing changes.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleFontWeight
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.hyperlink.bibleHyperlinkHref
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.subheading.BibleExternalSubheading
import ua.fenvovan.mp.domain.subheading.SubheadingTextSegment
import ua.fenvovan.mp.domain.subheading.SubheadingsTextStyle
import ua.fenvovan.mp.domain.subheading.parseSubheadingSegments
import ua.fenvovan.mp.domain.subheading.replaceBookNumberWithBookAbbreviation

internal fun buildExternalSubheadingBlock(
    chapterNumber: Int,
    verseNumber: Int,
    item: BibleExternalSubheading,
    bookAbbreviationByNumber: Map<Int, String>,
    direction: TextDirection,
    typography: BibleContentTypography,
    shownFeatures: BibleShownFeatures,
    useNightMode: Boolean,
    applyModuleTextStyle: Boolean,
    paragraphStart: Boolean,
): BibleContentBlock {
    // Hyperlink presence is worked out first because both typography lookups below take it as
    // input.
    val segments = parseSubheadingSegments(item.text)
    val containsHyperlinks = segments.any { it is SubheadingTextSegment.Hyperlink }
    val baseSubheadingStyle = typography.styleForKind(BibleContentWordKind.SUBHEADING, shownFeatures, subheadingContainsHyperlinks = containsHyperlinks)
    val hyperlinkStyle = typography.styleForKind(BibleContentWordKind.CROSS_REFERENCE, shownFeatures, subheadingContainsHyperlinks = containsHyperlinks)
    // Module overrides go onto the plain style and the link style alike, so a module's bold or
    // colour also reaches link words.
    val subheadingStyle = when {
        applyModuleTextStyle -> applyModuleSubheadingStyle(
            baseStyle = baseSubheadingStyle,
            moduleStyle = item.textStyle,
            useNightMode = useNightMode,
        )
        else -> baseSubheadingStyle
    }
    val subheadingHyperlinkStyle = when {
        applyModuleTextStyle -> applyModuleSubheadingStyle(
            baseStyle = hyperlinkStyle,
            moduleStyle = item.textStyle,
            useNightMode = useNightMode,
        )
        else -> hyperlinkStyle
    }
    // A module RTL flag forces right-to-left on every word; otherwise the caller's direction is
    // kept, so a module cannot force left-to-right.
    val wordDirection = when {
        item.textStyle.rightToLeft -> TextDirection.RIGHT_TO_LEFT
        else -> direction
    }
    // One counter shared across all segments: a plain "In the" followed by a link gives word
    // numbers 1, 2, 3.
    var wordNumber = 1
    val words = buildList {
        segments.forEach { segment ->
            when (segment) {
                is SubheadingTextSegment.Plain -> {
                    // Splitting on runs of whitespace and dropping blanks means leading, trailing
                    // or repeated spaces never produce empty words: "  a  b " gives "a" and "b".
                    Regex("\\s+").split(segment.text).filter { it.isNotBlank() }.forEach { plainText ->
                        add(
                            BibleContentWord(
                                chapterNumber = chapterNumber,
                                verseNumber = verseNumber,
                                wordNumber = wordNumber++,
                                kind = BibleContentWordKind.SUBHEADING,
                                text = plainText,
                                direction = wordDirection,
                                typography = subheadingStyle,
                            )
                        )
                    }
                }
                is SubheadingTextSegment.Hyperlink -> {
                    // A link stays one word even if its target has spaces; the visible text is
                    // rawTarget with book numbers replaced, while markerContent keeps the href
                    // built from the parsed reference.
                    add(
                        BibleContentWord(
                            chapterNumber = chapterNumber,
                            verseNumber = verseNumber,
                            wordNumber = wordNumber++,
                            kind = BibleContentWordKind.CROSS_REFERENCE,
                            text = replaceBookNumberWithBookAbbreviation(segment.rawTarget, bookAbbreviationByNumber),
                            direction = wordDirection,
                            typography = subheadingHyperlinkStyle,
                            activationKinds = setOf(
                                BibleContentWordActivationType.TAP,
                                BibleContentWordActivationType.DOUBLE_TAP,
                            ),
                            markerContent = bibleHyperlinkHref(segment.reference),
                        )
                    )
                }
            }
        }
        // If no words came out, for example from whitespace-only text, the raw text becomes a
        // single word, so the block always has at least one word.
        if (isEmpty()) {
            add(
                BibleContentWord(
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    wordNumber = 1,
                    kind = BibleContentWordKind.SUBHEADING,
                    text = item.text,
                    direction = wordDirection,
                    typography = subheadingStyle,
                )
            )
        }
    }
    return BibleContentBlock(
        kind = BibleContentWordKind.SUBHEADING,
        paragraphStart = paragraphStart,
        words = words,
    )
}

/**
 * Rewrites the text of cross-reference words inside subheading blocks whose trimmed href starts
 * with "B:" (case-insensitive), using the book-number map.
 */
internal fun applyBookAbbreviationsToSubheadingHyperlinks(
    blocks: List<BibleContentBlock>,
    bookAbbreviationByNumber: Map<Int, String>,
): List<BibleContentBlock> {
    // Returning the input unchanged keeps the caller's list instance when there is nothing to map
    // or nothing to map with.
    if (bookAbbreviationByNumber.isEmpty() || blocks.isEmpty()) return blocks
    // Tracks whether any word changed, so that the original list is returned by identity when the
    // pass changed nothing.
    var changed = false
    val adjusted = blocks.map { block ->
        if (
            block.kind != BibleContentWordKind.SUBHEADING ||
            block.words.none { it.kind == BibleContentWordKind.CROSS_REFERENCE }
        ) {
            return@map block
        }
        var blockChanged = false
        val updatedWords = block.words.map { word ->
            if (word.kind != BibleContentWordKind.CROSS_REFERENCE) return@map word
            // A null markerContent becomes empty and then fails the prefix check, so such words
            // are left alone.
            val href = word.markerContent?.trim().orEmpty()
            if (!href.startsWith("B:", ignoreCase = true)) return@map word
            val updatedText = replaceBookNumberWithBookAbbreviation(word.text, bookAbbreviationByNumber)
            // A copy is made only when the text actually differs, which keeps unchanged words and
            // blocks as the same instances.
            if (updatedText == word.text) {
                word
            } else {
                blockChanged = true
                word.copy(text = updatedText)
            }
        }
        if (blockChanged) {
            changed = true
            block.copy(words = updatedWords)
        } else {
            block
        }
    }
    return if (changed) adjusted else blocks
}

/**
 * A font size spec with a leading sign is a delta, otherwise an absolute size; both are clamped to
 * at least 1. With base 16, "+2" gives 18 and "-20" gives 1. A spec that does not parse is
 * ignored.
 */
private fun applyModuleSubheadingStyle(
    baseStyle: BibleTextStyle,
    moduleStyle: SubheadingsTextStyle,
    useNightMode: Boolean,
): BibleTextStyle {
    var style = baseStyle
    val fontSizeSpec = moduleStyle.fontSizeSpec
    if (fontSizeSpec != null) {
        val trimmed = fontSizeSpec.trim()
        when {
            trimmed.startsWith("+") || trimmed.startsWith("-") -> {
                trimmed.toFloatOrNull()?.let { delta ->
                    style = style.copy(fontSizePx = (style.fontSizePx + delta).coerceAtLeast(1f))
                }
            }
            else -> {
                trimmed.toFloatOrNull()?.let { absolute ->
                    style = style.copy(fontSizePx = absolute.coerceAtLeast(1f))
                }
            }
        }
    }
    // Bold and italic can only be switched on here; a false flag never removes weight or italic
    // from the base style.
    if (moduleStyle.bold) {
        style = style.copy(fontWeight = BibleFontWeight.BOLD)
    }
    if (moduleStyle.italic) {
        style = style.copy(italic = true)
    }
    // In night mode the night colour is preferred and the day colour is the fallback; in day mode
    // it is the other way round.
    val moduleColor = if (useNightMode) {
        moduleStyle.colorNightArgb ?: moduleStyle.colorDayArgb
    } else {
        moduleStyle.colorDayArgb ?: moduleStyle.colorNightArgb
    }
    if (moduleColor != null) {
        // Masking to the low 32 bits turns a negative ARGB value into its unsigned form, e.g.
        // -16777216 becomes 0xFF000000.
        style = style.copy(colorArgb = moduleColor.toLong() and 0xFFFFFFFFL)
    }
    return style
}
