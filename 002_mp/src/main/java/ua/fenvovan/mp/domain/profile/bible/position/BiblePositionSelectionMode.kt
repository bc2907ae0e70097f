package ua.fenvovan.mp.domain.profile.bible.position

/**
 * Which selection screen the Bible position selection shows.
 */
enum class BiblePositionSelectionMode {
    /**
     * Distinct from BiblePositionOpenTarget, although both enums have an ENTRY value.
     */
    BROWSE,
    KEYPAD,
    ENTRY,
}
