/*
 * Holds one verse position in a module's own versification, with an optional segment,
 * versification id and module abbreviation.
 */
package ua.fenvovan.mp.domain.bible.versification

data class BibleReferenceNative(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val segmentNumber: Int? = null,
    val versificationId: String? = null,
    val moduleAbbreviation: String? = null,
)
