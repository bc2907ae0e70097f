/*
 * Declares zip operations over a FileSystem: archiving a source path into an archive file or into
 * an in-memory byte array, or archiving selected entries from one file system into another. Each
 * takes an isCancelled poll that defaults to never cancelled.
 */
package ua.fenvovan.mp.common.port

/**
 * Creates zip archives from files of a [FileSystem].
 */
interface ZipArchiveCreator {
    suspend fun zip(
        fileSystem: FileSystem,
        sourcePath: String,
        archivePath: String,
        isCancelled: () -> Boolean = { false },
    )
    suspend fun zipToBytes(
        fileSystem: FileSystem,
        sourcePath: String,
        isCancelled: () -> Boolean = { false },
    ): ByteArray
    suspend fun zipEntries(
        sourceFileSystem: FileSystem,
        entries: List<ZipArchiveEntry>,
        archiveFileSystem: FileSystem,
        archivePath: String,
        isCancelled: () -> Boolean = { false },
    )
}
