package ua.fenvovan.mp.common.port

interface FileSystem {
    suspend fun exists(path: String): Boolean
    suspend fun read(path: String): ByteArray
    suspend fun write(path: String, data: ByteArray)
    suspend fun delete(path: String)

    suspend fun listFiles(path: String): List<FileMetadata> = emptyList()

    /**
     * Deletes every listed file, then every top-level directory, ignoring individual failures.
     */
    suspend fun clearContents() {
        // A failed listing counts as empty, and blank paths are skipped so the root itself is
        // never passed to delete.
        runCatching { listFiles("") }.getOrDefault(emptyList()).forEach { file ->
            if (file.path.isNotBlank()) {
                runCatching { delete(file.path) }
            }
        }
        // Runs after file deletion; each failed delete is ignored and the rest continue.
        runCatching { listChildren("") }.getOrDefault(emptyList())
            .filter { it.isDirectory && it.path.isNotBlank() }
            .forEach { child ->
                runCatching { delete(child.path) }
            }
    }

    suspend fun listChildren(path: String): List<FileSystemChild> {
        // Example: " /a/b/ " becomes "a/b"; an empty result lists from the root.
        val normalized = path.trim().trimStart('/').trimEnd('/')
        val prefix = if (normalized.isEmpty()) "" else "$normalized/"
        // A set, so many files under one subdirectory yield a single directory entry, kept in
        // first-seen order before the final sort.
        val childDirs = linkedSetOf<String>()
        val childFiles = mutableListOf<FileSystemChild>()
        for (meta in listFiles(normalized)) {
            // Backslash separators are converted so they split the same way as forward slashes.
            val filePath = meta.path.replace('\\', '/')
            val remainder = when {
                normalized.isEmpty() -> filePath.trimStart('/')
                // Skip an entry equal to the listed path itself so a directory never appears as
                // its own child.
                filePath == normalized -> continue
                // The trailing slash in prefix stops "a/b" from matching a sibling such as
                // "a/bc/x".
                filePath.startsWith(prefix) -> filePath.removePrefix(prefix)
                else -> continue
            }
            if (remainder.isEmpty()) continue
            val slash = remainder.indexOf('/')
            if (slash >= 0) {
                val name = remainder.substring(0, slash)
                if (name.isNotEmpty()) childDirs += name
            } else {
                childFiles += FileSystemChild(
                    path = if (normalized.isEmpty()) remainder else "$normalized/$remainder",
                    isDirectory = false,
                    sizeBytes = meta.sizeBytes,
                )
            }
        }
        // Example: listing "a" with files "a/x", "a/b/c" and "a/b/d" gives directory "a/b" (size
        // 0) and file "a/x", sorted by path.
        return (
            childDirs.map { name ->
                FileSystemChild(
                    path = if (normalized.isEmpty()) name else "$normalized/$name",
                    isDirectory = true,
                    sizeBytes = 0L,
                )
            } + childFiles
            ).sortedBy { it.path }
    }

    /**
     * Atomic full replace where the platform supports it.
     * Default delegates to [write].
     */
    suspend fun writeAtomically(path: String, data: ByteArray) {
        write(path, data)
    }

    /**
     * Byte length for [path], or null if missing.
     * Default uses [exists] and [read].
     */
    suspend fun sizeBytes(path: String): Long? {
        if (!exists(path)) return null
        return read(path).size.toLong()
    }

    /**
     * Append bytes at end of file, creating if needed.
     * Default implementation is read-modify-write.
     */
    suspend fun append(path: String, data: ByteArray, forceToDisk: Boolean = false) {
        val existing = if (exists(path)) read(path) else byteArrayOf()
        val combined = existing + data
        if (forceToDisk) {
            writeAtomically(path, combined)
        } else {
            write(path, combined)
        }
    }

    /**
     * Move a file within this filesystem (read, write, delete by default).
     */
    suspend fun move(from: String, to: String) {
        val bytes = read(from)
        // The source is deleted only after the write returns, so a failed write leaves it in
        // place.
        write(to, bytes)
        delete(from)
    }

    /**
     * Leading bytes of the file. Default implementation delegates to [readRange].
     */
    suspend fun readPrefix(path: String, length: Int): ByteArray {
        if (length <= 0) return byteArrayOf()
        return readRange(path, 0L, length)
    }

    /**
     * Read [length] bytes starting at [offset]. Default implementation reads full file then slices.
     */
    suspend fun readRange(path: String, offset: Long, length: Int): ByteArray {
        if (length <= 0 || offset < 0) return byteArrayOf()
        val data = read(path)
        // Example: size 10, offset 8, length 5 returns bytes 8 and 9.
        if (offset >= data.size) return byteArrayOf()
        val start = offset.toInt()
        val end = minOf(data.size, start + length)
        return data.copyOfRange(start, end)
    }

    /**
     * Write atomically, pulling [totalBytes] from [readWindow] in chunks.
     * Default allocates [totalBytes] on the heap — only use when size can be bounded.
     */
    suspend fun writeAtomicallyFrom(
        path: String,
        totalBytes: Long,
        readWindow: suspend (offset: Long, length: Int) -> ByteArray,
    ) {
        if (totalBytes <= 0L) {
            writeAtomically(path, byteArrayOf())
            return
        }
        // A ByteArray is indexed by Int, so larger totals cannot be buffered here.
        if (totalBytes > Int.MAX_VALUE) {
            error("File too large for default buffered write: $totalBytes")
        }
        val out = ByteArray(totalBytes.toInt())
        var offset = 0L
        while (offset < totalBytes) {
            val want = minOf(totalBytes - offset, Int.MAX_VALUE.toLong()).toInt()
            val window = readWindow(offset, want)
            if (window.isEmpty()) break
            window.copyInto(out, offset.toInt())
            offset += window.size
        }
        val bs = if (offset == totalBytes) out else out.copyOf(offset.toInt())
        writeAtomically(path, bs)
    }

    /**
     * Move a file from [sourcePath] in [source] into this filesystem at [targetPath], then delete the
     * source entry.
     * Default implementation reads, atomic-writes, and deletes.
     */
    suspend fun moveFrom(source: FileSystem, sourcePath: String, targetPath: String) {
        val bytes = source.read(sourcePath)
        writeAtomically(targetPath, bytes)
        source.delete(sourcePath)
    }

    /**
     * Native filesystem address for [relativeAppPath].
     * The default returns the trimmed relative path.
     */
    suspend fun absolutePath(relativeAppPath: String): String =
        relativeAppPath.trim().trimStart('/')

    /**
     * Native last-modified timestamp of a file, or null if unknown.
     */
    suspend fun lastModifiedMillis(relativeAppPath: String): Long? = null

    /** Sets the native last-modified timestamp; the default does nothing. */
    suspend fun setLastModifiedMillis(relativeAppPath: String, epochMillis: Long) = Unit

    /**
     * Creates the directory and its parents if missing; the default does nothing, as files
     * written later bring their directories along.
     */
    suspend fun createDirectory(path: String) = Unit
}
