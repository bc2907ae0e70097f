/*
 * Finds repeated words inside verse text by treating runs of letters as tokens and numbering
 * matches from 1. countExact and rangeOfOccurrence scan a plain verse string.
 * occurrenceOfSelectedWord computes the same 1-based index from a chapter's structured words, so a
 * word chosen in the content can be mapped to a character range. Matching is exact and
 * case-sensitive.
 */
package ua.fenvovan.mp.domain.tts

import ua.fenvovan.mp.domain.bible.content.bibleWordLinkingPlainTextKinds
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent

/** Occurrence index for duplicate surfaces in a verse. */
object BibleVerseWordOccurrences {

    fun stripPunctuation(word: String): String {
        val trimmed = word.trim()
        // Example: "«Amen!»" becomes "Amen". Non-letters between the first and last letter, such
        // as an apostrophe, are kept.
        val start = trimmed.indexOfFirst { it.isLetter() }
        if (start < 0) return ""
        val end = trimmed.indexOfLast { it.isLetter() }
        return trimmed.substring(start, end + 1)
    }

    fun letterTokens(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        var index = 0
        while (index < text.length) {
            if (!text[index].isLetter()) {
                index++
                continue
            }
            val start = index
            // Any non-letter ends a token, so "don't" yields "don" and "t".
            while (index < text.length && text[index].isLetter()) index++
            out.add(text.substring(start, index))
        }
        return out
    }

    fun countExact(verseText: String, word: String): Int {
        val key = word.trim()
        if (key.isEmpty()) return 0
        // Tokens hold letters only, so a key containing a space or apostrophe never matches and
        // yields 0.
        return letterTokens(verseText).count { it == key }
    }

    fun rangeOfOccurrence(
        verseText: String,
        word: String,
        occurrence: Int?,
    ): IntRange? {
        val key = word.trim()
        // A null, zero or negative occurrence returns null before the text is scanned.
        val target = occurrence?.takeIf { it >= 1 } ?: return null
        if (key.isEmpty()) return null
        var seen = 0
        var index = 0
        while (index < verseText.length) {
            if (!verseText[index].isLetter()) {
                index++
                continue
            }
            val start = index
            while (index < verseText.length && verseText[index].isLetter()) index++
            val token = verseText.substring(start, index)
            if (token == key) {
                seen += 1
                // Example: in "and he and", the word "and" with occurrence 2 returns 7..9, the
                // indices of the second match.
                if (seen == target) return start until index
            }
        }
        return null
    }

    fun occurrenceOfSelectedWord(
        chapterContents: List<BibleChapterContent>,
        chapterNumber: Int,
        verseNumber: Int,
        selectedWordNumber: Int,
        surfaceWord: String,
    ): Int? {
        val key = surfaceWord.trim()
        if (key.isEmpty()) return null
        var count = 0
        val words = BibleChapterContent
            .wordsInChapter(chapterContents, chapterNumber)
            .filter {
                it.verseNumber == verseNumber &&
                    it.kind in SPEAKABLE_KINDS &&
                    it.text.isNotEmpty()
            }
        for (word in words) {
            for (token in letterTokens(word.text)) {
                if (token == key) {
                    count += 1
                    // When the selected word holds several matching tokens, the count at its first
                    // match is returned. Null means the selected word holds no match.
                    if (word.wordNumber == selectedWordNumber) return count
                }
            }
        }
        return null
    }

    private val SPEAKABLE_KINDS = bibleWordLinkingPlainTextKinds
}
