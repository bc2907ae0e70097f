/*
 * A sealed set of three name prompts: create note, create folder and rename. Each variant carries
 * a draft name and a taken flag, and all of them share one confirmation rule.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePaths

sealed interface NotesSelectNamePrompt {

    val draftName: String
    /**
     * Defaults to false in every variant.
     */
    val nameTaken: Boolean

    /**
     * Confirming needs both a name that NotePaths accepts and a false taken flag, so a valid name
     * that is already in use stays blocked.
     */
    val canConfirm: Boolean
        get() = NotePaths.isValidEntryName(draftName) && !nameTaken

    /** Create a new note. */
    data class CreateNote(
        override val draftName: String,
        override val nameTaken: Boolean = false,
    ) : NotesSelectNamePrompt

    /** Create a new subfolder. */
    data class CreateFolder(
        override val draftName: String = "",
        override val nameTaken: Boolean = false,
    ) : NotesSelectNamePrompt

    /** Rename an existing entry. */
    data class Rename(
        val entry: FolderOrNoteEntry,
        override val draftName: String,
        override val nameTaken: Boolean = false,
    ) : NotesSelectNamePrompt
}
