/*
 * Contract for finding hyphenation offsets in a word for a language tag.
 */
package ua.fenvovan.mp.feature.bible.rendering

interface BibleWordHyphenator {
    fun hyphenationOffsets(
        word: String,
        languageTag: String,
    ): IntArray
}
