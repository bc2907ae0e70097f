/*
 * Describes one book. A non-null sortingOrder feeds module-defined ordering.
 */
package ua.fenvovan.mp.domain.bible.structure

data class BiblePositionBookDescriptor(
    val bookNumber: Int,
    val abbreviation: String,
    val title: String,
    val longName: String,
    val sortingOrder: Int? = null,
)
