package ua.fenvovan.mp.feature.note.countdown

/**
 * The kind of configuration dialog to show on top of the countdown.
 */
enum class NotesCountdownDialogKind {
    /**
     * Reordering these constants changes their ordinal values and comparison order.
     */
    TYPE,
    UNTIL,
    DURATION,
    CONFIRM_CANCEL,
}
