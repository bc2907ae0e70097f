/*
 * Holds the settings for picking a random verse: which book set to draw from, an optional fixed
 * chapter, and how the verse is chosen within it. Defaults come from the shared profile defaults,
 * and normalized() repairs numbers before they are stored.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class RandomVersePreferences(
    val bookSet: BookSetSelection,
    val inSingleChapter: Boolean,
    val singleChapterBookNumber: Int,
    val singleChapterChapterNumber: Int,
    val singleChapterRussianNumbering: Boolean,
    val firstVerseOfRandomChapter: Boolean,
    val fromSentenceBeginning: Boolean,
) {
    companion object {
        /**
         * Fallback book and chapter numbers that normalized() uses when the stored number is zero
         * or negative.
         */
        const val DEFAULT_SINGLE_CHAPTER_BOOK_NUMBER = 230
        const val DEFAULT_SINGLE_CHAPTER_CHAPTER_NUMBER = 118

        /**
         * This is a getter, so it reads ProfilePrefsDefaults on each access rather than caching a
         * copy here.
         */
        val DEFAULT: RandomVersePreferences
            get() = ProfilePrefsDefaults.common.bible.randomVerse
    }

    /**
     * Only the book set is remapped; the single-chapter fields are copied unchanged.
     */
    fun remappedIfCustomSetDeleted(deletedId: String): RandomVersePreferences =
        copy(
            bookSet = bookSet.remappedIfCustomSetDeleted(deletedId),
        )

    // Non-positive book or chapter numbers fall back to the defaults.
    fun normalized(): RandomVersePreferences =
        copy(
            bookSet = bookSet.normalized(),
            singleChapterBookNumber = singleChapterBookNumber.takeIf { it > 0 }
                ?: DEFAULT_SINGLE_CHAPTER_BOOK_NUMBER,
            singleChapterChapterNumber = singleChapterChapterNumber.takeIf { it > 0 }
                ?: DEFAULT_SINGLE_CHAPTER_CHAPTER_NUMBER,
        )
}
