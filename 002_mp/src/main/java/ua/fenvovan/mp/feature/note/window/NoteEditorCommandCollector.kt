/*
 * Reacts to one-shot commands from the note editor's view model. Back navigation asks the editor
 * to save before handing control to the host. A path change records the new path in shared window
 * state and tells the host which note and folder are open.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.feature.note.editor.NoteEditorUiCommand
import ua.fenvovan.mp.feature.note.editor.NoteEditorUiEvent
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel

internal class NoteEditorCommandCollector(
    private val editorViewModel: NoteEditorViewModel,
    private val actions: NoteWindowHostActions,
    private val localEnterEditModeRelativePath: MutableState<String>,
    private val resolvedPath: MutableState<NotePath?>,
) : FlowCollector<NoteEditorUiCommand> {
    override suspend fun emit(command: NoteEditorUiCommand) {
        when (command) {
            is NoteEditorUiCommand.NavigateBack -> {
                editorViewModel.onEvent(NoteEditorUiEvent.SaveNow)
                actions.onOpenNotesSelect()
            }
            is NoteEditorUiCommand.NotePathChanged -> {
                // Read-only notes leave the edit-mode path untouched, so the stored edit-mode path
                // only ever names a note that was opened for editing.
                if (!editorViewModel.state.value.isReadOnly) {
                    localEnterEditModeRelativePath.value = command.path.normalizedRelativePath
                }
                resolvedPath.value = command.path
                actions.onNoteOpened(command.path.normalizedRelativePath, command.folderRelativePath)
            }
        }
    }
}
