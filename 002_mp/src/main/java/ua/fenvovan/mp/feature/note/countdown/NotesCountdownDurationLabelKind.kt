package ua.fenvovan.mp.feature.note.countdown

/** Which layout the Duration button label uses. */
enum class NotesCountdownDurationLabelKind {
    /** Sign + minutes only, used when the hours are zero. */
    MINUTES_ONLY,
    /** Sign + hours only, used when [NotesCountdownDurationLabelParts.minutes] is zero and may be cut. */
    HOURS_ONLY,
    /** Sign + hours + minutes. */
    HOURS_AND_MINUTES,
}
