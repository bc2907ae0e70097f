package ua.fenvovan.mp.domain.profile.bible

/**
 * An action bound to a single quarter of the screen tap zone.
 */
enum class ScreenQuarterTapAction {
    NONE,
    NEXT_VERSE,
    PREVIOUS_VERSE,
    SCREEN_FORWARD,
    SCREEN_BACK;

    fun scrollsByVerse(): Boolean = this == NEXT_VERSE || this == PREVIOUS_VERSE

    /**
     * Returns 1 for forward, -1 for back and 0 for NONE. Verse and screen steps in the same
     * direction share a sign.
     */
    fun scrollDirection(): Int = when (this) {
        NONE -> 0
        NEXT_VERSE, SCREEN_FORWARD -> 1
        PREVIOUS_VERSE, SCREEN_BACK -> -1
    }
}
