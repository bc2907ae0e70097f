package ua.fenvovan.mp.domain.readingplan

/**
 * Verses after which a chapter may be split when a plan breaks chapters into parts. The chapter's
 * last verse is always a candidate and need not be returned.
 */
fun interface ReadingPlanSplitHints {
    fun preferredSplitAfterVerses(bookNumber: Int, chapterNumber: Int, verseCount: Int): Set<Int>

    companion object {
        /** No hints: only chapter ends are preferred. */
        val chapterEndsOnly = ReadingPlanSplitHints { _, _, _ -> emptySet() }
    }
}
