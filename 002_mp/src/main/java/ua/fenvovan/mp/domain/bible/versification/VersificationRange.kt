package ua.fenvovan.mp.domain.bible.versification

/**
 * A contiguous range in the canonical alignment domain: a segment range (e.g. `51:5a-c`) or a
 * whole-verse range. Both ends must agree on level (verse-level vs segment-level) and must be in order.
 */
data class VersificationRange(val start: VersificationAddress, val end: VersificationAddress) {
    init {
        // Equal ends are allowed, so a single verse or segment is a valid range.
        require(start <= end) { "Range out of order: ${start.toDisplayString()}-${end.toDisplayString()}" }
        // Both ends share one level, so isSegmentLevel can read only start.
        require(start.isSegmentLevel == end.isSegmentLevel) {
            "Mixed verse-level / segment-level ends: ${start.toDisplayString()}-${end.toDisplayString()}"
        }
    }

    /** True when both endpoints are segment-level (a `51:5a-c` range); false for a whole-verse range. */
    val isSegmentLevel: Boolean get() = start.isSegmentLevel
}
