/*
 * Holds a verse's text, book abbreviation and its loaded commentary items.
 */
package ua.fenvovan.mp.feature.commentary

data class CommentaryForVerseLoaded(
    val sourceVerseText: String,
    val bookAbbreviation: String,
    val items: List<CommentaryForVerseItem>,
)
