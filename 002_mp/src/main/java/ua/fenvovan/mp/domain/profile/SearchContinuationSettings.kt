/*
 * Holds a continued search's stop mode and count, turns them into a hit cap through maxHits,
 * stores the mode as a preference string, and lets stepUp and stepDown move a count within 1 to
 * 9,999.
 */
package ua.fenvovan.mp.domain.profile

/**
 * Configures how many results a continued search collects before it stops.
 */
data class SearchContinuationSettings(
    val mode: Mode,
    val stopAfterCount: Int,
) {
    /**
     * Result cap for a continued search. [Int.MAX_VALUE] in `TO_THE_END` mode.
     */
    fun maxHits(): Int = when (mode) {
        // An out-of-range stored count is clamped here, so 0 caps at 1 and 20000 at 9,999.
        Mode.STOP_AFTER -> stopAfterCount.coerceIn(MIN_STOP_AFTER_COUNT, MAX_STOP_AFTER_COUNT)
        Mode.TO_THE_END -> Int.MAX_VALUE
    }

    fun normalized(): SearchContinuationSettings =
        copy(stopAfterCount = stopAfterCount.coerceIn(MIN_STOP_AFTER_COUNT, MAX_STOP_AFTER_COUNT))

    enum class Mode {
        STOP_AFTER,
        TO_THE_END;

        fun toPreferenceValue(): String = when (this) {
            STOP_AFTER -> "stop_after"
            TO_THE_END -> "to_the_end"
        }

        companion object {
            /**
             * Returns null for a null or unrecognised string, leaving the caller to pick a
             * default.
             */
            fun fromPreferenceValue(value: String?): Mode? =
                entries.firstOrNull { it.toPreferenceValue() == value }
        }
    }

    companion object {
        const val MIN_STOP_AFTER_COUNT = 1
        const val MAX_STOP_AFTER_COUNT = 9_999
        const val DEFAULT_STOP_AFTER_COUNT = 50

        /**
         * Counts below this step by one; at and above it, they step by [LARGE_STEP].
         */
        private const val STEP_THRESHOLD = 10
        private const val LARGE_STEP = 10

        /**
         * The comparisons differ at the threshold so steps round-trip: stepUp(9)=10,
         * stepUp(10)=20, stepDown(20)=10, stepDown(10)=9; stepUp(9995) clamps to 9,999.
         */
        fun stepUp(count: Int): Int = (if (count < STEP_THRESHOLD) count + 1 else count + LARGE_STEP)
            .coerceIn(MIN_STOP_AFTER_COUNT, MAX_STOP_AFTER_COUNT)

        fun stepDown(count: Int): Int = (if (count <= STEP_THRESHOLD) count - 1 else count - LARGE_STEP)
            .coerceIn(MIN_STOP_AFTER_COUNT, MAX_STOP_AFTER_COUNT)

        val STOP_AFTER_DEFAULT = SearchContinuationSettings(
            mode = Mode.STOP_AFTER,
            stopAfterCount = DEFAULT_STOP_AFTER_COUNT,
        )

        /**
         * maxHits ignores the count in this mode, but it is still set to the default.
         */
        val TO_THE_END_DEFAULT = SearchContinuationSettings(
            mode = Mode.TO_THE_END,
            stopAfterCount = DEFAULT_STOP_AFTER_COUNT,
        )
    }
}
