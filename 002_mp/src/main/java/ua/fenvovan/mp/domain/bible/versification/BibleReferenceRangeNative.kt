/*
 * Describes a verse range inside one chapter as a native start position plus an end verse, where 0
 * means the range ends at the start verse. Helpers read the effective end, test for a single verse
 * and compare bounds. Companion factories build ranges from plain numbers.
 */
package ua.fenvovan.mp.domain.bible.versification

data class BibleReferenceRangeNative(
    val start: BibleReferenceNative,
    val verseNumberEnd: Int = 0,
) {
    /**
     * With start verse 5, an end of 0 gives 5 and an end of 8 gives 8.
     */
    val effectiveVerseNumberEnd: Int
        get() = if (verseNumberEnd == 0) start.verseNumber else verseNumberEnd

    /**
     * An end of 0 and an end equal to the start verse both count as a single verse.
     */
    fun isSingleVerse(): Boolean =
        verseNumberEnd == 0 || verseNumberEnd == start.verseNumber

    /**
     * Only book, chapter, start verse and the raw end are compared; segment, versification id and
     * module abbreviation are ignored. An end of 0 and an end equal to the start verse count as
     * different.
     */
    fun hasSameBoundsAs(other: BibleReferenceRangeNative): Boolean =
        start.bookNumber == other.start.bookNumber &&
            start.chapterNumber == other.start.chapterNumber &&
            start.verseNumber == other.start.verseNumber &&
            verseNumberEnd == other.verseNumberEnd

    companion object {
        fun single(
            bookNumber: Int,
            chapterNumber: Int,
            verseNumber: Int,
            versificationId: String? = null,
            moduleAbbreviation: String? = null,
        ): BibleReferenceRangeNative =
            BibleReferenceRangeNative(
                start = BibleReferenceNative(
                    bookNumber = bookNumber,
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    versificationId = versificationId,
                    moduleAbbreviation = moduleAbbreviation,
                ),
            )

        /**
         * The end defaults to 0, which gives the same single-verse range as single; both factories
         * leave the segment number null.
         */
        fun of(
            bookNumber: Int,
            chapterNumber: Int,
            verseNumberStart: Int,
            verseNumberEnd: Int = 0,
            versificationId: String? = null,
            moduleAbbreviation: String? = null,
        ): BibleReferenceRangeNative =
            BibleReferenceRangeNative(
                start = BibleReferenceNative(
                    bookNumber = bookNumber,
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumberStart,
                    versificationId = versificationId,
                    moduleAbbreviation = moduleAbbreviation,
                ),
                verseNumberEnd = verseNumberEnd,
            )
    }
}
