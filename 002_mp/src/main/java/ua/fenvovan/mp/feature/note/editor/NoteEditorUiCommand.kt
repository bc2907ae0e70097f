/*
 * Two command kinds: a note path change with its folderRelativePath, and back navigation carrying
 * only folderRelativePath.
 */
package ua.fenvovan.mp.feature.note.editor

import ua.fenvovan.mp.domain.note.NotePath

sealed interface NoteEditorUiCommand {

    data class NotePathChanged(
        val path: NotePath,
        val folderRelativePath: String,
    ) : NoteEditorUiCommand

    data class NavigateBack(
        val folderRelativePath: String,
    ) : NoteEditorUiCommand
}
