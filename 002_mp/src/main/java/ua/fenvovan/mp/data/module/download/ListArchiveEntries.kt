/*
 * Lists archive entry paths from the cache file system as path-only entries, flagging paths that
 * end in a slash as directories.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.ArchiveEntry

internal class ListArchiveEntries(
    private val repository: FenvoVanModuleDownloadRepository,
    private val archivePath: String,
) {
    // Entries carry only their paths; contents are left empty.
    suspend operator fun invoke(): List<ArchiveEntry> =
        repository.zipArchiveExtractor.listEntryPaths(repository.cacheFileSystem, archivePath).map { path ->
            val normalizedPath = path.replace('\\', '/')
            // Backslash separators count too, so dir\sub\ is a directory, but path keeps its raw
            // form.
            ArchiveEntry(
                path = path,
                data = byteArrayOf(),
                directory = normalizedPath.endsWith('/'),
            )
        }
}
