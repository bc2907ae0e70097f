/*
 * Declares suspend storage operations on notes and folders, addressed by relative paths in which
 * "" means the notes root. Rename, move and format conversion return the resulting NotePath or
 * folder path, because NotePath is immutable and the argument is not changed.
 */
package ua.fenvovan.mp.domain.note

interface NoteRepository {
    suspend fun listEntries(folderRelativePath: String = ""): List<FolderOrNoteEntry>
    suspend fun listNotePaths(folderRelativePath: String = "", recursive: Boolean = false): List<NotePath>
    /**
     * These lookups may return null, unlike ensureNoteExists and createNote, whose return types
     * are non-null.
     */
    suspend fun readNote(path: NotePath): Note?
    suspend fun resolveNotePath(relativePath: String): NotePath?
    suspend fun ensureNoteExists(relativePath: String): NotePath
    suspend fun createNote(relativePath: String, templateRelativePath: String? = null): NotePath
    suspend fun saveNote(path: NotePath, content: String): Note
    suspend fun convertNoteFormat(path: NotePath, toHtml: Boolean, content: String): NotePath
    suspend fun deleteNote(path: NotePath)
    suspend fun renameNote(path: NotePath, newName: String): NotePath
    suspend fun createFolder(folderRelativePath: String)
    suspend fun deleteFolder(folderRelativePath: String)
    suspend fun moveNote(path: NotePath, targetFolderRelativePath: String): NotePath
    suspend fun renameFolder(folderRelativePath: String, newName: String): String
    suspend fun moveFolder(folderRelativePath: String, targetFolderRelativePath: String): String
    suspend fun existsNoteOrFolder(relativePath: String): Boolean
}
