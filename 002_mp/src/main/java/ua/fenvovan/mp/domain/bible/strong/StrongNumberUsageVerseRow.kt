/*
 * Holds one matching verse with its location, book short name and text.
 */
package ua.fenvovan.mp.domain.bible.strong

data class StrongNumberUsageVerseRow(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val bookShortName: String,
    val verseText: String,
)
