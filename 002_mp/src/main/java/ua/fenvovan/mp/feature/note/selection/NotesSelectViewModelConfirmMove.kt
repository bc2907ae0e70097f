/*
 * Moves the selected entries into a target folder. It first checks that none of them would land on
 * an existing path, and any clash aborts the move before anything is changed. During the moves it
 * tracks the open note's path, so the reload can show that note at its new location. Any exception
 * closes the dialog and reports an error.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePaths

/**
 * Performs the confirmed move of the selected entries into [target].
 */
internal suspend fun NotesSelectViewModel.confirmMove(
    selected: List<FolderOrNoteEntry>,
    target: String,
    state: NotesSelectUiState,
) {
    try {
        // Each destination is the target joined with the entry's title, and the ones that already
        // exist in the repository are collected.
        val conflicts = selected.mapNotNull { entry ->
            val destination = NotePaths.childRelativePath(
                target,
                NotePaths.titleFromRelativePath(entry.relativePath),
            )
            destination.takeIf { repository.existsNoteOrFolder(it) }
        }
        // Stopping here before the first move means a clash never leaves the selection partly
        // moved.
        if (conflicts.isNotEmpty()) {
            updateState { it.copy(moveDialog = null, moveConflictPaths = conflicts) }
            return
        }
        var currentRelativePath = state.currentNoteRelativePath
        selected.forEach { entry ->
            when (entry) {
                is FolderOrNoteEntry.NoteEntry -> {
                    val moved = repository.moveNote(entry.path, target)
                    // If the moved note is the one open, follow it to its new path.
                    if (entry.relativePath == currentRelativePath) {
                        currentRelativePath = moved.normalizedRelativePath
                    }
                }
                is FolderOrNoteEntry.Folder -> {
                    val newPrefix = repository.moveFolder(entry.relativePath, target)
                    val oldPrefix = entry.relativePath
                    val c = currentRelativePath
                    // Keep the open note pointing at its new location inside the moved folder
                    if (c != null && (c == oldPrefix || c.startsWith("$oldPrefix/"))) {
                        // Because of the startsWith check, the first match is the leading prefix.
                        // For example, old "a/b", new "x/b" and open "a/b/n" give "x/b/n".
                        currentRelativePath = c.replaceFirst(oldPrefix, newPrefix)
                    }
                }
            }
        }
        updateState {
            it.copy(
                target,
                currentNoteRelativePath = currentRelativePath,
                selectedRelativePaths = emptySet(),
                moveDialog = null,
            )
        }
        reload(requestedPathToShow = currentRelativePath)
    } catch (throwable: Throwable) {
        updateState {
            it.copy(
                moveDialog = null,
                errorMessage = throwable.message ?: "Could not move",
            )
        }
    }
}
