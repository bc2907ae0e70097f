package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

/**
 * Both bounds are values from ChapterVerseValue.of and are compared only as plain Ints.
 */
data class CommentaryArticleApplicabilityRange(
    val chapterAndVerseFrom: Int,
    val chapterAndVerseTo: Int,
) {
    /**
     * True when [articleFrom]..[articleTo] overlaps this applicability range:
     * either it strictly contains the whole range, or either of its endpoints
     * falls inside it (both bounds inclusive).
     */
    fun overlapsArticle(articleFrom: Int, articleTo: Int): Boolean =
        (articleFrom < chapterAndVerseFrom && articleTo > chapterAndVerseTo) ||
            articleFrom >= chapterAndVerseFrom && articleFrom <= chapterAndVerseTo ||
            articleTo >= chapterAndVerseFrom && articleTo <= chapterAndVerseTo

    companion object {
        /** Single-verse applicability. */
        fun forVerse(chapterNumber: Int, verseNumber: Int): CommentaryArticleApplicabilityRange {
            // The same value is used for both bounds, so the range covers exactly one verse.
            val v = ChapterVerseValue.of(chapterNumber, verseNumber)
            return CommentaryArticleApplicabilityRange(v, v)
        }

        /** Single-verse applicability for a reference, using its default verse when none is set. */
        fun forVerse(position: BibleReference): CommentaryArticleApplicabilityRange =
            position.withDefaultVerse().let { forVerse(it.chapterNumber, it.verseNumber!!) }

        /** Whole-chapter applicability (`verse 0..999`). */
        fun forChapter(chapterNumber: Int): CommentaryArticleApplicabilityRange =
            CommentaryArticleApplicabilityRange(
                ChapterVerseValue.of(chapterNumber, 0),
                ChapterVerseValue.of(chapterNumber, 999),
            )

        /**
         * The bounds are not reordered, so callers must pass the start position before the end
         * position.
         */
        fun forFragment(
            fromChapter: Int, fromVerse: Int, toChapter: Int, toVerse: Int,
        ): CommentaryArticleApplicabilityRange =
            CommentaryArticleApplicabilityRange(
                ChapterVerseValue.of(fromChapter, fromVerse),
                ChapterVerseValue.of(toChapter, toVerse),
            )
    }
}
