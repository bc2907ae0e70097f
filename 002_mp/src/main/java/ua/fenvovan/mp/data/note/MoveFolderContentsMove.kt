/*
 * Holds a source and target path; run passes both to the repository's fileSystem.move.
 */
package ua.fenvovan.mp.data.note

class MoveFolderContentsMove(private val repository: FileNoteRepository, private val fromPath: String, private val toPath: String) {

    suspend fun run() {
        repository.fileSystem.move(fromPath, toPath)
    }
}
