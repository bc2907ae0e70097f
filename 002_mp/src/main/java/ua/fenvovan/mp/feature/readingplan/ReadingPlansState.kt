/*
 * Holds, as one immutable value, what the reading plans screen shows: the loading flag, today's
 * sections, browse rows, the chosen schedule with its draft and committed start dates, settings
 * toggles, and fields for pending confirmations and the editor. Every field is a val with a
 * default, so a changed state comes from copy.
 */
package ua.fenvovan.mp.feature.readingplan

/**
 * A default-built instance has isLoading true, empty lists, zero duration and progress, and a
 * portion repeat of 1 day, so it reads as loading until a copy sets new values.
 */
data class ReadingPlansState(
    val isLoading: Boolean = true,
    val direction: ReadingPlansDirection? = null,
    val todayIso: String = "",
    val scheduleAbbreviation: String? = null,
    val scheduleRestorePending: Boolean = false,
    val todaySections: List<ReadingPlansTodaySection> = emptyList(),
    val browseRows: List<ReadingPlansBrowseRow> = emptyList(),
    val scheduleDescription: String = "",
    val scheduleStartDateDraft: String = "",
    val scheduleStartDateCommitted: String = "",
    val scheduleDays: List<ReadingPlansScheduleDayRow> = emptyList(),
    val scheduleDurationDays: Int = 0,
    val scheduleProgressFraction: Float = 0f,
    val scheduleScrollToDayIndex: Int? = null,
    val scheduleScrollToTodayPending: Boolean = false,
    val schedulePlanActive: Boolean = false,
    val scheduleIsCustom: Boolean = false,
    val scheduleShowingProgress: Boolean = false,
    val schedulePortionRepeatDays: Int = 1,
    val trackingReadingPlans: Boolean = false,
    val showingAdvancingAndLagging: Boolean = true,
    val autoSelectNextReadingPlanItem: Boolean = false,
    val showActiveOnly: Boolean = false,
    val confirmDeactivateAbbreviation: String? = null,
    val pendingStartDateChange: PendingScheduleStartDateChange? = null,
    val confirmClearProgressForStartDate: Boolean = false,
    val confirmMarkUntilToday: Boolean = false,
    val confirmAlignFirstUnreadAbbreviation: String? = null,
    val browseOverflowExpanded: Boolean = false,
    val scheduleDayMenuIndex: Int? = null,
    val editor: ReadingPlansEditorState? = null,
    val confirmDeleteAbbreviation: String? = null,
    val confirmOverwriteAbbreviation: String? = null,
) {
    // Keeps the abbreviation of each today section whose allItemsCompleted is true, and toSet
    // drops repeated abbreviations. For example, section A fully done and section B with one open
    // item give {A}, and an empty todaySections gives an empty set.
    fun initiallyCollapsedTodayAbbreviations(): Set<String> =
        todaySections.filter { it.allItemsCompleted() }.map { it.abbreviation }.toSet()
}
