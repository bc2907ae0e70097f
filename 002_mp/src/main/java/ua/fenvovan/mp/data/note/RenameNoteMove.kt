/*
 * Holds fromPath and toFilePath; run hands them to fileSystem.move from a coroutine.
 */
package ua.fenvovan.mp.data.note

class RenameNoteMove(private val repository: FileNoteRepository, private val fromPath: String, private val toFilePath: String) {

    suspend fun run() {
        repository.fileSystem.move(fromPath, toFilePath)
    }
}
