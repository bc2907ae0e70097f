/*
 * Decides from total chapters and plan length in days whether a reading plan splits chapters into
 * verse parts. A split is required when there are fewer chapters than days. It is optional when
 * the average is up to four chapters a day. Every check returns false when either input is zero or
 * negative.
 */
package ua.fenvovan.mp.domain.readingplan

object ReadingPlanChapterBreakPolicy {
    const val MAX_CHAPTERS_PER_DAY_FOR_OPTIONAL_BREAK = 4.0

    fun chaptersPerDay(
        chaptersTotal: Int,
        durationDays: Int
    ): Double {
        // Zero or negative days give 0.0, so the division never runs with a zero divisor.
        if (durationDays <= 0) return 0.0
        return chaptersTotal.toDouble() / durationDays.toDouble()
    }

    /** Обов'язковий розподіл на стихи: розділів менше, ніж днів. */
    fun isBreakRequired(
        chaptersTotal: Int,
        durationDays: Int
    ): Boolean {
        if (durationDays <= 0 || chaptersTotal <= 0) return false
        return chaptersTotal < durationDays
    }

    /**
     * Чекбокс доступний лише коли розбивка необов'язкова, а середнє навантаження <= 4 розділи/день.
     */
    fun isBreakChaptersControlEnabled(
        chaptersTotal: Int,
        durationDays: Int
    ): Boolean {
        if (durationDays <= 0 || chaptersTotal <= 0) return false
        if (isBreakRequired(chaptersTotal, durationDays)) return false
        val cpd = chaptersPerDay(chaptersTotal, durationDays)
        // For example, 20 chapters over 5 days gives 4.0 and enables the control, while 21 over 5
        // gives 4.2 and disables it.
        return cpd <= MAX_CHAPTERS_PER_DAY_FOR_OPTIONAL_BREAK
    }

    /** Фактичний режим part-based: обов'язковий або опціональний (з чекбоксу на сторінці). */
    fun shouldUseChapterParts(
        breakChaptersRequested: Boolean,
        chaptersTotal: Int,
        durationDays: Int
    ): Boolean {
        if (durationDays <= 0 || chaptersTotal <= 0) return false
        // A required split overrides the user's choice, so 10 chapters over 30 days returns true
        // even when breakChaptersRequested is false.
        if (isBreakRequired(chaptersTotal, durationDays)) return true
        if (!breakChaptersRequested) return false
        return chaptersPerDay(chaptersTotal, durationDays) <= MAX_CHAPTERS_PER_DAY_FOR_OPTIONAL_BREAK
    }
}
