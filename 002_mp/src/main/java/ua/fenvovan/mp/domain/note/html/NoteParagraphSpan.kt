package ua.fenvovan.mp.domain.note.html

/**
 * A single-valued block style applied to a run of paragraphs. Each
 * [NoteParagraphSpan] covers the half-open body range `[start, end)`.
 */
data class NoteParagraphSpan(
    val start: Int,
    val end: Int,
    val style: NoteParagraphStyle,
) {
    /**
     * Equal bounds are allowed and make an empty span, which coalesce drops.
     */
    init {
        require(start <= end) { "Paragraph span start ($start) must be <= end ($end)." }
    }

    val isEmpty: Boolean
        get() = start >= end

    /**
     * Both ends move together, so length and the init rule are kept.
     */
    fun shifted(delta: Int): NoteParagraphSpan =
        copy(start = start + delta, end = end + delta)

    companion object {
        /**
         * Normalizes a paragraph-span list: drops empty ranges and default-valued styles, then
         * sorts by [start] and [end] and coalesces adjacent spans (`end == next.start`) carrying
         * identical style.
         */
        fun coalesce(spans: List<NoteParagraphSpan>): List<NoteParagraphSpan> {
            if (spans.isEmpty()) return emptyList()
            val sorted = spans
                .filter { !it.isEmpty && !it.style.isDefault }
                .sortedWith(compareBy(NoteParagraphSpan::start, NoteParagraphSpan::end))
            // Every span may be filtered out as empty or default.
            if (sorted.isEmpty()) return emptyList()

            val result = ArrayList<NoteParagraphSpan>(sorted.size)
            var current = sorted.first()
            for (index in 1 until sorted.size) {
                val next = sorted[index]
                // Only touching spans merge: [0,5) and [5,9) with equal style become [0,9);
                // overlapping [0,5) and [3,9) stay two spans.
                if (current.end == next.start && current.style == next.style) {
                    current = current.copy(end = next.end)
                } else {
                    result.add(current)
                    current = next
                }
            }
            result.add(current)
            return result
        }
    }
}
