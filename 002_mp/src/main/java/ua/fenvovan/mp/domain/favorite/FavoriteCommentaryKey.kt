/*
 * Identifies a favorited commentary position by verse and display mode, converting to and from
 * BibleReference and CommentaryShowMode.
 */
package ua.fenvovan.mp.domain.favorite

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode

data class FavoriteCommentaryKey(
    val translation: String = "",
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val verseScroll: Int,
) : Comparable<FavoriteCommentaryKey> {
    val showMode: CommentaryShowMode
        get() = CommentaryShowMode.forCommentaryWindow(verseScroll)

    val reference: BibleReference
        get() = BibleReference(
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
        )

    /**
     * Orders by book, chapter, verse, then verseScroll; translation is ignored, so keys differing
     * only in translation compare as 0 while equals still treats them as different.
     */
    override fun compareTo(other: FavoriteCommentaryKey): Int =
        compareBy<FavoriteCommentaryKey> { it.bookNumber }
            .thenBy { it.chapterNumber }
            .thenBy { it.verseNumber }
            .thenBy { it.verseScroll }
            .compare(this, other)

    companion object {
        // Builds a key from a reference; a null verseNumber becomes 1, and the mode is stored as
        // its legacyCode.
        fun of(
            reference: BibleReference,
            showMode: CommentaryShowMode,
            translation: String = "",
        ): FavoriteCommentaryKey = FavoriteCommentaryKey(
            translation = translation,
            bookNumber = reference.bookNumber,
            chapterNumber = reference.chapterNumber,
            verseNumber = reference.verseNumber ?: 1,
            verseScroll = showMode.legacyCode,
        )
    }
}
