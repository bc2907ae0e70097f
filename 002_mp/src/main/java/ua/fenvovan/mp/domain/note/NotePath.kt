/*
 * Identifies a note by its relative path and format, and works out the normalized path, title and
 * parent folder through NotePaths.
 */
package ua.fenvovan.mp.domain.note

data class NotePath(
    val relativePath: String,
    val isHtml: Boolean = false
) {
    val normalizedRelativePath: String
        get() = NotePaths.normalizeRelative(relativePath)

    val title: String
        get() = NotePaths.titleFromRelativePath(normalizedRelativePath)

    val parentFolderRelativePath: String
        get() = NotePaths.parentFolderRelativePath(normalizedRelativePath)

    /**
     * Construction throws IllegalArgumentException when the path normalizes to empty, e.g. " / ",
     * or contains '..' anywhere, even inside a name like a..b.
     */
    init {
        require(normalizedRelativePath.isNotEmpty()) { "Note relative path must not be blank." }
        require(".." !in normalizedRelativePath) { "Note relative path must not contain '..'." }
    }
}
