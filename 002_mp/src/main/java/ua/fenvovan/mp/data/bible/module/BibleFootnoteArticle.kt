/*
 * Holds one footnote's verse range, marker, text and preceding flag, and maps it to a
 * CommentaryArticle marked as coming from a footnote module.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.commentary.CommentaryArticle

internal data class BibleFootnoteArticle(
    val chapterNumberFrom: Int,
    val verseNumberFrom: Int,
    val chapterNumberTo: Int,
    val verseNumberTo: Int,
    val marker: String,
    val text: String,
    val preceding: Boolean = false,
) {
    /**
     * The article id is just the caller's index as text, so ids are unique only if the indexes
     * passed are; a blank marker becomes null.
     */
    fun toCommentaryArticle(bookNumber: Int, index: Int): CommentaryArticle =
        CommentaryArticle(
            id = index.toString(),
            bookNumber = bookNumber,
            chapterNumberFrom = chapterNumberFrom,
            verseNumberFrom = verseNumberFrom,
            chapterNumberTo = chapterNumberTo,
            verseNumberTo = verseNumberTo,
            preceding = preceding,
            isFootnoteModule = true,
            footnoteMarker = marker.ifBlank { null },
            text = text,
        )
}
