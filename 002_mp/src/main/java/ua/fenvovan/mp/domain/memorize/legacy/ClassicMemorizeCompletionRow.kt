package ua.fenvovan.mp.domain.memorize.legacy

/**
 * One legacy Classic Memorize completed-exercise row, tracked per bookmark.
 */
data class ClassicMemorizeCompletionRow(
    val classicBookmarkId: Int,
    val exerciseType: String,
    val date: String,
)
