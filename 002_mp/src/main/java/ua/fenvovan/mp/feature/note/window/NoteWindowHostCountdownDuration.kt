/*
 * Starts a countdown lasting a given number of minutes, labelled by a localized string built from
 * that duration as formatted by formatCountdownRemainingLabel.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import org.jetbrains.compose.resources.getString
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownDialogKind
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_countdown_duration

/**
 * The same durationMinutes value feeds both the label text and the countdown itself.
 */
internal suspend fun noteWindowHostCountdownDuration(
    durationMinutes: Int,
    actions: NoteWindowHostActions,
    noteProfile: NoteProfileContent,
    countdownDialog: MutableState<NotesCountdownDialogKind?>,
) {
    // getString suspends while resolving the resource, so this function must run inside a
    // coroutine.
    val info =
        getString(
            Res.string.label_countdown_duration,
            formatCountdownRemainingLabel(durationMinutes.toLong()),
        )
    startCountdown(actions, noteProfile, countdownDialog, info, durationMinutes)
}
