/*
 * Private state for naming a new note or folder; only a folder draft defaults to empty.
 */
package ua.fenvovan.mp.feature.note.window

private sealed interface NoteWindowNamePrompt {
    val draftName: String

    data class CreateNote(override val draftName: String) : NoteWindowNamePrompt

    data class CreateFolder(override val draftName: String = "") : NoteWindowNamePrompt
}
