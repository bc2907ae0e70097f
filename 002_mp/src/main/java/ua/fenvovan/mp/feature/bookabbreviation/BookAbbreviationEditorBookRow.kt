/*
 * Row value holding a book number and module names; the long name defaults to empty.
 */
package ua.fenvovan.mp.feature.bookabbreviation

public data class BookAbbreviationEditorBookRow(
    val bookNumber: Int,
    val moduleShortName: String,
    val moduleLongName: String = "",
)
