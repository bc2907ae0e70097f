/*
 * Pairs a plan abbreviation with a new ISO start date and a scroll flag.
 */
package ua.fenvovan.mp.feature.readingplan

data class PendingScheduleStartDateChange(
    val abbreviation: String,
    val startDateIso: String,
    val scrollToTodayAfter: Boolean,
)
