package ua.fenvovan.mp.feature.commentary

/**
 * One commentary entry for a verse; an empty previewText never counts as expandable.
 */
data class CommentaryForVerseItem(
    val moduleAbbreviation: String,
    val moduleDescription: String,
    val moduleLanguage: String,
    val isFootnoteModule: Boolean,
    val applicabilityReference: String,
    val previewText: String,
    val fullPlainText: String,
    /** The article's body HTML, whose links the list keeps clickable. */
    val bodyHtml: String = "",
) {
    // A preview ending in "..." is shortened, so the full text can be expanded.
    val isExpandable: Boolean
        get() = previewText.endsWith("...")
}
