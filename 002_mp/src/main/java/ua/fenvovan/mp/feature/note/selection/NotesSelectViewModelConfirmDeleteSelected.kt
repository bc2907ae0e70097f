/*
 * Deletes the confirmed entries one at a time through the repository. The first exception stops
 * the loop, and the state is updated once afterwards. On success, the selection and dialog are
 * cleared and the listing is reloaded. On failure, only the dialog is closed and an error is
 * shown.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

internal suspend fun NotesSelectViewModel.confirmDeleteSelected(confirm: NotesSelectDeleteConfirm) {
    // Entries deleted before a failure stay deleted, because no rollback is done.
    val failure = try {
        confirm.entries.forEach { entry ->
            when (entry) {
                is FolderOrNoteEntry.Folder -> repository.deleteFolder(entry.relativePath)
                is FolderOrNoteEntry.NoteEntry -> repository.deleteNote(entry.path)
            }
        }
        null
    } catch (throwable: Throwable) {
        throwable
    }
    if (failure == null) {
        updateState {
            it.copy(
                selectedRelativePaths = emptySet(),
                deleteConfirm = null,
            )
        }
        reload()
        refreshCanShowTemplate()
    } else {
        // The selection is kept here, so the entries that were not deleted remain selected.
        updateState {
            it.copy(
                deleteConfirm = null,
                errorMessage = failure.message ?: "Could not delete",
            )
        }
    }
}
