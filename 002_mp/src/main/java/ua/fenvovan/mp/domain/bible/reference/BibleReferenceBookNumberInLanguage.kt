/*
 * Pairs a book number with a language, keying one book per language.
 */
package ua.fenvovan.mp.domain.bible.reference

data class BibleReferenceBookNumberInLanguage(
    val bookNumber: Int,
    val language: String,
)
