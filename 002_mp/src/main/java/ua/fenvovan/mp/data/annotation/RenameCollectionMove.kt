/*
 * Moves the file at fromPath to toPath, using the file system reached through the repository.
 */
package ua.fenvovan.mp.data.annotation

private class RenameCollectionMove(
    private val repository: FileAnnotationCollectionRepository,
    private val fromPath: String,
    private val toPath: String,
) {
    suspend operator fun invoke() {
        with(repository) { fileSystem.move(fromPath, toPath) }
    }
}
