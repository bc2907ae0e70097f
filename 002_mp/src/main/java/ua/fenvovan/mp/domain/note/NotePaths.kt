/*
 * Maps note and folder relative paths to storage paths under the notes directory, and maps file
 * names back to NotePath. Most helpers first apply normalizeRelative, and both .htm and .html
 * files count as HTML.
 */
package ua.fenvovan.mp.domain.note

object NotePaths {
    const val NOTES_DIRECTORY = "user/notes"
    const val TXT_SUFFIX = ".txt"
    const val HTML_SUFFIX = ".html"
    const val HTM_SUFFIX = ".htm"
    const val DEFAULT_NOTE_RELATIVE_PATH = "notes"
    const val FOLDER_MARKER_NAME = ".folder"

    /**
     * An empty relative path means the root, so "" gives user/notes while "/a/b/" gives
     * user/notes/a/b.
     */
    fun folderAbsolutePath(folderRelativePath: String): String {
        val relative = normalizeRelative(folderRelativePath)
        return if (relative.isEmpty()) NOTES_DIRECTORY else "$NOTES_DIRECTORY/$relative"
    }

    /**
     * HTML notes always get .html here, so a note read from x.htm maps to the path x.html.
     */
    fun filePath(path: NotePath): String =
        buildString {
            append(NOTES_DIRECTORY)
            append('/')
            append(normalizeRelative(path.relativePath))
            append(suffixFor(path.isHtml))
        }

    fun folderMarkerPath(folderRelativePath: String): String =
        "${folderAbsolutePath(folderRelativePath)}/$FOLDER_MARKER_NAME"

    fun titleFromRelativePath(relativePath: String): String =
        normalizeRelative(relativePath).substringAfterLast('/').ifBlank { normalizeRelative(relativePath) }

    /**
     * Top-level paths give "", so "a/b/c" gives "a/b" and "c" gives "".
     */
    fun parentFolderRelativePath(relativePath: String): String {
        val normalized = normalizeRelative(relativePath)
        val slash = normalized.lastIndexOf('/')
        return if (slash <= 0) "" else normalized.substring(0, slash)
    }

    /**
     * Outer slashes are stripped before the checks, so "/x/" is accepted as "x", while "a/b" or a
     * blank name throws IllegalArgumentException.
     */
    fun childRelativePath(folderRelativePath: String, name: String): String {
        val folder = normalizeRelative(folderRelativePath)
        val child = name.trim().trim('/')
        require(child.isNotEmpty()) { "Name must not be blank." }
        require('/' !in child && '\\' !in child) { "Name must not contain path separators." }
        return if (folder.isEmpty()) child else "$folder/$child"
    }

    /**
     * Uses the same separator checks as childRelativePath but returns false instead of throwing,
     * and it does not strip outer slashes, so "/x" is rejected here.
     */
    fun isValidEntryName(name: String): Boolean {
        val trimmed = name.trim()
        return trimmed.isNotEmpty() && '/' !in trimmed && '\\' !in trimmed
    }

    /**
     * Slashes are trimmed before backslashes are converted, so "\a\" becomes "/a/" with its outer
     * slashes kept.
     */
    fun normalizeRelative(relativePath: String): String =
        relativePath
            .trim()
            .trim('/')
            .replace('\\', '/')

    fun isNoteFileName(fileName: String): Boolean {
        val lower = fileName.lowercase()
        return lower.endsWith(TXT_SUFFIX) ||
            lower.endsWith(HTML_SUFFIX) ||
            lower.endsWith(HTM_SUFFIX)
    }

    /**
     * Returns null for other suffixes and for empty or dot-leading stems such as .txt or
     * .folder.txt. A stem containing a backslash or '..' still throws.
     */
    fun notePathFromFileName(folderRelativePath: String, fileName: String): NotePath? {
        val lower = fileName.lowercase()
        val (stem, isHtml) = when {
            lower.endsWith(HTML_SUFFIX) -> fileName.dropLast(HTML_SUFFIX.length) to true
            lower.endsWith(HTM_SUFFIX) -> fileName.dropLast(HTM_SUFFIX.length) to true
            lower.endsWith(TXT_SUFFIX) -> fileName.dropLast(TXT_SUFFIX.length) to false
            else -> return null
        }
        if (stem.isEmpty() || stem.startsWith('.')) return null
        return NotePath(
            relativePath = childRelativePath(folderRelativePath, stem),
            isHtml = isHtml
        )
    }

    fun suffixFor(isHtml: Boolean): String = if (isHtml) HTML_SUFFIX else TXT_SUFFIX

    fun stripNoteSuffix(fileName: String): String {
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(HTML_SUFFIX) -> fileName.dropLast(HTML_SUFFIX.length)
            lower.endsWith(HTM_SUFFIX) -> fileName.dropLast(HTM_SUFFIX.length)
            lower.endsWith(TXT_SUFFIX) -> fileName.dropLast(TXT_SUFFIX.length)
            else -> fileName
        }
    }
}
