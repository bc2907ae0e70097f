package ua.fenvovan.mp.domain.profile.bible.position

/**
 * Tap/long-press semantics for the Bible position buttons. The four
 * combinations let the user swap which gesture opens the selection and
 * which opens the entry.
 */
enum class BiblePositionButtonAction {
    TAP_SELECT_LONG_ENTRY,
    TAP_ENTRY_LONG_SELECT,
    TAP_SELECT,
    TAP_ENTRY,
    ;

    /** What a single tap opens. */
    fun actionForTap(): BiblePositionOpenTarget = when (this) {
        // Every constant maps here, so a tap always has a target.
        TAP_SELECT_LONG_ENTRY, TAP_SELECT -> BiblePositionOpenTarget.SELECTION
        TAP_ENTRY_LONG_SELECT, TAP_ENTRY -> BiblePositionOpenTarget.ENTRY
    }

    /** What a long press opens (null when long-press is not assigned an action). */
    fun actionForLongPress(): BiblePositionOpenTarget? = when (this) {
        TAP_SELECT_LONG_ENTRY -> BiblePositionOpenTarget.ENTRY
        TAP_ENTRY_LONG_SELECT -> BiblePositionOpenTarget.SELECTION
        // Callers must handle null, because these two constants give long press no action.
        TAP_SELECT, TAP_ENTRY -> null
    }
}
