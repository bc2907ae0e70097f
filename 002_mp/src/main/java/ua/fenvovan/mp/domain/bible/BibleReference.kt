/*
 * Immutable location whose helpers each return a new copy, leaving the receiver unchanged.
 */
package ua.fenvovan.mp.domain.bible

/**
 * A location in a Bible module.
 */
data class BibleReference(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int? = null,
    val scrollPercentage: Double = 0.0,
    val moduleAbbreviation: String? = null,
    val segmentNumber: Int? = null,
) {
    /**
     * A null verse becomes 1 and an existing verse such as 5 stays 5.
     */
    fun withDefaultVerse(): BibleReference = copy(verseNumber = verseNumber ?: 1)

    /**
     * A blank abbreviation such as "  " clears the module to null.
     */
    fun withModule(moduleAbbreviation: String): BibleReference =
        copy(moduleAbbreviation = moduleAbbreviation.takeIf(String::isNotBlank))

    /**
     * Resets scroll to 0.0 and drops the segment but keeps the module abbreviation.
     */
    fun atChapterStart(
        bookNumber: Int = this.bookNumber,
        chapterNumber: Int = this.chapterNumber,
        verseNumber: Int = 1,
    ): BibleReference =
        copy(
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            scrollPercentage = 0.0,
            segmentNumber = null,
        )

    companion object {
        val GENESIS_START: BibleReference =
            BibleReference(bookNumber = 10, chapterNumber = 1, verseNumber = 1)
    }
}
