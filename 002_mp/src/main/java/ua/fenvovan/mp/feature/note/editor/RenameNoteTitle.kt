/*
 * Renames the note through its draft session, then rekeys the draft registry and rebinds the
 * editor to the new path before notifying the UI; on failure it restores the old title and shows
 * the error.
 */
package ua.fenvovan.mp.feature.note.editor

import kotlin.coroutines.cancellation.CancellationException
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.feature.note.draft.NoteDraftSession

private suspend fun NoteEditorViewModel.renameNoteTitle(
    session: NoteDraftSession,
    newTitle: String,
    path: NotePath,
) {
    runCatching {
        val renamed = session.rename(newTitle)
        // Unlike a folder move, the registry is rekeyed even when the renamed path equals the old
        // one.
        draftRegistry.rekey(path, renamed)
        boundPathKey = renamed.normalizedRelativePath
        editingTitleLocally = false
        // Tell the UI about the note's new path.
        commandsChannel.trySend(
            NoteEditorUiCommand.NotePathChanged(
                path = renamed,
                folderRelativePath = renamed.parentFolderRelativePath,
            ),
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        editingTitleLocally = false
        // Put the old title back and show the error.
        updateState {
            it.copy(
                title = path.title,
                errorMessage = error.message ?: "Failed to rename note",
            )
        }
    }
}
