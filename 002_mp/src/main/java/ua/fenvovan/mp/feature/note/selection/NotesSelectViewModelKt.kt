@file:JvmName("NotesSelectViewModelKt")

package ua.fenvovan.mp.feature.note.selection

// Returns a copy with the draft name updated and the name-taken flag cleared (pure).
internal fun NotesSelectNamePrompt.withDraft(name: String): NotesSelectNamePrompt =
    when (val p = this) {
        is NotesSelectNamePrompt.CreateNote -> p.copy(draftName = name, nameTaken = false)
        is NotesSelectNamePrompt.CreateFolder -> p.copy(draftName = name, nameTaken = false)
        is NotesSelectNamePrompt.Rename -> p.copy(draftName = name, nameTaken = false)
    }

// Returns a copy with the name-taken flag set (pure).
internal fun NotesSelectNamePrompt.withNameTaken(taken: Boolean): NotesSelectNamePrompt =
    when (val p = this) {
        is NotesSelectNamePrompt.CreateNote -> p.copy(nameTaken = taken)
        is NotesSelectNamePrompt.CreateFolder -> p.copy(nameTaken = taken)
        is NotesSelectNamePrompt.Rename -> p.copy(nameTaken = taken)
    }
