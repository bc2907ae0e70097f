/*
 * Collects the note paths inside one folder for the note window.
 */
package ua.fenvovan.mp.feature.note.window

import ua.fenvovan.mp.di.NoteWindowFeatureDependencies
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePath

private suspend fun listNotePathsInFolder(
    dependencies: NoteWindowFeatureDependencies,
    folder: String,
): List<NotePath> {
    // A failed listing is treated as an empty folder.
    val entries = runCatching { dependencies.noteRepository.listEntries(folder) }.getOrElse { emptyList() }
    // Folder entries are dropped, so the result holds only note paths, in the order the repository
    // returned them.
    return entries
        .filterIsInstance<FolderOrNoteEntry.NoteEntry>()
        .map { it.path }
}
