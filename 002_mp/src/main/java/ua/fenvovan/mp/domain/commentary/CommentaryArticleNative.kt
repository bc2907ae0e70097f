package ua.fenvovan.mp.domain.commentary

/**
 * Value object for a commentary or footnote article (no HTML).
 */
data class CommentaryArticleNative(
    val bookNumber: Int,
    val chapterNumberFrom: Int,
    val verseNumberFrom: Int,
    val chapterNumberTo: Int,
    val verseNumberTo: Int,
    val preceding: Boolean,
    /** Footnote marker; null when there is none. */
    val footnoteMarker: String? = null,
    val text: String = "",
)
