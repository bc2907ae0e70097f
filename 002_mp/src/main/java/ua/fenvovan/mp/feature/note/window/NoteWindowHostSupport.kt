/*
 * Provides helpers the note window calls for work that touches several pieces of its state:
 * starting, hiding and labelling the daily reading countdown, searching within a note, and sharing
 * a note. They take the caller's MutableState holders and write to them directly, so the
 * composable's own remembered state stays the only state. The three find helpers share one
 * debounce Job holder, and each cancels any search still waiting before doing its own work. The
 * share helpers close the dialog and send SaveNow before anything is shared.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.di.NoteWindowFeatureDependencies
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.domain.note.NotesSearchEngine
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownDialogKind
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownDurationLabelKind
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownMath
import ua.fenvovan.mp.feature.note.editor.NoteEditorUiEvent
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel
import ua.fenvovan.mp.feature.note.find.FindInNoteTextState
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_duration_hours
import ua.fenvovan.mp.shared.generated.resources.label_duration_hours_and_minutes
import ua.fenvovan.mp.shared.generated.resources.label_duration_minutes

/** Typing pauses this long before the note is searched again. */
private const val FIND_QUERY_DEBOUNCE_MILLIS = 300L

/** Saves the open note, then opens the notes selection. */
internal fun openNotesSelect(
    scope: CoroutineScope,
    editorViewModel: NoteEditorViewModel,
    actions: NoteWindowHostActions,
) {
    // Launched so that SaveNow is sent before the selection opens.
    scope.launch {
        editorViewModel.onEvent(NoteEditorUiEvent.SaveNow)
        actions.onOpenNotesSelect()
    }
}

/** Starts a countdown of [durationMinutes] labelled [info] and remembers the duration. */
internal fun startCountdown(
    actions: NoteWindowHostActions,
    noteProfile: NoteProfileContent,
    countdownDialog: MutableState<NotesCountdownDialogKind?>,
    info: String,
    durationMinutes: Int,
) {
    // The dialog closes first. Then the end time is reported and the duration is stored in the
    // profile, where the countdown dialogs read their initial values next time.
    countdownDialog.value = null
    val endTimeMs = NotesCountdownMath.endTimeFromDurationMinutes(System.currentTimeMillis(), durationMinutes)
    actions.onCountdownChanged(info, endTimeMs)
    actions.onNoteProfileChanged(noteProfile.copy(notesCountdownMinutes = durationMinutes))
}

/**
 * A running countdown is ended only after the user confirms; an expired or absent one is removed
 * at once.
 */
internal fun requestHideCountdown(
    countdownActive: Boolean,
    countdownMinutesLeft: MutableState<Long?>,
    actions: NoteWindowHostActions,
    countdownDialog: MutableState<NotesCountdownDialogKind?>,
    pendingCloseAfterCountdownConfirm: MutableState<Boolean>,
) {
    val minutesLeft = countdownMinutesLeft.value
    // Minutes that are still null, before the first refresh, count as not running, so the
    // countdown is removed without asking.
    if (countdownActive && minutesLeft != null && !NotesCountdownMath.isExpired(minutesLeft)) {
        // The flag is set together with the dialog; its confirm and its dismiss both clear it.
        pendingCloseAfterCountdownConfirm.value = true
        countdownDialog.value = NotesCountdownDialogKind.CONFIRM_CANCEL
    } else {
        countdownMinutesLeft.value = null
        // An empty text and an end time of 0 mark that no countdown runs.
        actions.onCountdownChanged("", 0L)
    }
}

/** The remaining time as a localized duration, as the countdown banner shows it. */
internal suspend fun formatCountdownRemainingLabel(minutesLeft: Long): String {
    val parts = NotesCountdownMath.durationLabelParts(minutesLeft, cutMinutesIfZero = false)
    // The kind decides which localized template is filled; hours and minutes are converted to Int
    // for it.
    val durationLabel = when (parts.kind) {
        NotesCountdownDurationLabelKind.MINUTES_ONLY ->
            getString(Res.string.label_duration_minutes, parts.minutes.toInt())
        NotesCountdownDurationLabelKind.HOURS_ONLY ->
            getString(Res.string.label_duration_hours, parts.hours.toInt())
        NotesCountdownDurationLabelKind.HOURS_AND_MINUTES ->
            getString(Res.string.label_duration_hours_and_minutes, parts.hours.toInt(), parts.minutes.toInt())
    }
    // The sign prefix from the math is prepended as given.
    return parts.signPrefix + durationLabel
}

/** Shows the typed query at once and searches the note once typing pauses. */
internal fun applyFindQuery(
    scope: CoroutineScope,
    findQueryDebounceJob: MutableState<Job?>,
    findPlainText: String,
    findInNote: MutableState<FindInNoteTextState>,
    query: String,
) {
    // Each keystroke cancels the search still waiting, so only the last query is searched; typing
    // three letters in quick succession runs one search, 300 ms after the last.
    findQueryDebounceJob.value?.cancel()
    // The field shows the new text at once, while the matches stay from the previous search until
    // the delayed one runs.
    findInNote.value = findInNote.value.copy(query = query)
    findQueryDebounceJob.value = scope.launch {
        delay(FIND_QUERY_DEBOUNCE_MILLIS)
        findInNote.value = findInNote.value.withQuery(query, findPlainText)
    }
}

internal fun applyFindOption(
    findPlainText: String,
    findQueryDebounceJob: MutableState<Job?>,
    findInNote: MutableState<FindInNoteTextState>,
    option: FindInBibleBookOption,
) {
    // An option change searches at once: any waiting search is dropped, and the current query is
    // searched again before the option is toggled against the same text.
    findQueryDebounceJob.value?.cancel()
    findQueryDebounceJob.value = null
    findInNote.value = findInNote.value
        .withQuery(findInNote.value.query, findPlainText)
        .withOptionToggled(option, findPlainText)
}

/** Submitting the query already searched moves to the next match; a new query searches at once. */
internal fun submitFindQuery(
    findPlainText: String,
    findQueryDebounceJob: MutableState<Job?>,
    findInNote: MutableState<FindInNoteTextState>,
    query: String,
) {
    // True while a typed query is still waiting to be searched; it has to be read before the
    // cancel below.
    val searchPending = findQueryDebounceJob.value?.isActive == true
    findQueryDebounceJob.value?.cancel()
    findQueryDebounceJob.value = null
    val current = findInNote.value
    // Suppose "grace" was already searched and has four matches: submitting "grace" again steps to
    // the next match. Submitting it within 300 ms of typing it, or when it has no matches,
    // searches afresh.
    findInNote.value = if (!searchPending && query == current.query && current.matches.isNotEmpty()) {
        current.goToNext()
    } else {
        current.withQuery(query, findPlainText)
    }
}

/** Saves the note, then shares its text. */
internal fun shareNoteAsText(
    scope: CoroutineScope,
    shareDialogVisible: MutableState<Boolean>,
    editorViewModel: NoteEditorViewModel,
    dependencies: NoteWindowFeatureDependencies,
    shareSubject: String,
) {
    shareDialogVisible.value = false
    editorViewModel.onEvent(NoteEditorUiEvent.SaveNow)
    // The text shared is the view model's state as read right after SaveNow is sent, turned into
    // plain text when the note is HTML.
    val state = editorViewModel.state.value
    scope.launch {
        dependencies.textShare.shareText(NotesSearchEngine.plainTextForSearch(state.content, state.isHtml), shareSubject)
    }
}

/** Saves the note, then shares its stored file. */
internal fun shareNoteAsFile(
    scope: CoroutineScope,
    shareDialogVisible: MutableState<Boolean>,
    editorViewModel: NoteEditorViewModel,
    notePath: NotePath,
    dependencies: NoteWindowFeatureDependencies,
    shareSubject: String,
    shareBody: String,
) {
    shareDialogVisible.value = false
    editorViewModel.onEvent(NoteEditorUiEvent.SaveNow)
    scope.launch {
        // The stored note is read from the repository. If the read fails or finds nothing, nothing
        // is shared, and the dialog is already closed.
        val note = runCatching { dependencies.noteRepository.readNote(notePath) }.getOrNull() ?: return@launch
        // The file name is the last path segment plus the suffix for the note's format; a path
        // "folder/psalms" gives "psalms" followed by that suffix.
        val fileName = notePath.normalizedRelativePath.substringAfterLast('/') + NotePaths.suffixFor(note.isHtml)
        dependencies.textShare.shareWithAttachment(
            subject = shareSubject,
            body = shareBody,
            attachment = ShareAttachment(
                fileName = fileName,
                mimeType = if (note.isHtml) "text/html" else "text/plain",
                bytes = note.content.encodeToByteArray(),
            ),
        )
    }
}
