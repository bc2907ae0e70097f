/*
 * Finds the character offset of the chosen match of a query in a note's plain search text, then
 * hands that offset to the overlay paired with the window to focus. The offset is counted in the
 * text that plainTextForSearch returns, not in the stored content.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.note.NotesSearchEngine

internal suspend fun WorkspaceOverlayContext.focusNotesSearchOccurrence(
    path: NotePath,
    query: String,
    occurrence: Int,
    focusWindowId: String,
) {
    val note = dependencies.noteWindow.noteRepository.readNote(path)
    // A missing note is searched as empty text, and its HTML flag then comes from the path.
    val plain = NotesSearchEngine.plainTextForSearch(
        content = note?.content.orEmpty(),
        isHtml = note?.isHtml ?: path.isHtml,
    )
    val offset = NotesSearchEngine.plainTextOffsetOfOccurrence(
        plainText = plain,
        query = query,
        occurrence = occurrence,
    )
    // If that occurrence is not found, the pending focus is left unchanged.
    if (offset != null) {
        onPendingNotesSearchFocusChange(focusWindowId to offset)
    }
}
