package ua.fenvovan.mp.feature.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanDay

/** One day of a reading plan's schedule, with its status, date label and items. */
data class ReadingPlansScheduleDayRow(
    val day: ReadingPlanDay,
    val status: ReadingPlansScheduleDayStatus,
    val dateLabel: String,
    val items: List<ReadingPlansScheduleItemRow>,
) {
    val isCompleted: Boolean get() = status == ReadingPlansScheduleDayStatus.COMPLETED
}
