package ua.fenvovan.mp.domain.memorize.legacy

/**
 * Row of a legacy memorize plan: daily pace, total verses and optional per-day goals.
 */
data class ClassicMemorizeProgramRow(
    val versesPerDay: Int,
    val totalNumberOfVerses: Int,
    // Daily completion goals of this plan, keyed by day; empty by default.
    val dailyCompletionGoals: Map<String, Int> = emptyMap(),
)
