package ua.fenvovan.mp.domain.bible.versification

/**
 * A segment-break spec — `{separator, occurrence}`: which occurrence of the
 * separator marks the break.
 */
data class VersificationSegmentBreak(
    val separator: String = DEFAULT_SEPARATOR,
    val occurrence: Int,
) {
    /**
     * Runs for copy() too, so no invalid break can exist.
     */
    init {
        require(separator.isNotEmpty()) { "break.separator must be non-empty" }
        // Occurrence counts from 1; zero or negative throws IllegalArgumentException.
        require(occurrence >= 1) { "break.occurrence must be >= 1" }
    }

    companion object {
        /** The separator used when none is given. */
        const val DEFAULT_SEPARATOR: String = "."
    }
}
