/*
 * Finds a free path in a directory for a picked file by dropping any folder part of its name and
 * then trying _1, _2 and so on until the file system reports the path unused.
 */
package ua.fenvovan.mp.common.port

/**
 * Path naming rules for staging user-picked files.
 */
object FilePickerStaging {
    fun sanitizeFileName(fileName: String): String {
        // Backslashes count as separators too, so "a\b/c.txt" becomes "c.txt".
        val name = fileName.replace('\\', '/').substringAfterLast('/')
        return name.ifBlank { "file" }
    }

    suspend fun allocatePath(
        fileSystem: FileSystem,
        directory: String,
        fileName: String,
    ): String {
        val safeName = sanitizeFileName(fileName)
        val normalizedDir = directory.trim().trim('/')
        val path = "$normalizedDir/$safeName"
        if (!fileSystem.exists(path)) return path
        // The last dot splits stem from extension: "a.tar.gz" retries as "a.tar_1.gz".
        val stem = safeName.substringBeforeLast('.', safeName)
        val ext = if (safeName.contains('.')) ".${safeName.substringAfterLast('.')}" else ""
        var index = 1
        while (true) {
            val candidate = "$normalizedDir/${stem}_$index$ext"
            if (!fileSystem.exists(candidate)) return candidate
            index++
        }
    }
}
