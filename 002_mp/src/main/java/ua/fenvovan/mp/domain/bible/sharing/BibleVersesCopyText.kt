/*
 * Pairs plain-text and HTML forms of the same copied verses.
 */
package ua.fenvovan.mp.domain.bible.sharing

data class BibleVersesCopyText(
    val plainText: String,
    val htmlText: String
)
