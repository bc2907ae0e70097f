package ua.fenvovan.mp.domain.commentary

/**
 * Hyperlink to show commentary inside reading text
 */
data class CommentaryInBibleTextItem(
    val hyperlink: CommentaryHyperlinkData,
    val label: String
)
