/*
 * Expands a versification range into one address per verse or segment it covers, including both
 * ends. expand throws VersificationCompileException when a range crosses books or chapters, then
 * hands off to segment or verse expansion depending on the range. Each helper checks that the
 * range is in order and copies book and chapter from the start address.
 */
package ua.fenvovan.mp.domain.bible.versification

object VersificationUnitExpander {
    fun expand(range: VersificationRange): List<VersificationAddress> {
        val start = range.start
        val end = range.end
        if (start.bookNumber != end.bookNumber) {
            throw VersificationCompileException(
                "Cross-book unit expansion is not supported; split the section: " +
                    "${start.toDisplayString()}-${end.toDisplayString()}",
            )
        }
        if (start.chapter != end.chapter) {
            throw VersificationCompileException(
                "Cross-chapter unit expansion is not supported; use same-chapter ranges: " +
                    "${start.toDisplayString()}-${end.toDisplayString()}",
            )
        }
        // Book and chapter were checked as equal above, so the helpers only need to walk verse or
        // segment numbers.
        return when {
            range.isSegmentLevel -> expandSegments(start, end)
            else -> expandVerses(start, end)
        }
    }

    private fun expandVerses(
        start: VersificationAddress,
        end: VersificationAddress,
    ): List<VersificationAddress> {
        if (start.verse > end.verse) {
            throw VersificationCompileException(
                "Verse range out of order: ${start.toDisplayString()}-${end.toDisplayString()}",
            )
        }
        // The range is inclusive, so 5:1-5:3 yields 5:1, 5:2 and 5:3, each with a null segment,
        // and equal ends yield one address.
        return (start.verse..end.verse).map { verse ->
            VersificationAddress(
                bookNumber = start.bookNumber,
                chapter = start.chapter,
                verse = verse,
                segment = null,
            )
        }
    }

    private fun expandSegments(
        start: VersificationAddress,
        end: VersificationAddress,
    ): List<VersificationAddress> {
        val startSegment = start.segment!!
        val endSegment = end.segment!!
        // Segment numbers are only ordered within one verse, so a range such as 3:16.2-3:17.1 is
        // rejected.
        if (start.verse != end.verse) {
            throw VersificationCompileException(
                "Segment ranges must stay inside one verse: " +
                    "${start.toDisplayString()}-${end.toDisplayString()}",
            )
        }
        if (startSegment > endSegment) {
            throw VersificationCompileException(
                "Segment range out of order: ${start.toDisplayString()}-${end.toDisplayString()}",
            )
        }
        // For example, 3:16.2-3:16.4 yields 3:16.2, 3:16.3 and 3:16.4.
        return (startSegment..endSegment).map { segment ->
            VersificationAddress(
                bookNumber = start.bookNumber,
                chapter = start.chapter,
                verse = start.verse,
                segment = segment,
            )
        }
    }
}
