/*
 * Holds a list of folders alongside the count of matching folders and the total folder count.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

data class NotesSelectFolderListResult(
    val folders: List<FolderOrNoteEntry.Folder>,
    val matchingFoldersCount: Int,
    val totalFoldersCount: Int,
)
