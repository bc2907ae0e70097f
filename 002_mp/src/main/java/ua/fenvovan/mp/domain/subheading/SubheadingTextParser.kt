package ua.fenvovan.mp.domain.subheading

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.hyperlink.parseHtmlContentHyperlink

/**
 * Splits subheading text into parts: plain runs and tappable cross-reference targets
 * `<x>…</x>` (content-hyperlink target syntax).
 *
 * Targets are resolved via [parseHtmlContentHyperlink]. A bare `Book Chapter:Verse` target
 * without the `B:` prefix is retried with `B:`; tags that still don't resolve stay as plain text.
 */
fun parseSubheadingSegments(text: String): List<SubheadingTextSegment> {
    // Empty text gives no segments rather than one empty Plain segment.
    if (text.isEmpty()) return emptyList()
    val segments = mutableListOf<SubheadingTextSegment>()
    var lastIndex = 0
    // Matches come in text order without overlap, so lastIndex only grows. The lazy group splits
    // `<x>a</x> <x>b</x>` into two targets instead of one spanning both.
    CROSS_REFERENCE_TAG.findAll(text).forEach { match ->
        if (match.range.first > lastIndex) {
            segments += SubheadingTextSegment.Plain(text.substring(lastIndex, match.range.first))
        }
        // Surrounding whitespace is dropped before resolving, and this trimmed form is what
        // rawTarget keeps.
        val target = match.groupValues[1].trim()
        val reference = parseHtmlContentHyperlink(target).bibleReference
            ?: parseHtmlContentHyperlink("B:$target").bibleReference
        segments += if (reference != null) {
            SubheadingTextSegment.Hyperlink(rawTarget = target, reference = reference)
        } else {
            // An unresolved tag keeps its whole match, markup included, so no text is lost.
            SubheadingTextSegment.Plain(match.value)
        }
        // range.last is inclusive, hence the +1.
        lastIndex = match.range.last + 1
    }
    // Text after the last tag. Text with no tags at all becomes a single Plain segment.
    if (lastIndex < text.length) {
        segments += SubheadingTextSegment.Plain(text.substring(lastIndex))
    }
    return segments
}

/**
 * Replaces the leading book number of a cross-reference target with the book abbreviation.
 *
 * When [bookAbbreviationByNumber] is non-empty and the target starts with a book number followed
 * by a space, that number is replaced with the corresponding book abbreviation. If the book number
 * cannot be resolved from the map, the raw target is left untouched.
 */
internal fun replaceBookNumberWithBookAbbreviation(
    crossReferenceUsingBookNumber: String,
    bookAbbreviationByNumber: Map<Int, String>,
): String {
    if (crossReferenceUsingBookNumber.isEmpty() || bookAbbreviationByNumber.isEmpty()) {
        return crossReferenceUsingBookNumber
    }
    val spaceIndex = crossReferenceUsingBookNumber.indexOf(' ')
    // Index 0 is a leading space and -1 means no space; neither leaves a book number before the
    // space.
    if (spaceIndex <= 0) return crossReferenceUsingBookNumber
    val bookNumber = crossReferenceUsingBookNumber.substring(0, spaceIndex).toIntOrNull()
        ?: return crossReferenceUsingBookNumber
    val bookAbbreviation = bookAbbreviationByNumber[bookNumber]
        ?: return crossReferenceUsingBookNumber
    // The substring starts at the space, which is kept. With {40: "Mt"}, "40 5:3" becomes "Mt
    // 5:3".
    return bookAbbreviation + crossReferenceUsingBookNumber.substring(spaceIndex)
}

/** Text with resolved `<x>` cross-references replaced by their targets; unresolved tags stay as they are. */
fun Subheading.plainText(bookAbbreviationByNumber: Map<Int, String> = emptyMap()): String =
    parseSubheadingSegments(text).joinToString("") { segment ->
        when (segment) {
            is SubheadingTextSegment.Plain -> segment.text
            is SubheadingTextSegment.Hyperlink -> replaceBookNumberWithBookAbbreviation(segment.rawTarget, bookAbbreviationByNumber)
        }
    }

/**
 * IGNORE_CASE also matches `<X>…</X>`. Without DOT_MATCHES_ALL, a tag split across a line break is
 * not matched.
 */
private val CROSS_REFERENCE_TAG = Regex("<x>(.*?)</x>", RegexOption.IGNORE_CASE)
