/*
 * Extensions that copy a name prompt of any of its three kinds, changing either the draft name or
 * the taken flag.
 */
package ua.fenvovan.mp.feature.note.browser

/**
 * Setting a draft always resets nameTaken to false, so a flag set for an earlier name never sticks
 * to the new one.
 */
internal fun NoteListNamePrompt.withDraft(name: String): NoteListNamePrompt =
    when (this) {
        is NoteListNamePrompt.CreateNote -> copy(draftName = name, nameTaken = false)
        is NoteListNamePrompt.CreateFolder -> copy(draftName = name, nameTaken = false)
        is NoteListNamePrompt.Rename -> copy(draftName = name, nameTaken = false)
    }

/**
 * Keeps draftName as is and replaces only the flag.
 */
internal fun NoteListNamePrompt.withNameTaken(taken: Boolean): NoteListNamePrompt =
    when (this) {
        is NoteListNamePrompt.CreateNote -> copy(nameTaken = taken)
        is NoteListNamePrompt.CreateFolder -> copy(nameTaken = taken)
        is NoteListNamePrompt.Rename -> copy(nameTaken = taken)
    }
