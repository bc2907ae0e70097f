package ua.fenvovan.mp.common.port

/**
 * Reads zip archives. Only [extract] is required; the defaults work through it.
 */
interface ZipArchiveExtractor {
    fun extract(zipData: ByteArray): List<ArchiveEntry>

    fun listEntryPaths(zipData: ByteArray): List<String> = extract(zipData).map { it.path }

    suspend fun listEntryPaths(fileSystem: FileSystem, archivePath: String): List<String> =
        listEntryPaths(fileSystem.read(archivePath))

    /**
     * Writes the entry [sourcePath] of the archive to [targetPath]; a missing entry throws.
     */
    suspend fun extractEntryToPath(
        zipData: ByteArray,
        sourcePath: String,
        targetPath: String,
        fileSystem: FileSystem,
    ) {
        val entry = extract(zipData).firstOrNull { !it.directory && it.path == sourcePath }
            ?: throw UnsupportedOperationException("Zip entry not found: $sourcePath")
        fileSystem.write(targetPath, entry.data)
    }

    suspend fun extractEntryToFile(
        archiveFileSystem: FileSystem,
        archivePath: String,
        entryPath: String,
        targetFileSystem: FileSystem,
        targetPath: String,
    ) = extractEntryToPath(archiveFileSystem.read(archivePath), entryPath, targetPath, targetFileSystem)
}
