/*
 * Represents a styled half-open range over plain text and flattens overlapping ranges into sorted,
 * non-overlapping runs. coalesce turns every start and end into a boundary and walks the segments
 * between consecutive boundaries. For each segment it keeps the spans covering it, merges their
 * styles and joins touching segments whose merged style is equal.
 */
package ua.fenvovan.mp.domain.note.html

/**
 * Compact half-open formatting run over a note's plain-text string.
 *
 * Indices are UTF-16 code-unit offsets into that string.
 */
data class NoteFormattedSpan(
    val start: Int,
    val end: Int,
    val style: NoteInlineStyle
) {
    init {
        require(start <= end) { "Span start ($start) must be <= end ($end)." }
    }

    val length: Int get() = end - start

    val isEmpty: Boolean get() = start >= end

    /**
     * True when this run intersects the half-open range `[otherStart, otherEnd)`.
     */
    fun overlaps(otherStart: Int, otherEnd: Int): Boolean =
        start < otherEnd && end > otherStart

    fun shifted(delta: Int): NoteFormattedSpan = copy(start = start + delta, end = end + delta)

    companion object {
        /**
         * Normalizes arbitrary overlapping runs into a compact non-overlapping list.
         *
         * Overlapping styles are merged in the order of the input list, and adjacent
         * segments with equal effective styles are joined into one run.
         */
        fun coalesce(spans: List<NoteFormattedSpan>): List<NoteFormattedSpan> {
            // Drops empty runs, default-styled runs and runs ending at or before 0; a start below
            // 0 is later clamped to 0.
            val active = spans.filter { !it.isEmpty && !it.style.isDefault && it.end > 0 }
            if (active.isEmpty()) return emptyList()

            // Each segment between two distinct boundaries lies fully inside or fully outside
            // every span. Example: [0,5) bold and [3,8) italic give boundaries 0,3,5,8 and
            // segments [0,3), [3,5), [5,8).
            val boundaries = IntArray(active.size * 2)
            active.forEachIndexed { index, span ->
                boundaries[index * 2] = span.start.coerceAtLeast(0)
                boundaries[index * 2 + 1] = span.end
            }
            boundaries.sort()

            val order = active.indices.sortedBy { active[it].start }
            var cursor = 0
            // Indices of the spans covering the current segment, kept in ascending input order.
            val openStack = ArrayList<Int>()
            val result = ArrayList<NoteFormattedSpan>()
            var pendingStart = -1
            var pendingEnd = -1
            var pendingStyle = NoteInlineStyle.Default

            fun flushPending() {
                if (pendingStart < 0) return
                result += NoteFormattedSpan(pendingStart, pendingEnd, pendingStyle)
                pendingStart = -1
            }

            var previous = boundaries.first()
            for (index in 1 until boundaries.size) {
                val next = boundaries[index]
                if (next == previous) continue
                val segStart = previous
                previous = next
                // Closes spans that end at or before the segment start.
                openStack.removeAll { active[it].end <= segStart }
                while (cursor < order.size && active[order[cursor]].start.coerceAtLeast(0) <= segStart) {
                    val spanIndex = order[cursor]
                    // Inserts before the first larger index, so the fold merges styles in input
                    // order even when a later span starts earlier.
                    if (active[spanIndex].end > segStart) openStack.add(
                        openStack.indexOfFirst { it > spanIndex }.let { if (it < 0) openStack.size else it },
                        spanIndex
                    )
                    cursor++
                }
                val style = openStack.fold(NoteInlineStyle.Default) { acc, spanIndex ->
                    acc.merge(active[spanIndex].style)
                }
                // A default-styled gap ends the pending run, and a touching segment with an equal
                // style extends it. The example stays three runs: bold, bold merged with italic,
                // then italic.
                if (style.isDefault) {
                    flushPending()
                } else if (pendingStart >= 0 && pendingEnd == segStart && pendingStyle == style) {
                    pendingEnd = next
                } else {
                    flushPending()
                    pendingStart = segStart
                    pendingEnd = next
                    pendingStyle = style
                }
            }
            flushPending()
            return result
        }
    }
}
