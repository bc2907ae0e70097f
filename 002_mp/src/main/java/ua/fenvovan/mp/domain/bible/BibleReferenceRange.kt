/*
 * Represents a span of verses in one chapter as a start reference plus an end verse number, where
 * 0 means the span ends at the start verse. The derived properties read that sentinel, and the
 * factories build the start reference from plain numbers.
 */
package ua.fenvovan.mp.domain.bible

data class BibleReferenceRange(
    val start: BibleReference,
    val verseNumberEnd: Int = 0
) {

    /**
     * For example, start verse 5 with end 0 gives 5, and a start with no verse number and end 0
     * gives 0.
     */
    val effectiveVerseNumberEnd: Int
        get() = if (verseNumberEnd == 0) (start.verseNumber ?: 0) else verseNumberEnd

    val isSingleVerse: Boolean
        get() {
            // When the start has no verse number, the range counts as single only if no end verse
            // was given either.
            val startVerse = start.verseNumber ?: return verseNumberEnd == 0
            return verseNumberEnd == 0 || verseNumberEnd == startVerse
        }

    companion object {
        fun single(
            bookNumber: Int,
            chapterNumber: Int,
            verseNumber: Int,
            moduleAbbreviation: String? = null
        ): BibleReferenceRange =
            BibleReferenceRange(
                start = BibleReference(
                    bookNumber = bookNumber,
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    moduleAbbreviation = moduleAbbreviation
                )
            )

        /**
         * Unlike single, this takes an optional end verse; leaving it out keeps 0, so of(1, 1, 3)
         * is a single verse.
         */
        fun of(
            bookNumber: Int,
            chapterNumber: Int,
            verseNumberStart: Int,
            verseNumberEnd: Int = 0,
            moduleAbbreviation: String? = null
        ): BibleReferenceRange =
            BibleReferenceRange(
                start = BibleReference(
                    bookNumber = bookNumber,
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumberStart,
                    moduleAbbreviation = moduleAbbreviation
                ),
                verseNumberEnd = verseNumberEnd
            )
    }
}
