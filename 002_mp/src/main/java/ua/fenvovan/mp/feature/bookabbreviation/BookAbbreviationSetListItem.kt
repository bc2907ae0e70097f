/*
 * List entry for a book abbreviation set; data class equality compares all four fields.
 */
package ua.fenvovan.mp.feature.bookabbreviation

public data class BookAbbreviationSetListItem(
    val name: String,
    val description: String,
    val language: String,
    val isActive: Boolean,
)
