/*
 * Book description; the Strong-number flag defaults to false, the maximum verse number to 0.
 */
package ua.fenvovan.mp.domain.bible.loading

data class BibleBookMetadata(
    val bookAbbreviation: String,
    val bookTitle: String,
    val chapterNumbers: List<Int>,
    val moduleContainsStrongNumbers: Boolean = false,
    val maxVerseNumberInBook: Int = 0
)
