/*
 * Sealed command set for the note list UI: open a folder, or open a note within its folder.
 */
package ua.fenvovan.mp.feature.note.browser

import ua.fenvovan.mp.domain.note.NotePath

sealed interface NoteListUiCommand {
    data class OpenFolder(val folderRelativePath: String) : NoteListUiCommand

    /**
     * Optional plain text defaults to null, so callers may omit it.
     */
    data class OpenNote(
        val path: NotePath,
        val folderRelativePath: String,
        val pendingAppendPlainText: String? = null,
    ) : NoteListUiCommand
}
