/*
 * Stores notes and folders as files through the FileSystem port, mapping relative note paths to
 * file paths with NotePaths. A note can exist as an HTML file, a plain-text file, or both under
 * one relative path; listings merge such pairs and keep the HTML one. A folder exists if it has a
 * ".folder" marker file or any children. Writes, deletes, copies and moves mostly run inside a
 * SyncApplyGate hold on each affected file path, and plain reads first wait until no sync is being
 * applied to that path. Renames and moves copy the bytes to the new path and then delete the
 * source.
 */
package ua.fenvovan.mp.data.note

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.Note
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * fileSystem is internal, so other code in the module can reach the same FileSystem; syncApplyGate
 * falls back to NoOpSyncApplyGate when none is passed.
 */
class FileNoteRepository(
    internal val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
) : NoteRepository {
    /**
     * Lists only the direct children of one folder. It returns folders sorted by name first, then
     * notes sorted by title, with each note listed once even when both of its file formats are
     * present.
     */
    override suspend fun listEntries(folderRelativePath: String): List<FolderOrNoteEntry> {
        val folderRel = NotePaths.normalizeRelative(folderRelativePath)
        val folderAbs = NotePaths.folderAbsolutePath(folderRel)

        val children = fileSystem.listChildren(folderAbs)
        val folderNames = mutableSetOf<String>()
        val notesByRel = LinkedHashMap<String, NotePath>()

        for (child in children) {
            // Backslashes are turned into '/' so the name split below also works on paths that
            // FileSystem returns with Windows separators.
            val normalized = child.path.replace('\\', '/')
            val name = normalized.substringAfterLast('/')
            // Skips names that come out empty and the ".folder" marker, so a marker never appears
            // as a note or a folder.
            if (name.isEmpty() || name == ".folder") continue

            if (child.isDirectory) {
                folderNames += name
                continue
            }

            // Files that NotePaths does not map to a note are skipped.
            val notePath = NotePaths.notePathFromFileName(folderRel, name) ?: continue
            val existing = notesByRel[notePath.normalizedRelativePath]
            if (existing == null) {
                notesByRel[notePath.normalizedRelativePath] = notePath
            } else {
                // Prefer the HTML variant when both formats exist.
                if (!existing.isHtml && notePath.isHtml) {
                    notesByRel[notePath.normalizedRelativePath] = notePath
                }
            }
        }

        // folderNames is a set, so a directory name reported twice yields one Folder entry.
        val folderEntries = folderNames
            .map { name -> FolderOrNoteEntry.Folder(NotePaths.childRelativePath(folderRel, name), name) }
            .sortedBy { it.name }

        val noteEntries = notesByRel.values
            .map { path -> FolderOrNoteEntry.NoteEntry(path, path.title) }
            .sortedBy { it.name }

        // Folders always come before notes, whatever their names.
        return folderEntries + noteEntries
    }

    /**
     * Without recursion this reuses listEntries and drops the folders, so the order is by title.
     * With recursion the whole subtree is scanned, duplicates are merged the same way, and the
     * result is sorted by full relative path.
     */
    override suspend fun listNotePaths(folderRelativePath: String, recursive: Boolean): List<NotePath> {
        val folderRel = NotePaths.normalizeRelative(folderRelativePath)
        if (!recursive) {
            return listEntries(folderRel).filterIsInstance<FolderOrNoteEntry.NoteEntry>().map { it.path }
        }

        val folderAbs = NotePaths.folderAbsolutePath(folderRel)
        // The trailing slash stops a sibling that shares the prefix from matching: for folder
        // ".../ab", the path ".../abc/x" does not start with ".../ab/".
        val prefix = folderAbs + "/"
        val allFiles = fileSystem.listFiles(folderAbs)

        val notesByRel = LinkedHashMap<String, NotePath>()

        for (item in allFiles) {
            val path = item.path.replace('\\', '/')
            // Files outside the requested folder are ignored.
            if (!path.startsWith(prefix) && path != folderAbs) continue
            val rel = path.removePrefix(prefix)
            if (rel.isEmpty()) continue

            val fileName = rel.substringAfterLast('/')
            if (fileName.isEmpty()) continue
            if (fileName == ".folder") continue
            if (!NotePaths.isNoteFileName(fileName)) continue

            // Rebuilds the note's parent relative to the notes root. With folderRel "work" and rel
            // "a/b/x", nested is "a/b" and parentRel is "work/a/b". At the root, where folderRel
            // is empty, parentRel is just "a/b".
            val parentRel = if (!rel.contains('/')) {
                folderRel
            } else {
                val nested = rel.substringBeforeLast('/')
                if (folderRel.isEmpty()) nested else "$folderRel/$nested"
            }

            val notePath = NotePaths.notePathFromFileName(parentRel, fileName) ?: continue
            val existing = notesByRel[notePath.normalizedRelativePath]
            if (existing == null) {
                notesByRel[notePath.normalizedRelativePath] = notePath
            } else {
                if (!existing.isHtml && notePath.isHtml) {
                    notesByRel[notePath.normalizedRelativePath] = notePath
                }
            }
        }

        return notesByRel.values.sortedBy { it.normalizedRelativePath }
    }

    /**
     * Returns null when the file is absent. Otherwise it waits until no sync apply is running on
     * that path, then decodes the bytes as UTF-8.
     */
    override suspend fun readNote(path: NotePath): Note? {
        val filePath = NotePaths.filePath(path)
        if (!fileSystem.exists(filePath)) return null
        syncApplyGate.awaitNotApplying(filePath)
        val content = fileSystem.read(filePath).decodeToString()
        return Note.from(path, content)
    }

    /**
     * Returns the HTML path when that file exists and otherwise the plain-text path, even if no
     * text file exists. Callers can therefore get back a path that has no file yet.
     */
    override suspend fun resolveNotePath(relativePath: String): NotePath {
        val normalized = NotePaths.normalizeRelative(relativePath).also {
            require(it.isNotEmpty()) { "Note relative path must not be blank." }
        }

        val html = NotePath(normalized, isHtml = true)
        if (fileSystem.exists(NotePaths.filePath(html))) return html

        val txt = NotePath(normalized, isHtml = false)
        fileSystem.exists(NotePaths.filePath(txt))
        return txt
    }

    /**
     * When neither format exists, resolveNotePath yields the plain-text path, so the note is
     * created as an empty text file.
     */
    override suspend fun ensureNoteExists(relativePath: String): NotePath {
        val path = resolveNotePath(relativePath)
        val existing = readNote(path)
        if (existing == null) {
            saveNote(path, "")
        }
        return path
    }

    /**
     * Fails on a blank path or on any existing note or folder at the destination. A blank template
     * path counts as no template. Every format the template has is copied, text first and then
     * HTML, so a template with both formats gives a destination with both. With no template file
     * found, an empty text note is written. The return value comes from resolveNotePath, so it is
     * the HTML path whenever an HTML copy was made.
     */
    override suspend fun createNote(relativePath: String, templateRelativePath: String?): NotePath {
        val destinationRelative = NotePaths.normalizeRelative(relativePath).also {
            require(it.isNotEmpty()) { "Note relative path must not be blank." }
        }
        check(!existsNoteOrFolder(destinationRelative)) {
            "Cannot create note \"$destinationRelative\": path already exists."
        }

        val templateRelative = templateRelativePath?.let { NotePaths.normalizeRelative(it).takeIf { p -> p.isNotEmpty() } }
        var created = false

        if (templateRelative != null) {
            for (isHtml in listOf(false, true)) {
                val templatePath = NotePath(relativePath = templateRelative, isHtml = isHtml)
                val templateFile = NotePaths.filePath(templatePath)
                if (!fileSystem.exists(templateFile)) continue
                // The template is read outside any hold, but only after any sync apply to it has
                // finished.
                syncApplyGate.awaitNotApplying(templateFile)
                val bytes = fileSystem.read(templateFile)

                val destinationPath = NotePath(relativePath = destinationRelative, isHtml = isHtml)
                val destinationFile = NotePaths.filePath(destinationPath)
                syncApplyGate.withSyncApplyHold(destinationFile, reasonId = "note.editor_dirty") {
                    fileSystem.writeAtomically(destinationFile, bytes)
                }
                created = true
            }
        }

        if (!created) {
            val emptyPath = NotePath(relativePath = destinationRelative, isHtml = false)
            saveNote(emptyPath, "")
        }

        return resolveNotePath(destinationRelative)
    }

    /**
     * The content is written as UTF-8, atomically, while the gate is held for this path. The
     * returned Note is built from the given content and is not re-read from disk.
     */
    override suspend fun saveNote(path: NotePath, content: String): Note {
        val filePath = NotePaths.filePath(path)
        return syncApplyGate.withSyncApplyHold(filePath, reasonId = "note.editor_dirty") {
            fileSystem.writeAtomically(filePath, content.encodeToByteArray())
            Note.from(path, content)
        }
    }

    /**
     * Passing the note's current format just overwrites it. Passing the other format writes the
     * new file and then deletes the old one.
     */
    override suspend fun convertNoteFormat(path: NotePath, toHtml: Boolean, content: String): NotePath {
        val target = NotePath(
            relativePath = path.normalizedRelativePath,
            isHtml = toHtml,
        )

        // Write the new format first, then remove the old one.
        saveNote(target, content)

        if (target.isHtml != path.isHtml) {
            deleteNote(path)
        }

        return target
    }

    /**
     * Deleting a note whose file is missing does nothing.
     */
    override suspend fun deleteNote(path: NotePath) {
        val filePath = NotePaths.filePath(path)
        if (!fileSystem.exists(filePath)) return
        syncApplyGate.withSyncApplyHold(filePath, reasonId = "note.editor_dirty") {
            fileSystem.delete(filePath)
        }
    }

    /**
     * Renames within the same parent folder and keeps the file format. For example, "work/old"
     * with newName " new " becomes "work/new".
     */
    override suspend fun renameNote(path: NotePath, newName: String): NotePath {
        val normalizedName = newName.trim()
        require(normalizedName.isNotEmpty()) { "New note name must not be blank." }
        require(!normalizedName.contains('/') && !normalizedName.contains('\\')) {
            "New note name must not contain path separators."
        }

        val fromPath = NotePaths.filePath(path)
        check(fileSystem.exists(fromPath)) {
            "Cannot rename note \"${path.normalizedRelativePath}\": file not found."
        }

        val parentFolderRelative = path.parentFolderRelativePath
        val toPath = NotePath(
            relativePath = NotePaths.childRelativePath(parentFolderRelative, normalizedName),
            isHtml = path.isHtml,
        )

        // Renaming to the same name returns at once, before the check that the target does not
        // exist, which would otherwise fail against the note's own file.
        if (toPath.normalizedRelativePath == path.normalizedRelativePath) return toPath
        val toFilePath = NotePaths.filePath(toPath)
        check(!fileSystem.exists(toFilePath)) {
            "Cannot rename note to \"${toPath.normalizedRelativePath}\": file already exists."
        }

        // Both paths are held for the whole copy and delete. If the delete throws, the note is
        // left at both paths.
        syncApplyGate.withSyncApplyHold(fromPath, reasonId = "note.editor_dirty") {
            syncApplyGate.withSyncApplyHold(toFilePath, reasonId = "note.editor_dirty") {
                val bytes = fileSystem.read(fromPath)
                fileSystem.writeAtomically(toFilePath, bytes)
                fileSystem.delete(fromPath)
            }
        }

        return toPath
    }

    /**
     * A folder is made real by writing an empty marker file, and calling this on a folder that
     * already has one does nothing.
     */
    override suspend fun createFolder(folderRelativePath: String) {
        val normalized = NotePaths.normalizeRelative(folderRelativePath)
        require(normalized.isNotEmpty()) { "Cannot create the notes root as a folder." }

        val markerPath = NotePaths.folderMarkerPath(normalized)
        if (fileSystem.exists(markerPath)) return
        syncApplyGate.withSyncApplyHold(markerPath, reasonId = "note.editor_dirty") {
            fileSystem.writeAtomically(markerPath, ByteArray(0))
        }
    }

    /**
     * Deletes every file that listFiles reports under the folder, then the folder itself. The
     * notes root is refused.
     */
    override suspend fun deleteFolder(folderRelativePath: String) {
        val normalized = NotePaths.normalizeRelative(folderRelativePath)
        require(normalized.isNotEmpty()) { "Cannot delete the notes root." }

        val folderAbs = NotePaths.folderAbsolutePath(normalized)
        val prefix = folderAbs + "/"
        val allFiles = fileSystem.listFiles(folderAbs)

        val paths = allFiles
            .map { it.path.replace('\\', '/') }
            .filter { it == folderAbs || it.startsWith(prefix) }
            .sortedByDescending { it }

        for (p in paths) {
            syncApplyGate.withSyncApplyHold(p, reasonId = "note.editor_dirty") {
                // Existence is checked again inside the hold because an earlier deletion in this
                // loop may already have removed the path.
                if (fileSystem.exists(p)) {
                    fileSystem.delete(p)
                }
            }
        }
        // Best-effort removal of the folder itself.
        syncApplyGate.withSyncApplyHold(folderAbs, reasonId = "note.editor_dirty") {
            // A failure here is caught and ignored, so a folder that cannot be deleted does not
            // make the call throw.
            runCatching { fileSystem.delete(folderAbs) }
        }
    }

    /**
     * Keeps the note's title and format and changes only its parent folder. A move to the same
     * folder returns at once.
     */
    override suspend fun moveNote(path: NotePath, targetFolderRelativePath: String): NotePath {
        val targetFolderRel = NotePaths.normalizeRelative(targetFolderRelativePath)
        val toPath = NotePath(
            relativePath = NotePaths.childRelativePath(targetFolderRel, path.title),
            isHtml = path.isHtml,
        )

        if (toPath.normalizedRelativePath == path.normalizedRelativePath) return toPath

        val fromFilePath = NotePaths.filePath(path)
        val toFilePath = NotePaths.filePath(toPath)

        check(fileSystem.exists(fromFilePath)) {
            "Cannot move note \"${path.normalizedRelativePath}\": file not found."
        }
        check(!fileSystem.exists(toFilePath)) {
            "Cannot move note to \"${toPath.normalizedRelativePath}\": file already exists."
        }

        syncApplyGate.withSyncApplyHold(fromFilePath, reasonId = "note.editor_dirty") {
            syncApplyGate.withSyncApplyHold(toFilePath, reasonId = "note.editor_dirty") {
                val bytes = fileSystem.read(fromFilePath)
                fileSystem.writeAtomically(toFilePath, bytes)
                fileSystem.delete(fromFilePath)
            }
        }
        return toPath
    }

    /**
     * Gives the folder a new name within its current parent. The notes root, blank names and names
     * containing separators are refused.
     */
    override suspend fun renameFolder(folderRelativePath: String, newName: String): String {
        val fromFolder = NotePaths.normalizeRelative(folderRelativePath)
        require(fromFolder.isNotEmpty()) { "Cannot rename the notes root." }

        val newNameTrimmed = newName.trim()
        require(newNameTrimmed.isNotEmpty()) { "New folder name must not be blank." }
        require(!newNameTrimmed.contains('/') && !newNameTrimmed.contains('\\')) {
            "New folder name must not contain path separators."
        }

        val parent = NotePaths.parentFolderRelativePath(fromFolder)
        val toFolder = NotePaths.childRelativePath(parent, newNameTrimmed)
        if (toFolder == fromFolder) return toFolder

        moveFolderContents(fromFolder, toFolder)
        return toFolder
    }

    /**
     * Places the folder, under its own name, inside targetFolderRelativePath.
     */
    override suspend fun moveFolder(folderRelativePath: String, targetFolderRelativePath: String): String {
        val fromFolder = NotePaths.normalizeRelative(folderRelativePath)
        require(fromFolder.isNotEmpty()) { "Cannot move the notes root." }

        val targetFolder = NotePaths.normalizeRelative(targetFolderRelativePath)
        // Moving "a" into "a" or into "a/b" is refused. "ab" is still allowed, because the check
        // uses the prefix "a/".
        require(targetFolder != fromFolder && !targetFolder.startsWith("$fromFolder/")) {
            "Cannot move a folder into itself."
        }

        val folderName = NotePaths.titleFromRelativePath(fromFolder)
        val toFolder = NotePaths.childRelativePath(targetFolder, folderName)
        if (toFolder == fromFolder) return toFolder

        moveFolderContents(fromFolder, toFolder)
        return toFolder
    }

    /**
     * The notes root always exists. Otherwise a path exists if it has a folder marker, a note file
     * in either format, or at least one child, which covers folders that have no marker.
     */
    override suspend fun existsNoteOrFolder(relativePath: String): Boolean {
        val normalized = NotePaths.normalizeRelative(relativePath)
        if (normalized.isEmpty()) return true

        if (fileSystem.exists(NotePaths.folderMarkerPath(normalized))) return true

        // Note file in either format.
        if (fileSystem.exists(NotePaths.filePath(NotePath(normalized, isHtml = false)))) return true
        if (fileSystem.exists(NotePaths.filePath(NotePath(normalized, isHtml = true)))) return true

        // Implicit folder: any children inside it.
        val folderAbs = NotePaths.folderAbsolutePath(normalized)
        val children = fileSystem.listChildren(folderAbs)
        return children.isNotEmpty()
    }

    /**
     * Moves every file under the source folder to the same relative path under the destination,
     * which must not already exist. For example, moving "a" to "b" copies ".../a/x/n" to
     * ".../b/x/n" and deletes the original. Each file is moved while both of its paths are held.
     */
    private suspend fun moveFolderContents(fromFolderRelativePath: String, toFolderRelativePath: String) {
        check(!existsNoteOrFolder(toFolderRelativePath)) {
            "Cannot move folder to \"$toFolderRelativePath\": destination already exists."
        }

        val fromAbs = NotePaths.folderAbsolutePath(fromFolderRelativePath)
        val prefix = fromAbs + "/"
        val paths = fileSystem.listFiles(fromAbs)
            .map { it.path.replace('\\', '/') }
            .filter { it == fromAbs || it.startsWith(prefix) }
            .sortedBy { it }

        for (from in paths) {
            // The folder's own entry is skipped and only its contents are moved.
            if (from == fromAbs) continue
            val rel = from.removePrefix(prefix)
            if (rel.isEmpty()) continue
            val to = "${NotePaths.folderAbsolutePath(toFolderRelativePath)}/$rel"
            syncApplyGate.withSyncApplyHold(from, reasonId = "note.editor_dirty") {
                syncApplyGate.withSyncApplyHold(to, reasonId = "note.editor_dirty") {
                    val bytes = fileSystem.read(from)
                    fileSystem.writeAtomically(to, bytes)
                    fileSystem.delete(from)
                }
            }
        }

        // Best-effort delete of the source folder.
        runCatching { fileSystem.delete(fromAbs) }
    }
}
