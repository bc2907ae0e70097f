package ua.fenvovan.mp.domain.profile

import kotlin.ranges.coerceIn

/**
 * App-level override for the automatic screen-off duration. The system value remains the
 * default; an explicit value replaces it only when [useSystemDefault] is false.
 */
data class AutomaticScreenOff(
    val useSystemDefault: Boolean = true,
    val minutes: Int = DEFAULT_MINUTES
) {
    /**
     * Clamps to 1..31, so 0 becomes 1 and 45 becomes 31, which then means never.
     */
    fun normalized(): AutomaticScreenOff =
        copy(minutes = minutes.coerceIn(MIN_MINUTES, NEVER_MINUTES))

    /** Null means the system default applies; [NEVER_MINUTES] keeps the screen awake indefinitely. */
    fun keepAwakeDurationMs(): Long? = with(normalized()) {
        when {
            useSystemDefault -> null
            minutes >= NEVER_MINUTES -> INDEFINITE_KEEP_AWAKE_MS
            else -> minutes * MS_PER_MINUTE
        }
    }

    companion object {
        const val MIN_MINUTES = 1
        const val MAX_MINUTES = 30
        /**
         * One past MAX_MINUTES; it marks the never-turn-off choice rather than a real duration.
         */
        const val NEVER_MINUTES = 31
        const val DEFAULT_MINUTES = 5
        const val INDEFINITE_KEEP_AWAKE_MS = Long.MAX_VALUE
        private const val MS_PER_MINUTE = 60_000L

        val DEFAULT = AutomaticScreenOff()
    }
}
