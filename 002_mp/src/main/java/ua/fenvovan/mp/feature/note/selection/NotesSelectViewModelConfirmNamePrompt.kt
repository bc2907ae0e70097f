/*
 * Carries out a confirmed name prompt: it builds a child path under the given folder and creates a
 * note or folder, or renames an existing note or folder entry, through the repository. Every
 * successful branch clears namePrompt in state. Creating a note then sends an open command, while
 * the other branches call reload. Any throwable is caught and shown as errorMessage, and
 * namePrompt is left unchanged.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePaths

internal suspend fun NotesSelectViewModel.confirmNamePrompt(prompt: NotesSelectNamePrompt, folder: String, name: String) {
    try {
        when (prompt) {
            is NotesSelectNamePrompt.CreateNote -> {
                // The new note uses the profile's template path, and the editor opens with the
                // path the repository returns, not the one composed here.
                val path = NotePaths.childRelativePath(folder, name).let { relativePath -> repository.createNote(relativePath, noteProfile.notesTemplateRelativePath) }
                updateState {
                    it.copy(
                        namePrompt = null
                    )
                }
                // trySend does not suspend, and its result is ignored, so a command the channel
                // cannot accept is dropped without an error.
                commandsChannel.trySend(NotesSelectUiCommand.OpenNote(path, folder, isNew = true))
            }

            is NotesSelectNamePrompt.CreateFolder -> {
                NotePaths.childRelativePath(folder, name).let { relativePath -> repository.createFolder(relativePath) }
                updateState {
                    it.copy(
                        namePrompt = null
                    )
                }
                reload(clearSelection = true)
            }

            is NotesSelectNamePrompt.Rename -> {
                when (val entry = prompt.entry) {
                    is FolderOrNoteEntry.NoteEntry -> {
                        val renamedPath = repository.renameNote(entry.path, name)
                        updateState {
                            it.copy(
                                namePrompt = null,
                                currentNoteRelativePath = renamedPath.normalizedRelativePath,
                                selectedRelativePaths = emptySet()
                            )
                        }
                        // The current note path is set to the renamed path before reload, which
                        // then shows that entry.
                        reload(requestedPathToShow = renamedPath.normalizedRelativePath)
                    }

                    is FolderOrNoteEntry.Folder -> {
                        val renamedPath = repository.renameFolder(entry.relativePath, name)
                        updateState {
                            it.copy(
                                namePrompt = null,
                                currentNoteRelativePath = renamedPath,
                                selectedRelativePaths = emptySet()
                            )
                        }
                        reload(requestedPathToShow = renamedPath, clearSelection = true)
                    }
                }
            }
        }
    } catch (t: Throwable) {
        updateState {
            it.copy(
                errorMessage = t.message ?: "Could not complete the action"
            )
        }
    }
}
