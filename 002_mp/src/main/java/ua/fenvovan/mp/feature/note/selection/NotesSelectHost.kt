/*
 * Shows the note-selection screen for one window and connects it to the caller. It gets a view
 * model for that window, sends it an Open event when the folder or current note changes, and
 * renders its state. One-off commands from the view model become calls to the caller's callbacks.
 */
package ua.fenvovan.mp.feature.note.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.NotesSelectFeatureDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent

@Composable
public fun NotesSelectHost(
    dependencies: NotesSelectFeatureDependencies,
    hostSize: IntSize,
    windowId: String,
    folderRelativePath: String,
    currentNoteRelativePath: String?,
    noteProfile: NoteProfileContent,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onNoteOpened: (path: String, folderRelativePath: String, isNew: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on windowId, so each window gets its own view model from the dependencies instead of
    // sharing one.
    val viewModel = remember(dependencies, windowId) {
        dependencies.viewModelForWindow(windowId)
    }
    val state by viewModel.state.collectAsState()
    // The command collector below outlives recompositions, so it reads the latest prefs and
    // callbacks through these.
    val currentProfilePrefs by rememberUpdatedState(profilePrefs)
    val currentOnProfilePrefsChanged by rememberUpdatedState(onProfilePrefsChanged)
    val currentOnNoteOpened by rememberUpdatedState(onNoteOpened)
    val currentOnDismiss by rememberUpdatedState(onDismiss)

    // noteProfile is not a key, so a new profile alone does not send Open again. The latest
    // profile is only passed when the window, folder or current note changes.
    LaunchedEffect(windowId, folderRelativePath, currentNoteRelativePath) {
        viewModel.onEvent(
            NotesSelectUiEvent.Open(
                folderRelativePath = folderRelativePath,
                currentNoteRelativePath = currentNoteRelativePath,
                noteProfile = noteProfile,
            ),
        )
    }

    // Keyed only on the view model, so collection keeps running across recompositions and restarts
    // only when the view model changes.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                NotesSelectUiCommand.Dismiss -> currentOnDismiss()
                is NotesSelectUiCommand.OpenNote -> {
                    currentOnNoteOpened(
                        command.path.normalizedRelativePath,
                        command.folderRelativePath,
                        command.isNew,
                    )
                    // The caller learns of the opened note before the selector is dismissed.
                    currentOnDismiss()
                }
                is NotesSelectUiCommand.UpdateNoteProfile -> {
                    // Only the note part is replaced, so the other fields of the latest prefs stay
                    // as they are.
                    currentOnProfilePrefsChanged(currentProfilePrefs.copy(note = command.noteProfile))
                }
            }
        }
    }

    NotesSelectScreen(
        state = state,
        hostSize = hostSize,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
    )
}
