/*
 * State of the name dialog for creating a note or folder or renaming an entry, each holding the
 * typed draft and a name-taken flag.
 */
package ua.fenvovan.mp.feature.note.browser

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePaths

/** Вікно для назви: нова нотатка / нова папка / перейменування. */
sealed interface NoteListNamePrompt {
    val draftName: String
    val nameTaken: Boolean
    /**
     * Confirming is allowed only when NotePaths.isValidEntryName accepts the draft and nameTaken
     * is false.
     */
    val canConfirm: Boolean get() = NotePaths.isValidEntryName(draftName) && !nameTaken

    data class CreateNote(
        override val draftName: String = "",
        override val nameTaken: Boolean = false,
    ) : NoteListNamePrompt
    data class CreateFolder(
        override val draftName: String = "",
        override val nameTaken: Boolean = false,
    ) : NoteListNamePrompt
    data class Rename(
        val entry: FolderOrNoteEntry,
        override val draftName: String,
        override val nameTaken: Boolean = false,
    ) : NoteListNamePrompt
}
