/*
 * Hosts the notes search screen in Compose, linking a view model from the dependencies to the
 * screen and to the caller's callbacks. On entering composition it sends an Open event with the
 * initial query, folder path and note profile, then turns the view model's commands into caller
 * callbacks. Leaving composition sends Close.
 */
package ua.fenvovan.mp.feature.note.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.NotesSearchFeatureDependencies
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent

@Composable
fun NotesSearchHost(
    dependencies: NotesSearchFeatureDependencies,
    hostSize: IntSize,
    initialQuery: String = "",
    folderRelativePath: String = "",
    noteProfile: NoteProfileContent = NoteProfileContent.DEFAULT,
    onNoteProfileChanged: (NoteProfileContent) -> Unit = {},
    onNoteSelected: (NotePath?, String, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The view model is kept across recompositions and is rebuilt only when a different
    // dependencies instance arrives.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, so Open is sent once per entry into composition, and later changes to the
    // initial arguments are not sent again.
    LaunchedEffect(Unit) {
        viewModel.onEvent(
            NotesSearchUiEvent.Open(
                initialQuery = initialQuery,
                folderRelativePath = folderRelativePath,
                noteProfile = noteProfile,
            ),
        )
    }

    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is NotesSearchUiCommand.OpenNote -> {
                    onNoteSelected(command.path, command.query, command.occurrence)
                    // The selection is reported before dismissing, so the caller gets the note
                    // path, query and occurrence before the host is closed.
                    onDismiss()
                }

                is NotesSearchUiCommand.UpdateNoteProfile -> {
                    onNoteProfileChanged(command.noteProfile)
                }
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            viewModel.onEvent(NotesSearchUiEvent.Close)
        }
    }

    NotesSearchScreen(
        hostSize = hostSize,
        state = state,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
    )
}
