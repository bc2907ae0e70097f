package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePaths

/**
 * Any failure is caught and shown as the state error. The prompt is cleared only on success, so it
 * stays open after a failure.
 */
internal suspend fun NotesSelectViewModel.confirmNamePrompt(prompt: NotesSelectNamePrompt, folder: String, name: String) {
    try {
        when (prompt) {
            is NotesSelectNamePrompt.CreateNote -> {
                // The note is opened at the path that createNote returns, not at the relative path
                // built from the typed name.
                val path = NotePaths.childRelativePath(folder, name).let { relativePath -> repository.createNote(relativePath, noteProfile.notesTemplateRelativePath) }
                updateState {
                    copy(
                        namePrompt = null
                    )
                }
                commandsChannel.trySend(NotesSelectUiCommand.OpenNote(path, folder, initialEditMode = true))
            }

            is NotesSelectNamePrompt.CreateFolder -> {
                NotePaths.childRelativePath(folder, name).let { relativePath -> repository.createFolder(relativePath) }
                updateState {
                    copy(
                        namePrompt = null
                    )
                }
                reload(clearSelection = true)
            }

            is NotesSelectNamePrompt.Rename -> {
                when (val entry = prompt.entry) {
                    is FolderOrNoteEntry.NoteEntry -> {
                        // Selection and reload use the normalized form of the returned path rather
                        // than the typed name.
                        val renamedPath = repository.renameNote(entry.path, name)
                        updateState {
                            copy(
                                namePrompt = null,
                                selectedNotePath = renamedPath.normalizedRelativePath,
                                checkedPaths = emptySet()
                            )
                        }
                        reload(selectedPath = renamedPath.normalizedRelativePath)
                    }

                    is FolderOrNoteEntry.Folder -> {
                        val renamedPath = repository.renameFolder(entry.relativePath, name)
                        updateState {
                            copy(
                                namePrompt = null,
                                selectedNotePath = renamedPath,
                                checkedPaths = emptySet()
                            )
                        }
                        // Unlike the note branch, this reload also passes clearSelection = true.
                        reload(selectedPath = renamedPath, clearSelection = true)
                    }
                }
            }
        }
    } catch (t: Throwable) {
        updateState {
            copy(
                error = t.message ?: "Could not complete the action"
            )
        }
    }
}
