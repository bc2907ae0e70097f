/*
 * Sealed, so a when over the three commands (open a note, dismiss, update the note profile) can be
 * exhaustive without an else branch.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent

sealed interface NotesSelectUiCommand {
  /**
   * isNew defaults to false, so callers may omit it.
   */
  data class OpenNote(
    val path: NotePath,
    val folderRelativePath: String,
    val isNew: Boolean = false,
  ) : NotesSelectUiCommand

  data object Dismiss : NotesSelectUiCommand

  data class UpdateNoteProfile(
    val noteProfile: NoteProfileContent,
  ) : NotesSelectUiCommand
}
