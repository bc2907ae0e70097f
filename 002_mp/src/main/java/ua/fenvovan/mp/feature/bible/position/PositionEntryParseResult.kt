/*
 * Models the outcome of parsing typed position text: one of four fixed outcomes that carry no
 * data, or a candidate book match.
 */
package ua.fenvovan.mp.feature.bible.position

import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor

internal sealed interface PositionEntryParseResult {
    data object Empty : PositionEntryParseResult

    data object Range : PositionEntryParseResult

    data object NoMatchingBook : PositionEntryParseResult

    data object AmbiguousBook : PositionEntryParseResult

    /**
     * Chapter and verse are nullable, so a candidate can hold a book with no chapter or verse.
     */
    data class Candidate(
        val book: BiblePositionBookDescriptor,
        val chapterNumber: Int?,
        val verseNumber: Int?,
    ) : PositionEntryParseResult
}
