/*
 * Implements the ZIP creation port by failing every call. zip, zipToBytes and zipEntries each
 * throw IllegalStateException through error, all with the same message. No file system is touched,
 * no archive is written, and isCancelled is never polled, so cancelling has no effect.
 */
package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.ZipArchiveCreator
import ua.fenvovan.mp.common.port.ZipArchiveEntry

object UnavailableZipArchiveCreator : ZipArchiveCreator {
    override suspend fun zip(
        fileSystem: FileSystem,
        sourcePath: String,
        archivePath: String,
        isCancelled: () -> Boolean,
    ): Unit = error("ZIP creation is not available on this platform.")

    override suspend fun zipToBytes(
        fileSystem: FileSystem,
        sourcePath: String,
        isCancelled: () -> Boolean,
    ): ByteArray = error("ZIP creation is not available on this platform.")

    override suspend fun zipEntries(
        sourceFileSystem: FileSystem,
        entries: List<ZipArchiveEntry>,
        archiveFileSystem: FileSystem,
        archivePath: String,
        isCancelled: () -> Boolean,
    ): Unit = error("ZIP creation is not available on this platform.")
}
