/*
 * Immutable value pairing a module abbreviation and a book, chapter and verse position with a
 * scroll percentage.
 */
package ua.fenvovan.mp.feature.bible.window

data class BibleWindowScrollSyncSignal(
    val driverModuleAbbreviation: String,
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val scrollPercentage: Double,
)
