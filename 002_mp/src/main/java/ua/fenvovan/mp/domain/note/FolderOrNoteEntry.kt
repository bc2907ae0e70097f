/*
 * Represents one listing row, either a folder or a note, each with a relative path and a display
 * name.
 */
package ua.fenvovan.mp.domain.note

sealed interface FolderOrNoteEntry {
    val relativePath: String
    val name: String

    data class Folder(
        override val relativePath: String,
        override val name: String
    ) : FolderOrNoteEntry

    data class NoteEntry(
        val path: NotePath,
        override val name: String
    ) : FolderOrNoteEntry {
        /**
         * Derived from the note's path, so it is always the normalized form.
         */
        override val relativePath: String
            get() = path.normalizedRelativePath
    }
}
