/*
 * Pins a verse by book, chapter and verse, with an optional occurrence; normalized returns null
 * unless all three are positive, and drops occurrences below 1.
 */
package ua.fenvovan.mp.domain.tts.lexicon

data class PronunciationVersePin(
    val book: Int,
    val chapter: Int,
    val verse: Int,
    val occurrence: Int? = null,
) {
    fun normalized(): PronunciationVersePin? = if (book > 0 && chapter > 0 && verse > 0) {
        copy(occurrence = occurrence?.takeIf { it >= 1 })
    } else {
        null
    }

    fun verseOccurrenceKey(): String = "$book:$chapter:$verse"
}
