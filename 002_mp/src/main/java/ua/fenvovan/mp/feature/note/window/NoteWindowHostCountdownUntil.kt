/*
 * Starts a countdown that runs until a chosen clock time, labelled by a localized string holding
 * that hour and minute as formatted by NotesCountdownMath.formatClockTime.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import org.jetbrains.compose.resources.getString
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownDialogKind
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownMath
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_countdown_until

/**
 * The caller supplies durationMinutes already computed, and hour and minute only shape the label
 * text, not the countdown length.
 */
internal suspend fun noteWindowHostCountdownUntil(
    hour: Int,
    minute: Int,
    durationMinutes: Int,
    actions: NoteWindowHostActions,
    noteProfile: NoteProfileContent,
    countdownDialog: MutableState<NotesCountdownDialogKind?>,
) {
    val info =
        getString(
            Res.string.label_countdown_until,
            NotesCountdownMath.formatClockTime(hour, minute),
        )
    startCountdown(actions, noteProfile, countdownDialog, info, durationMinutes)
}
