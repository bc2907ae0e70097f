/*
 * Pairs a book number with a chapter number to identify one chapter.
 */
package ua.fenvovan.mp.domain.bible.reference

data class BibleBookChapter(
    val bookNumber: Int,
    val chapterNumber: Int,
)
