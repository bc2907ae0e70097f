/*
 * A verse's number and text, with an optional separate storage number.
 */
package ua.fenvovan.mp.domain.bible.module

data class BibleModuleVerse(
    val verseNumber: Int,
    val text: String,
    val storageVerseNumber: Int? = null,
)
