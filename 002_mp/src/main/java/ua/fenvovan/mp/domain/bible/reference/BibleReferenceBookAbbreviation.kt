/*
 * Links an abbreviation string in one language to a book number.
 */
package ua.fenvovan.mp.domain.bible.reference

data class BibleReferenceBookAbbreviation(
    val abbreviation: String,
    val language: String,
    val bookNumber: Int,
)
