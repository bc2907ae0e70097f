package ua.fenvovan.mp.domain.bible.randomverse

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * A verse range selected by the random-verse feature.
 *
 * [end] is [start] with [endVerseNumberInclusive] as its verse number.
 */
data class RandomBiblePositionRange(
    val start: BibleReference,
    val endVerseNumberInclusive: Int,
) {
    /**
     * Book and chapter come from start, so the range never spans chapters.
     */
    val end: BibleReference
        get() = start.copy(verseNumber = endVerseNumberInclusive)
}
