/*
 * Exposes the repository's listEntries as a suspending function value that takes one string.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

internal fun NotesSelectViewModel.reloadEntries(): suspend (String) -> List<FolderOrNoteEntry> = repository::listEntries
