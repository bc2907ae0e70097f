/*
 * Holds a verse range within one book, with a display reference and an optional comment.
 */
package ua.fenvovan.mp.domain.widget

data class WidgetPlace(
    val reference: String,
    val comment: String? = null,
    val bookNumber: Int,
    val startChapter: Int,
    val startVerse: Int,
    val endChapter: Int,
    val endVerse: Int,
) {
    /**
     * The book is not compared; for example, 3:16 to 3:16 gives true.
     */
    val isSingleVerse: Boolean
        get() = startChapter == endChapter && startVerse == endVerse
}
