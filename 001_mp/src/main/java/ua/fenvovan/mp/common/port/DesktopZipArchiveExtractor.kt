/*
 * Implements the zip extractor port on the desktop by passing every call, unchanged, to one
 * JvmZipArchiveExtractor. The calls take either zip data held in memory as bytes or an archive
 * read through the FileSystem port, and both kinds go to the same delegate.
 */
package ua.fenvovan.mp.common.port

class DesktopZipArchiveExtractor : ZipArchiveExtractor {
    /**
     * Created once with this object and shared by all calls, so any state the delegate keeps lasts
     * as long as this instance.
     */
    private val delegate = JvmZipArchiveExtractor()

    override fun extract(zipData: ByteArray): List<ArchiveEntry> = delegate.extract(zipData)

    override fun listEntryPaths(zipData: ByteArray): List<String> = delegate.listEntryPaths(zipData)

    override suspend fun listEntryPaths(fileSystem: FileSystem, archivePath: String): List<String> =
        delegate.listEntryPaths(fileSystem, archivePath)

    /**
     * The result and any exception come straight from the delegate, with nothing caught or changed
     * here.
     */
    override suspend fun extractEntryToPath(
        zipData: ByteArray,
        sourcePath: String,
        targetPath: String,
        fileSystem: FileSystem,
    ) = delegate.extractEntryToPath(zipData, sourcePath, targetPath, fileSystem)

    override suspend fun extractEntryToFile(
        archiveFileSystem: FileSystem,
        archivePath: String,
        entryPath: String,
        targetFileSystem: FileSystem,
        targetPath: String,
    ) = delegate.extractEntryToFile(archiveFileSystem, archivePath, entryPath, targetFileSystem, targetPath)
}
