package ua.fenvovan.mp.domain.commentary

/**
 * Один шаг постраничного поиска: [hits] — строки текущего запроса, [nextRowOffset] — смещение для продолжения.
 */
data class CommentaryArticleSearchBatch(
    val hits: List<CommentaryArticleNative>,
    val nextRowOffset: Int,
    val exhausted: Boolean
)
