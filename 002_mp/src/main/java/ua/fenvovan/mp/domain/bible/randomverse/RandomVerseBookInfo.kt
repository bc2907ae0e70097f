/*
 * Describes one book as returned by listBooks; listBookNumbers keeps only its bookNumber.
 */
package ua.fenvovan.mp.domain.bible.randomverse

data class RandomVerseBookInfo(
    val bookNumber: Int,
    val abbreviation: String,
    val title: String,
)
