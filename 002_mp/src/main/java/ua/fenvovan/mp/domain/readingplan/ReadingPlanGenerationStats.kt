/*
 * Summarizes a reading plan's size for a Bible outline and duration: chapter, verse and book
 * totals, chapter-break flags from ReadingPlanChapterBreakPolicy, and per-day and per-item
 * averages. Call compute to build it; uniqueItemCount reuses the same approximation from the
 * stored fields.
 */
package ua.fenvovan.mp.domain.readingplan

data class ReadingPlanGenerationStats(
    val chaptersTotal: Int,
    val versesTotal: Int,
    val durationDays: Int,
    val bookCount: Int,
    val breakChaptersEffective: Boolean,
    val breakChaptersControlEnabled: Boolean,
    val breakChaptersForced: Boolean,
    val chaptersPerDay: Double,
    val versesPerUniqueItem: Double
) {
    /**
     * Recomputed on each read; for example, 30 days and 3 books give 30 + 2 = 32 items.
     */
    val uniqueItemCount: Int
        get() = ReadingPlanDayRepetitions.approximateUniqueItemCount(durationDays, bookCount)

    companion object {
        fun compute(
            outline: ReadingPlanBibleOutline,
            durationDays: Int,
            breakChaptersRequested: Boolean
        ): ReadingPlanGenerationStats {
            // Duration is at least 1, so the policy calls never see zero, and the
            // stored durationDays is this coerced value.
            val duration = durationDays.coerceAtLeast(1)
            val chapters = outline.totalChapters
            val verses = outline.totalVerses
            // Books with no chapters are left out, so they add no extra item to the approximation.
            val books = outline.books.count { it.chapters.isNotEmpty() }
            val breakForced = ReadingPlanChapterBreakPolicy.isBreakRequired(chapters, duration)
            val breakControlEnabled = ReadingPlanChapterBreakPolicy.isBreakChaptersControlEnabled(chapters, duration)
            // A forced break is passed in as requested even when the user did not ask for it, and
            // the policy still makes the final decision.
            val breakEffective = ReadingPlanChapterBreakPolicy.shouldUseChapterParts(
                breakChaptersRequested || breakForced,
                chapters,
                duration
            )

            // For example, 900 verses over 30 days and 3 books give 900 / 32 = 28.125 verses per
            // item.
            return ReadingPlanGenerationStats(
                chaptersTotal = chapters,
                versesTotal = verses,
                durationDays = duration,
                bookCount = books,
                breakChaptersEffective = breakEffective,
                breakChaptersControlEnabled = breakControlEnabled,
                breakChaptersForced = breakForced,
                chaptersPerDay = ReadingPlanChapterBreakPolicy.chaptersPerDay(chapters, duration),
                versesPerUniqueItem = ReadingPlanDayRepetitions.approximateUniqueItemCount(duration, books).let { items ->
                    if (items > 0) verses.toDouble() / items else 0.0
                }
            )
        }
    }
}
