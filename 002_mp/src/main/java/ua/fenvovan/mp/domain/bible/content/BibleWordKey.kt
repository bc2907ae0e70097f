package ua.fenvovan.mp.domain.bible.content

/**
* Composite key слова: розділ, вірш і номер слова.
*/
data class BibleWordKey(
    val chapterNumber: Int,
    val verseNumber: Int,
    val wordNumber: Int,
) {
    /** Reading-order ordering value. */
    fun readingOrderValue(): Long =
        chapterNumber * MULTIPLIER_CHAPTER_NUMBER + verseNumber * MULTIPLIER_VERSE_NUMBER + wordNumber

    companion object {
        /**
         * Chapter 3, verse 16, word 5 gives 3_016_005; the ordering needs verse and word numbers
         * below 1000.
         */
        const val MULTIPLIER_CHAPTER_NUMBER = 1_000_000L
        const val MULTIPLIER_VERSE_NUMBER = 1_000L
    }
}
