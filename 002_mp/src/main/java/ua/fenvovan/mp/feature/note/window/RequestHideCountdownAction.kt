/*
 * Turns requestHideCountdown into a no-argument action, capturing whether a countdown runs, the
 * minutes left, the host actions, the dialog slot and the pending-close flag.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownDialogKind

private class RequestHideCountdownAction(
    private val countdownActive: Boolean,
    private val countdownMinutesLeft: MutableState<Long?>,
    private val actions: NoteWindowHostActions,
    private val countdownDialog: MutableState<NotesCountdownDialogKind?>,
    private val pendingCloseAfterCountdownConfirm: MutableState<Boolean>,
) : (() -> Unit) {
    /**
     * Named arguments keep the five captured values matched to their parameters.
     */
    override fun invoke() = requestHideCountdown(
        countdownActive = countdownActive,
        countdownMinutesLeft = countdownMinutesLeft,
        actions = actions,
        countdownDialog = countdownDialog,
        pendingCloseAfterCountdownConfirm = pendingCloseAfterCountdownConfirm,
    )
}
