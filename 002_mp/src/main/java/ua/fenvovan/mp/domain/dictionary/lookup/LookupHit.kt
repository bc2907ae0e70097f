/*
 * Holds one lookup hit for a search word at a book, chapter and verse position, with the
 * insertion-ordered set of dictionary abbreviations that matched it. Equality and hashing ignore
 * that set, so hits that differ only in their dictionaries compare equal.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

/** Consolidated result for one search word, aggregated across dictionaries. */
data class LookupHit(
    val inputWord: String,
    val topic: String,
    val language: String,
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val dictionaryAbbreviations: LinkedHashSet<String> = linkedSetOf(),
) {
    /**
     * Replaces the whole set with a fresh set holding only the given abbreviations.
     */
    fun copyWithAbbreviations(vararg abbreviations: String): LookupHit =
        copy(dictionaryAbbreviations = linkedSetOf(*abbreviations))

    override fun equals(other: Any?): Boolean {
        if (other !is LookupHit) return false
        return inputWord == other.inputWord &&
                topic == other.topic &&
                language == other.language &&
                bookNumber == other.bookNumber &&
                chapterNumber == other.chapterNumber &&
                verseNumber == other.verseNumber
    }

    /**
     * Uses the same fields as equals, so mutating the abbreviation set never changes the hash of a
     * stored hit.
     */
    override fun hashCode(): Int {
        var result = inputWord.hashCode()
        result = 31 * result + topic.hashCode()
        result = 31 * result + language.hashCode()
        result = 31 * result + bookNumber
        result = 31 * result + chapterNumber
        result = 31 * result + verseNumber
        return result
    }
}
