/*
 * Moves the draft session to another folder; a changed path rekeys the draft registry, rebinds the
 * editor and notifies the UI, while a failure becomes an error message in state.
 */
package ua.fenvovan.mp.feature.note.editor

import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.feature.note.draft.NoteDraftSession

private suspend fun NoteEditorViewModel.moveNoteToFolder(
    session: NoteDraftSession,
    targetFolderRelativePath: String,
    path: NotePath,
) {
    runCatching {
        val moved = session.moveTo(targetFolderRelativePath)
        // An equal path means nothing moved, so the rekey and the UI command are skipped.
        if (moved != path) {
            draftRegistry.rekey(path, moved)
            boundPathKey = moved.normalizedRelativePath
            commandsChannel.trySend(
                NoteEditorUiCommand.NotePathChanged(
                    path = moved,
                    folderRelativePath = moved.parentFolderRelativePath,
                ),
            )
        }
    }.onFailure { error ->
        updateState {
            it.copy(errorMessage = error.message ?: "Failed to move note")
        }
    }
}
