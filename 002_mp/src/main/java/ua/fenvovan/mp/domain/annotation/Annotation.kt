/*
 * Holds one annotation: a verse span inside a single book, a category id and an optional comment,
 * plus checks of book membership, overlap with a given span and equal content.
 */
package ua.fenvovan.mp.domain.annotation

import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

data class Annotation(
    val id: String,
    val categoryId: String,
    val comment: String = "",
    val commentIsPreceding: Boolean = false,
    val bookNumber: Int,
    val startChapter: Int,
    val startVerse: Int,
    val endChapter: Int,
    val endVerse: Int,
    val versificationId: String? = null,
    val createdAt: String? = null,
    val modifiedAt: String? = null
) {
    fun isInBook(bookNumber: Int): Boolean = this.bookNumber == bookNumber

    /**
     * Both ends are inclusive, so spans that only touch still overlap: an annotation ending at
     * chapter 4 verse 2 and a query starting at 4:2 pass both comparisons. A different book
     * returns false before any values are built.
     */
    fun overlapsRange(bookNumber: Int, startChapter: Int, startVerse: Int, endChapter: Int, endVerse: Int): Boolean {
        if (this.bookNumber != bookNumber) return false
        val aStart = ChapterVerseValue.of(this.startChapter, this.startVerse)
        val aEnd = ChapterVerseValue.of(this.endChapter, this.endVerse)
        val bStart = ChapterVerseValue.of(startChapter, startVerse)
        val bEnd = ChapterVerseValue.of(endChapter, endVerse)
        return aStart <= bEnd && bStart <= aEnd
    }

    /**
     * Ignores id, category, versification and timestamps.
     */
    fun sameContentAs(other: Annotation): Boolean =
        bookNumber == other.bookNumber &&
            startChapter == other.startChapter &&
            startVerse == other.startVerse &&
            endChapter == other.endChapter &&
            endVerse == other.endVerse &&
            commentIsPreceding == other.commentIsPreceding &&
            comment == other.comment
}
