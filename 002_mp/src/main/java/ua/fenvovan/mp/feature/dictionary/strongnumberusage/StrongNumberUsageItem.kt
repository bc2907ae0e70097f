/*
 * Holds one verse result with its location and texts, and builds a BibleReference and a label such
 * as "Gen 1:3" on each read.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.bible.BibleReference

data class StrongNumberUsageItem(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val bookShortName: String,
    val plainText: String,
    val highlightedText: String,
) {
    val reference: BibleReference
        get() = BibleReference(bookNumber, chapterNumber, verseNumber)

    val positionLabel: String
        get() = "$bookShortName $chapterNumber:$verseNumber"
}
