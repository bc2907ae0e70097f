package ua.fenvovan.mp.domain.tts

import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.bibleWordLinkingPlainTextKinds
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent

/**
 * Extracts the text of one verse from an already-loaded chapter's content: just its speakable,
 * non-empty words (see [SPEAKABLE_KINDS]), joined by each word's [BibleContentWord.endsWithSpace]
 * flag, then trimmed.
 *
 * Returns an empty string if the verse has no such words. `wordNumbers` optionally restricts
 * output to specific `wordNumber`s within the verse; null or empty means all words.
 */
object BibleSpeakableVerseText {

    /**
     * Word kinds TTS may read: the same set as
     * [ua.fenvovan.mp.domain.bible.content.bibleWordLinkingPlainTextKinds].
     */
    private val SPEAKABLE_KINDS = bibleWordLinkingPlainTextKinds

    fun plainText(
        chapterContents: List<BibleChapterContent>,
        chapterNumber: Int,
        verseNumber: Int,
        wordNumbers: Set<Int>? = null,
    ): String {
        // Null and empty wordNumbers both mean every word of the verse.
        val wordsInVerse = BibleChapterContent.wordsInChapter(chapterContents, chapterNumber)
            .filter { it.verseNumber == verseNumber && it.kind in SPEAKABLE_KINDS && it.text.isNotEmpty() }
            .filter { wordNumbers.isNullOrEmpty() || it.wordNumber in wordNumbers }
            .toList()
        if (wordsInVerse.isEmpty()) return ""
        return joinWords(wordsInVerse)
    }

    /**
     * Concatenates the words' text, putting a space after each word flagged
     * [BibleContentWord.endsWithSpace].
     */
    private fun joinWords(words: List<BibleContentWord>): String {
        val result = StringBuilder()
        words.forEachIndexed { index, word ->
            if (index > 0) {
                val previous = words[index - 1]
                // Space after a word that ends with one, unless the text already ends in whitespace
                if (previous.endsWithSpace && result.isNotEmpty() && result.last().isWhitespace().not()) {
                    result.append(" ")
                }
            }
            result.append(word.text)
        }
        // Trimming removes whitespace carried at the start of the first word's text or the end of
        // the last word's text.
        return result.toString().trim()
    }
}
