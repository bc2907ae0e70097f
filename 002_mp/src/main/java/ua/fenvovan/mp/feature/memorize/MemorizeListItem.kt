/*
 * Pairs a memorize passage with its current start reference, a display label and text spans, and
 * tells whether two passages point at the same Bible text.
 */
package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

data class MemorizeListItem(
    val passage: MemorizePassage,
    val currentStart: BibleReference,
    val referenceLabel: String,
    val verses: List<List<BibleVerseListTextSpan>> = emptyList(),
) {
    /**
     * True only when module, versification, book and both chapter/verse bounds all match; fields
     * outside these seven are not compared.
     */
    fun hasSameTextSourceAs(other: MemorizePassage): Boolean =
        passage.bibleModuleAbbr == other.bibleModuleAbbr &&
            passage.versificationId == other.versificationId &&
            passage.bookNumber == other.bookNumber &&
            passage.startChapter == other.startChapter &&
            passage.startVerse == other.startVerse &&
            passage.endChapter == other.endChapter &&
            passage.endVerse == other.endVerse
}
