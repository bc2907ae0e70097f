/*
 * Commands from the notes search screen: replace the note profile, or open a note at a numbered
 * match of the query.
 */
package ua.fenvovan.mp.feature.note.search

import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent

sealed interface NotesSearchUiCommand {
    data class UpdateNoteProfile(val noteProfile: NoteProfileContent) : NotesSearchUiCommand
    data class OpenNote(val path: NotePath, val query: String, val occurrence: Int) :
        NotesSearchUiCommand
}
