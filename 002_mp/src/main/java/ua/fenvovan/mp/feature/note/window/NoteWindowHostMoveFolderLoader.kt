/*
 * Exposes the note repository as a suspending function that maps a folder string to its listed
 * entries.
 */
package ua.fenvovan.mp.feature.note.window

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NoteRepository

internal class NoteWindowHostMoveFolderLoader(
    private val repository: NoteRepository,
) : suspend (String) -> List<FolderOrNoteEntry> {
    override suspend fun invoke(folder: String) = repository.listEntries(folder)
}
