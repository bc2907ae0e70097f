/*
 * Pairs a folder or note entry with the name the selection list shows for it.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

public data class NotesSelectListItem(
    val entry: FolderOrNoteEntry,
    val displayName: String,
)
