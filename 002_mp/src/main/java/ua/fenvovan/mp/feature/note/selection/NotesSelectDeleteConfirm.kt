package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

/** [entries] - папки і нотатки, щоб видалити. */
data class NotesSelectDeleteConfirm(val entries: List<FolderOrNoteEntry>)
