package ua.fenvovan.mp.feature.note.window

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.di.NoteWindowFeatureDependencies
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel

internal suspend fun noteWindowHostNoteDeleted(
    deleted: NotePath,
    actions: NoteWindowHostActions,
    dependencies: NoteWindowFeatureDependencies,
    scope: CoroutineScope,
    editorViewModel: NoteEditorViewModel,
) {
    // The draft is flushed before deletion so its pending write lands while the note still exists;
    // a failure in either step leaves the current note in place and skips navigation.
    runCatching {
        dependencies.draftRegistry.sessionOrNull(deleted)?.flush(true)
        dependencies.noteRepository.deleteNote(deleted)
    }.onFailure { if (it is CancellationException) throw it else return }
    // Open the next note of the same folder, or fall back to the notes selection.
    val folder = deleted.parentFolderRelativePath
    // A listing failure counts as an empty folder. Subfolders are skipped, so only notes qualify.
    val remaining =
        runCatching { dependencies.noteRepository.listEntries(folder) }
            .getOrDefault(emptyList())
            .filterIsInstance<FolderOrNoteEntry.NoteEntry>()
    val next = remaining.firstOrNull()?.path
    if (next != null) {
        actions.onNoteOpened(next.normalizedRelativePath, next.parentFolderRelativePath)
    } else {
        actions.onNoteClosed(folder)
        openNotesSelect(scope, editorViewModel, actions)
    }
}
