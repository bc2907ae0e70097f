/*
 * Implements the reading plan repository over files and SQLite plan databases. It moves a plan's
 * start date so a chosen plan day falls on today, finds the item that follows a given one in
 * schedule order, and writes custom plans to their own database files. The
 * itemsByAbbreviationLower map holds items under lowercased abbreviations, and createCustomPlan
 * drops a plan's entry after writing it. Custom plan creation runs local migration first and
 * checks the abbreviation before any file is written.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule

class FileReadingPlanRepository(
    private val fileSystem: FileSystem,
    private val sqliteBookLibrary: SqliteBookLibrary,
    private val itemsByAbbreviationLower: MutableMap<String, List<ReadingPlanItem>>,
) : ReadingPlanRepository {

    override suspend fun makeThisToday(
        abbreviation: String,
        planDayIndex: Int,
        todayIso: String,
        defaultStartYear: Int
    ): ReadingPlanProgress {
        // The start date is chosen so that planDayIndex lands on todayIso, then applied with
        // weekend skipping turned off.
        val targetStartIso = ReadingPlanSchedule.startDateIsoForMakeToday(planDayIndex, todayIso)
        return setStartDate(
            abbreviation = abbreviation,
            startDateIso = targetStartIso,
            skipWeekends = false,
            todayIso = todayIso,
            includeSkippedWeekendDate = false,
            defaultStartYear = defaultStartYear
        )
    }

    override suspend fun findAdjacentForward(
        from: ReadingPlanItem,
        maxVerseInChapter: (book: Int, chapter: Int) -> Int
    ): ReadingPlanItem? {
        // The abbreviation is canonicalized so loading, progress and the copied item passed on all
        // use the same key.
        val abbreviation = canonicalPlanAbbreviation(from.readingPlanAbbreviation)
        val allItems = loadAllItems(abbreviation)
        val progress = loadProgressResult(abbreviation)
        // Without stored progress each portion is read on a single day.
        val portionRepeatDays = (progress as? SettingsLoadResult.Loaded)?.value?.normalizedPortionRepeatDays ?: 1
        // Item order depends on portionRepeatDays, so the same value is passed both here and to
        // findAdjacentForward to keep the two steps in step.
        val orderedItems = ReadingPlanSchedule.orderedItemsForAdjacentLookup(
            items = allItems,
            portionRepeatDays = portionRepeatDays
        )
        return ReadingPlanSchedule.findAdjacentForward(
            items = orderedItems,
            from = from.copy(readingPlanAbbreviation = abbreviation),
            maxVerseInChapter = maxVerseInChapter,
            portionRepeatDays = portionRepeatDays
        )
    }

    override suspend fun createCustomPlan(
        settings: ReadingPlanCustomSettings,
        items: List<ReadingPlanItem>,
        customBookSets: List<CustomBookSet>,
        overwriteExisting: Boolean
    ): Boolean {
        ensureLocalMigration()
        val normalized = settings.normalized()
        // Invalid input is reported by returning false rather than by throwing.
        if (normalized.abbreviation.isEmpty()) {
            return false
        }
        if (!isAbbreviationFileSafe(normalized.abbreviation)) {
            return false
        }
        if (!overwriteExisting && isAbbreviationTaken(normalized.abbreviation)) {
            return false
        }
        val customPath = ReadingPlanPaths.customPlanDatabasePath(normalized.abbreviation)
        // A leftover custom database file blocks creation without overwrite even when
        // isAbbreviationTaken reported the name free.
        val hadCustomDatabase = fileSystem.exists(customPath)
        if (hadCustomDatabase && !overwriteExisting) {
            return false
        }
        // Custom book sets are included both for a new custom database and when one is being replaced.
        val success = writeCustomPlanDatabase(
            sourcePath = customPath,
            settings = normalized,
            items = items,
            customBookSets = customBookSets,
            includeCustomBookSets = true
        )
        if (!success) return false
        // Progress is deleted only when overwriting, so progress kept for the replaced plan is not
        // applied to the new items.
        if (overwriteExisting) {
            deleteProgress(normalized.abbreviation)
        }
        // Removing the cached items makes the next load read the newly written database.
        itemsByAbbreviationLower.remove(normalized.abbreviation.lowercase())
        return true
    }

}
