package ua.fenvovan.mp.domain.readingplan

/**
 * Metadata describing a reading plan. [isCustom] indicates whether the plan is a custom plan.
 */
data class ReadingPlanSummary(
    val abbreviation: String,
    val description: String,
    val durationDays: Int,
    val isCustom: Boolean,
    val russianNumbering: Boolean = false,
)
