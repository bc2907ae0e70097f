package ua.fenvovan.mp.domain.profile.bible

/**
 * The per-window touch/tap behavior.
 *
 * Two boolean sub-facets, written independently:
 *  - [activatesOnSingleTap]: a single tap activates a hyperlink.
 *  - [scrollsBibleWindowByTap]: a tap scrolls the Bible window.
 *
 * Each of the four combinations of the two facets maps to one value below.
 */
enum class BibleWindowTapAction {
    /** Tap scrolls the window; a hyperlink needs a double tap. */
    SCROLL_HYPERLINK_ON_DOUBLE_TAP,

    /** Tap scrolls the window and a single tap activates a hyperlink. */
    SCROLL_HYPERLINK_ON_TAP,

    /** A single tap activates a hyperlink; tapping does not scroll. */
    HYPERLINK_ON_TAP_NO_DOUBLE,

    /** A hyperlink needs a double tap; tapping does not scroll. */
    HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL,
    ;

    /** Whether a single tap activates a hyperlink. */
    fun activatesOnSingleTap(): Boolean =
        this == SCROLL_HYPERLINK_ON_TAP || this == HYPERLINK_ON_TAP_NO_DOUBLE

    /** Whether a tap scrolls the Bible window. */
    fun scrollsBibleWindowByTap(): Boolean =
        this == SCROLL_HYPERLINK_ON_DOUBLE_TAP || this == SCROLL_HYPERLINK_ON_TAP

    /** Returns the value with [activatesOnSingleTap] replaced, [scrollsBibleWindowByTap] kept. */
    fun withActivatesOnSingleTap(singleTap: Boolean): BibleWindowTapAction = combined(singleTap, scrollsBibleWindowByTap())

    /** Returns the value with [scrollsBibleWindowByTap] replaced, [activatesOnSingleTap] kept. */
    fun withScrollBibleWindowByTap(scrollByTap: Boolean): BibleWindowTapAction = combined(activatesOnSingleTap(), scrollByTap)

    /**
     * For every value x, combined(x.activatesOnSingleTap(), x.scrollsBibleWindowByTap()) returns
     * x. The with* functions rely on this round trip.
     */
    companion object {
        /** The value for an explicit combination of the two facets. */
        fun combined(
            singleTapActivation: Boolean,
            scrollByTap: Boolean,
        ): BibleWindowTapAction = when {
            // Order matters. The both-true case must come first, or the next branch would map
            // (true, true) to HYPERLINK_ON_TAP_NO_DOUBLE.
            singleTapActivation && scrollByTap -> SCROLL_HYPERLINK_ON_TAP
            singleTapActivation -> HYPERLINK_ON_TAP_NO_DOUBLE
            scrollByTap -> SCROLL_HYPERLINK_ON_DOUBLE_TAP
            else -> HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL
        }

        /**
         * Maps a legacy touch-action code: `2` and `3` select the single-tap actions; any other value,
         * including `null`, gives [SCROLL_HYPERLINK_ON_DOUBLE_TAP].
         */
        fun fromLegacyTouchAction(value: Int?): BibleWindowTapAction = when (value) {
            // Code 2 means single tap without scrolling, and 3 means single tap with scrolling.
            // Any other code, even an unknown one, falls back to the scrolling double-tap default
            // rather than failing.
            2 -> HYPERLINK_ON_TAP_NO_DOUBLE
            3 -> SCROLL_HYPERLINK_ON_TAP
            else -> SCROLL_HYPERLINK_ON_DOUBLE_TAP
        }
    }
}
