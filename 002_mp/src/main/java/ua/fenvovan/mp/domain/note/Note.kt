/*
 * Holds a loaded note's text, with its path, title and format flattened into plain fields.
 */
package ua.fenvovan.mp.domain.note

data class Note(
    val relativePath: String,
    val title: String,
    val isHtml: Boolean,
    val content: String
) {
    /**
     * Builds a new NotePath on each read, and its init check throws if relativePath is blank or
     * contains '..'.
     */
    val path: NotePath
        get() = NotePath(relativePath = relativePath, isHtml = isHtml)

    companion object {
        fun from(path: NotePath, content: String) = Note(
            relativePath = path.normalizedRelativePath,
            title = path.title,
            isHtml = path.isHtml,
            content = content
        )
    }
}
