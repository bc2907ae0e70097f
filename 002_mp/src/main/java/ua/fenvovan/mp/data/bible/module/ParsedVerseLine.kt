/*
 * Holds one output line of a parsed verse: its words, text direction, line kind and whether a br
 * preceded it.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection

data class ParsedVerseLine(
    val verseNumberText: String?,
    val direction: TextDirection,
    val kind: ParsedVerseLineKind,
    val words: List<ParsedVerseWord>,
    val startsAfterLineBreak: Boolean = false,
) {
    /**
     * True for a line opened after a br that is neither a subheading nor the verse-number line.
     */
    val isHardLineBreakContinuation: Boolean
        get() = startsAfterLineBreak && kind != ParsedVerseLineKind.EMBEDDED_SUBHEADING &&
            words.none { it.kind == BibleContentWordKind.VERSE_NUMBER }
}
