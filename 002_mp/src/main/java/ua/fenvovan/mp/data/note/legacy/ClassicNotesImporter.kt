package ua.fenvovan.mp.data.note.legacy

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * Imports classic note files into the user-owned notes tree. It never parses
 * semantic blocks: file contents are copied as opaque bytes.
 */
class ClassicNotesImporter(
    private val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
) {
    data class Result(
        val importedCount: Int,
        val overwrittenCount: Int,
        val skippedCount: Int,
    )

    suspend fun import(
        files: Map<String, ByteArray>,
        overwriteExisting: Boolean = true,
    ): Result {
        var imported = 0
        var overwritten = 0
        var skipped = 0
        /**
         * Sorting by lowercase path makes the write order independent of the map's iteration
         * order.
         */
        files.entries.sortedBy { it.key.lowercase() }.forEach { (rawRelativePath, bytes) ->
            val relativePath = NotePaths.normalizeRelative(rawRelativePath)
            // Any path containing "..", even inside a file name, is counted as skipped.
            if (relativePath.isEmpty() || relativePath.contains("..")) {
                skipped += 1
                return@forEach
            }
            val fileName = relativePath.substringAfterLast('/')
            val isFolderMarker = fileName == ".folder"
            val isNote = NotePaths.isNoteFileName(fileName)
            if (!isFolderMarker && !isNote) {
                skipped += 1
                return@forEach
            }
            val destination = "user/notes/$relativePath"
            // Existence is read before the write so the result can tell overwrites from new
            // imports.
            val destinationExists = fileSystem.exists(destination)
            if (destinationExists && !overwriteExisting) {
                skipped += 1
                return@forEach
            }
            // Write the destination while holding sync apply for it.
            syncApplyGate.withSyncApplyHold(
                destination,
                "note.editor_dirty",
            ) {
                fileSystem.writeAtomically(destination, bytes)
            }
            if (destinationExists) {
                overwritten += 1
            } else {
                imported += 1
            }
        }
        return Result(imported, overwritten, skipped)
    }

    suspend fun importFrom(
        source: FileSystem,
        sourceNotesDirectory: String = "user/notes",
        overwriteExisting: Boolean = true,
    ): Result {
        val root = NotePaths.normalizeRelative(sourceNotesDirectory)
        // The trailing slash keeps "user/notesX/n" from matching root "user/notes", while
        // "user/notes/a/n" becomes "a/n".
        val prefix = if (root.isEmpty()) "" else "$root/"
        val files = linkedMapOf<String, ByteArray>()
        source.listFiles(root).forEach { metadata ->
            val path = metadata.path.replace('\\', '/')
            if (path == root) return@forEach
            // Paths outside the root are dropped here without being counted as skipped.
            val relativePath = when {
                root.isEmpty() -> path.trimStart('/')
                path.startsWith(prefix) -> path.removePrefix(prefix)
                else -> return@forEach
            }
            if (relativePath.isEmpty()) return@forEach
            val fileName = relativePath.substringAfterLast('/')
            // Files filtered out here never reach import, so they do not add to the skipped count.
            if (
                fileName == ".folder" ||
                NotePaths.isNoteFileName(fileName)
            ) {
                files[relativePath] = source.read(path)
            }
        }
        return import(files, overwriteExisting)
    }
}
