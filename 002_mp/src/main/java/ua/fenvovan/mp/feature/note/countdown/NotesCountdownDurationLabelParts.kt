package ua.fenvovan.mp.feature.note.countdown

/** Decomposed Duration label for the button: sign + hours + minutes plus the layout kind. */
data class NotesCountdownDurationLabelParts(
    val signPrefix: String,
    val hours: Long,
    val minutes: Long,
    val kind: NotesCountdownDurationLabelKind,
)
