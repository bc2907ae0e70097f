/*
 * Packs a chapter and verse pair into one sortable Int, computed as chapter times 1000 plus verse.
 * It also builds the packed upper bound of a range whose end parts may be zero, meaning missing.
 */
package ua.fenvovan.mp.domain.bible.structure

object ChapterVerseValue {

    const val CHAPTER_VERSE_PACK_FACTOR: Int = 1000
    const val CHAPTER_OR_VERSE_NUMBER_BEYOND_POSSIBLE: Int = 999

    /**
     * For example, chapter 3 verse 16 gives 3016; a verse of 1000 or more would spill into the
     * chapter digits.
     */
    fun of(chapterNumber: Int, verseNumber: Int): Int =
        chapterNumber * CHAPTER_VERSE_PACK_FACTOR + verseNumber

    /**
     * Missing range end parts fall back to the range start; parts that are still missing
     * become [CHAPTER_OR_VERSE_NUMBER_BEYOND_POSSIBLE].
     */
    fun ofRangeEnd(
        chapterNumberFrom: Int,
        verseNumberFrom: Int,
        chapterNumberTo: Int,
        verseNumberTo: Int,
    ): Int {
        val resolvedChapterNumberTo: Int =
            if (chapterNumberTo == 0) chapterNumberFrom else chapterNumberTo
        // The verse end only falls back to the start verse when the chapter end is missing. From
        // 3:16 to 0:0 gives 3016, from 3:16 to 0:20 gives 3020, and from 3:16 to 4:0 gives 4999.
        val resolvedVerseNumberTo: Int =
            if (chapterNumberTo == 0) {
                if (verseNumberTo == 0) verseNumberFrom else verseNumberTo
            } else {
                verseNumberTo
            }

        val chapterNumber: Int =
            if (resolvedChapterNumberTo == 0) CHAPTER_OR_VERSE_NUMBER_BEYOND_POSSIBLE else resolvedChapterNumberTo
        val verseNumber: Int =
            if (resolvedVerseNumberTo == 0) CHAPTER_OR_VERSE_NUMBER_BEYOND_POSSIBLE else resolvedVerseNumberTo

        return of(chapterNumber, verseNumber)
    }
}
