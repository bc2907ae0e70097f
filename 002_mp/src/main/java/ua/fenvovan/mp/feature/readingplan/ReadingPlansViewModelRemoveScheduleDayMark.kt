package ua.fenvovan.mp.feature.readingplan

/** Clears the skip mark and item completion of [row], then refreshes the schedule and today's view. */
suspend fun ReadingPlansViewModel.removeScheduleDayMark(row: ReadingPlansScheduleDayRow, abbreviation: String) {
    // Each repository write runs only when there is something to clear, so an unmarked row writes
    // nothing.
    if (row.day.skipped) repository.setDateSkipped(abbreviation, row.day.dateIso, false, defaultStartYear())
    if (row.items.any { it.completed }) repository.setDayItemsCompleted(abbreviation, row.day, false, defaultStartYear())
    refreshSchedule(abbreviation)
    refreshTodayIfNeeded()
}
