/*
 * A pending delete confirmation: a note found by NotePath, or a folder by relative path string.
 */
package ua.fenvovan.mp.feature.note.browser

import ua.fenvovan.mp.domain.note.NotePath

/** Підтвердження видалення нотатки або папки. */
sealed interface NoteListDeleteConfirm {
    data class Note(val path: NotePath, val name: String) : NoteListDeleteConfirm
    data class Folder(val relativePath: String, val name: String) : NoteListDeleteConfirm
}
