/*
 * Stores per-module reading plan progress and builds the day-by-day schedule from a module's plan
 * items. Every progress change goes through updateProgress, which loads the stored progress,
 * applies a transform from ReadingPlanSchedule and saves the result while holding one mutex, so
 * overlapping updates cannot overwrite each other's writes. Date arguments are validated before
 * the lock is taken, so invalid input never touches storage. Schedule generation only reads, runs
 * without the lock, and stretches the items by the progress's portion repeat days before
 * ReadingPlanSchedule lays them out.
 */
package ua.fenvovan.mp.data.readingplan

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.readingplan.ReadingPlanDay
import ua.fenvovan.mp.domain.readingplan.ReadingPlanDayRepetitions
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule

class FileReadingPlanRepository(
    private val logger: Logger,
) : ReadingPlanRepository {

    /**
     * A single lock per repository instance, shared by all modules, so an update to one module
     * also waits for updates to any other.
     */
    private val progressMutex = Mutex()

    override suspend fun generateSchedule(
        abbreviation: String,
        progress: ReadingPlanProgress,
        trackingApplicable: Boolean,
        scheduleForDateIso: String?,
    ): List<ReadingPlanDay> {
        val items = loadAllItems(abbreviation)
        // The plan's length is its highest item day; for example, items ending on day 30 give 30,
        // and an empty item list gives 0.
        val moduleDurationDays = items.maxOfOrNull(ReadingPlanItem::day) ?: 0
        val portionRepeatDays = progress.normalizedPortionRepeatDays
        // Items are regrouped by calendar day using the repeat count, so the schedule and its
        // duration are both measured in calendar days rather than plan days.
        val itemsByCalendarDay = ReadingPlanDayRepetitions.expandItemsByCalendarDay(
            items = items,
            portionRepeatDays = portionRepeatDays,
        )
        val durationDays = ReadingPlanDayRepetitions.calendarDurationDays(
            moduleDurationDays = moduleDurationDays,
            portionRepeatDays = portionRepeatDays,
        )
        return ReadingPlanSchedule.generateDays(
            itemsByDay = itemsByCalendarDay,
            durationDays = durationDays,
            progress = progress,
            trackingApplicable = trackingApplicable,
            scheduleForDateIso = scheduleForDateIso,
        )
    }

    override suspend fun setStartDate(
        abbreviation: String,
        startDateIso: String,
        markCompletedUntilToday: Boolean,
        todayIso: String,
        trackingApplicable: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress {
        // Both dates are checked before locking, so a bad date throws IllegalArgumentException and
        // the stored progress is never loaded or written.
        require(IsoCalendarDates.isValid(startDateIso)) { "Invalid start date: $startDateIso" }
        require(IsoCalendarDates.isValid(todayIso)) { "Invalid today date: $todayIso" }
        // This is the only caller that sets replaceUnreadable, so setting a start date can
        // overwrite a progress file that failed to load.
        return updateProgress(
            abbreviation,
            defaultStartYear,
            replaceUnreadable = true,
        ) { progress ->
            ReadingPlanSchedule.setStartDate(
                progress = progress,
                startDateIso = startDateIso,
                markCompletedUntilToday = markCompletedUntilToday,
                todayIso = todayIso,
                trackingApplicable = trackingApplicable,
            )
        }
    }

    override suspend fun setItemCompleted(
        abbreviation: String,
        itemId: Int,
        completed: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress = updateProgress(abbreviation, defaultStartYear) { progress ->
        ReadingPlanSchedule.setItemCompleted(progress, itemId, completed)
    }

    override suspend fun setDayItemsCompleted(
        abbreviation: String,
        day: ReadingPlanDay,
        completed: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress {
        // The ids are taken from the given day outside the lock; only the completion flags are
        // changed inside it.
        val ids = day.items.map(ReadingPlanItem::itemId)
        return updateProgress(abbreviation, defaultStartYear) { progress ->
            ReadingPlanSchedule.setItemsCompleted(
                progress = progress,
                itemIds = ids,
                completed = completed,
            )
        }
    }

    override suspend fun setDateSkipped(
        abbreviation: String,
        dateIso: String,
        skipped: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress {
        require(IsoCalendarDates.isValid(dateIso)) { "Invalid skip date: $dateIso" }
        return updateProgress(abbreviation, defaultStartYear) { progress ->
            ReadingPlanSchedule.setDateSkipped(progress, dateIso, skipped)
        }
    }

    override suspend fun setPortionRepeatDays(
        abbreviation: String,
        portionRepeatDays: Int,
        defaultStartYear: Int,
    ): ReadingPlanProgress {
        // Items are loaded before taking the lock, so the transform receives a list read outside
        // it.
        val items = loadAllItems(abbreviation)
        return updateProgress(abbreviation, defaultStartYear) { progress ->
            ReadingPlanSchedule.setPortionRepeatDays(progress, portionRepeatDays, items)
        }
    }

    // Loads, transforms and saves the progress under the lock. An unreadable progress file is
    // left as is (and the default progress returned) unless replaceUnreadable is set.
    private suspend fun updateProgress(
        abbreviation: String,
        defaultStartYear: Int,
        replaceUnreadable: Boolean = false,
        transform: suspend (ReadingPlanProgress) -> ReadingPlanProgress,
    ): ReadingPlanProgress = progressMutex.withLock {
        // The trimmed name is used for loading, saving and logging, so names that differ only by
        // surrounding spaces share one progress file.
        val moduleAbbreviation = abbreviation.trim()
        val defaultStartDate = ReadingPlanProgress.defaultStartDateIso(defaultStartYear)
        // Used both for a missing file and for an unreadable one, starting from the default start
        // date for the given year.
        val defaultProgress = ReadingPlanProgress.empty(defaultStartDate)
        val progress = when (val loaded = loadProgressResult(moduleAbbreviation)) {
            is SettingsLoadResult.Loaded -> loaded.value
            is SettingsLoadResult.NotFound -> {
                logger.log(
                    "Reading plan progress: $moduleAbbreviation has no progress file; creating one " +
                        "starting ${defaultProgress.startDateIso}",
                )
                defaultProgress
            }
            is SettingsLoadResult.Failed -> {
                if (!replaceUnreadable) {
                    logger.log(
                        "Reading plan progress: $moduleAbbreviation not updated because ${loaded.path} " +
                            "is unreadable: ${loaded.diagnostics.joinToString { it.toString() }}",
                    )
                    // Returns straight out of withLock, skipping both the transform and the save,
                    // so the caller gets the default progress, not its requested change, and the
                    // file stays as it was.
                    return@withLock defaultProgress
                }
                logger.log("Reading plan progress: replacing unreadable ${loaded.path}")
                defaultProgress
            }
        }
        // The save happens inside the lock, so no other update can load the old state between
        // transform and write; if saving throws, withLock still releases the mutex and the
        // exception propagates.
        val updated = transform(progress)
        saveProgress(moduleAbbreviation, updated)
        updated
    }

    private companion object {
        /**
         * Returns true only for "true" in any letter case or the exact string "1"; null and every
         * other value give false.
         */
        fun String?.toInfoBoolean(): Boolean = equals("true", ignoreCase = true) || this == "1"
    }

}
