package ua.fenvovan.mp.feature.bible.markup.review

import ua.fenvovan.mp.domain.bible.content.BibleVerseSpecialMarkers
import ua.fenvovan.mp.domain.bible.content.BibleVerseToken
import ua.fenvovan.mp.domain.bible.content.BibleVerseWordTokenizer

/** The verse text on both sides of the marker of a remark. */
internal data class RemarkWordsAround(
    val textBefore: String,
    val textAfter: String,
)

/**
 * Splits [verseText] right after its [wordNumber]-th word (1-based, as word numbers are counted in
 * the text), so the remark marker stands after the word it is attached to.
 */
internal fun splitVerseTextAroundWord(
    verseText: String,
    wordNumber: Int,
    spaceSeparated: Boolean,
): RemarkWordsAround {
    // Strong's numbers and other markers are no words of the text, as in the plain verse texts.
    val plainText = BibleVerseSpecialMarkers.removeSpecialMarkers(
        verseText = verseText.trim(),
        isKeepingStrongNumbers = false,
        isKeepingMorphology = false,
        isForcingSpaceAfterStrongNumber = spaceSeparated,
        isKeepingWordsOfJesus = false,
        isKeepingInsertedWords = false,
    )
    val tokens = BibleVerseWordTokenizer.tokenize(plainText, spaceSeparated)
    val splitAt = wordNumber.coerceIn(0, tokens.size)
    fun join(words: List<BibleVerseToken>): String = buildString {
        words.forEach { word ->
            append(word.text)
            if (word.endsWithSpace) append(' ')
        }
    }
    return RemarkWordsAround(
        textBefore = join(tokens.take(splitAt)).trimEnd(),
        textAfter = join(tokens.drop(splitAt)).trimEnd(),
    )
}
