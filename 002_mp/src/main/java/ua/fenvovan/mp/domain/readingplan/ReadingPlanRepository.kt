/*
 * Declares the suspending storage contract for reading plans, each one addressed by its
 * abbreviation. Progress comes back as a ReadingPlanProgress in one of three forms: as a plain
 * value, wrapped in SettingsLoadResult, or as a Flow. The set* calls and makeThisToday each take
 * defaultStartYear and return the resulting progress, so a caller can use it without loading
 * again.
 */
package ua.fenvovan.mp.domain.readingplan

import kotlinx.coroutines.flow.Flow
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

/**
 * Installed (downloaded and custom) reading plans, their items and the user's progress in each.
 */
interface ReadingPlanRepository {
    /**
     * preferredLanguage is nullable here, as it is in findPlan.
     */
    suspend fun listInstalledPlans(preferredLanguage: String?): List<ReadingPlanSummary>

    suspend fun findPlan(abbreviation: String, preferredLanguage: String?): ReadingPlanSummary?

    suspend fun readModuleInfo(abbreviation: String): ReadingPlanModuleInfo?

    suspend fun resolvePlanDatabasePath(abbreviation: String): String?

    suspend fun loadAllItems(abbreviation: String): List<ReadingPlanItem>

    suspend fun loadDayItems(abbreviation: String, day: Int): List<ReadingPlanItem>

    /**
     * This call takes defaultStartYear and returns a bare value, while loadProgressResult takes no
     * year and wraps its value in SettingsLoadResult.
     */
    suspend fun loadProgress(abbreviation: String, defaultStartYear: Int): ReadingPlanProgress

    suspend fun loadProgressResult(abbreviation: String): SettingsLoadResult<ReadingPlanProgress>

    suspend fun saveProgress(abbreviation: String, progress: ReadingPlanProgress)

    suspend fun deleteProgress(abbreviation: String)

    /**
     * This is the Flow form of loadProgress and takes the same two arguments.
     */
    fun observeProgress(abbreviation: String, defaultStartYear: Int): Flow<ReadingPlanProgress>

    /**
     * The result is nullable, so callers must handle the case where there is no day to show for
     * todayIso.
     */
    suspend fun loadDayToShow(
        abbreviation: String,
        todayIso: String,
        trackingApplicable: Boolean,
    ): ReadingPlanDay?

    suspend fun generateSchedule(
        abbreviation: String,
        progress: ReadingPlanProgress,
        trackingApplicable: Boolean,
        scheduleForDateIso: String? = null,
    ): List<ReadingPlanDay>

    /**
     * Unlike the other setters, setStartDate also takes todayIso, markCompletedUntilToday and
     * trackingApplicable.
     */
    suspend fun setStartDate(
        abbreviation: String,
        startDateIso: String,
        markCompletedUntilToday: Boolean,
        todayIso: String,
        trackingApplicable: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress

    suspend fun setItemCompleted(
        abbreviation: String,
        itemId: Int,
        completed: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress

    /**
     * This call takes a whole ReadingPlanDay rather than a single id, unlike setItemCompleted.
     */
    suspend fun setDayItemsCompleted(
        abbreviation: String,
        day: ReadingPlanDay,
        completed: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress

    suspend fun setDateSkipped(
        abbreviation: String,
        dateIso: String,
        skipped: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress

    suspend fun setPortionRepeatDays(
        abbreviation: String,
        portionRepeatDays: Int,
        defaultStartYear: Int,
    ): ReadingPlanProgress

    /** Moves the start date so that plan day [planDayIndex] falls on today. */
    suspend fun makeThisToday(
        abbreviation: String,
        planDayIndex: Int,
        todayIso: String,
        defaultStartYear: Int,
    ): ReadingPlanProgress

    /** The item that follows [from] in reading order, or null at the end of the plan. */
    suspend fun findAdjacentForward(
        from: ReadingPlanItem,
        maxVerseInChapter: (book: Int, chapter: Int) -> Int,
    ): ReadingPlanItem?

    suspend fun createCustomPlan(
        settings: ReadingPlanCustomSettings,
        items: List<ReadingPlanItem>,
        customBookSets: List<CustomBookSet>,
        overwriteExisting: Boolean = false,
    ): Boolean

    /**
     * items is nullable and comes with a separate regenerateItems flag, and overwriteExisting
     * defaults to false as it does in createCustomPlan.
     */
    suspend fun updateCustomPlan(
        oldAbbreviation: String,
        settings: ReadingPlanCustomSettings,
        items: List<ReadingPlanItem>?,
        regenerateItems: Boolean,
        customBookSets: List<CustomBookSet>,
        overwriteExisting: Boolean = false,
    ): Boolean

    suspend fun deletePlan(abbreviation: String): Boolean

    /**
     * exceptAbbreviation defaults to null; when it is given, it names one abbreviation that the
     * check sets aside.
     */
    suspend fun isAbbreviationTaken(abbreviation: String, exceptAbbreviation: String? = null): Boolean
}
