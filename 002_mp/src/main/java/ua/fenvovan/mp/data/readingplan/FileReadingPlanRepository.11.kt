/*
 * Reads reading-plan data from plan database files reached through an injected FileSystem. Custom
 * plans are found under "user/readingplans" and downloaded ones under "modules"; their file names
 * become abbreviations that are deduplicated and sorted ignoring case. A summary opens the
 * database at the path for one abbreviation and fills a ReadingPlanSummary from it. The item,
 * duration and info readers query the "reading_plan" and "info" tables, and each gives an empty or
 * zero result when its table is absent.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary

class FileReadingPlanRepository(
    internal val fileSystem: FileSystem,
) : ReadingPlanRepository {

    /**
     * Entries whose names yield no abbreviation are dropped, and among names differing only in
     * case the first listed is kept, so "ABC" and "abc" give one entry.
     */
    private suspend fun listCustomAbbreviations(): List<String> {
        return fileSystem.listFiles("user/readingplans")
            .mapNotNull { entry -> ReadingPlanPaths.abbreviationFromPlanFileName(entry.path) }
            .distinctBy { abbreviation -> abbreviation.lowercase() }
            .sortedBy { abbreviation -> abbreviation.lowercase() }
    }

    private suspend fun listDownloadedAbbreviations(): List<String> {
        return fileSystem.listFiles("modules")
            .mapNotNull { entry -> ReadingPlanPaths.abbreviationFromPlanFileName(entry.path) }
            .distinctBy { abbreviation -> abbreviation.lowercase() }
            .sortedBy { abbreviation -> abbreviation.lowercase() }
    }

    private suspend fun loadSummary(
        abbreviation: String,
        isCustom: Boolean,
        preferredLanguage: String?,
    ): ReadingPlanSummary? {
        // The same abbreviation maps to different files depending on whether it is a custom or
        // downloaded plan.
        val path = if (isCustom) {
            ReadingPlanPaths.customPlanDatabasePath(abbreviation)
        } else {
            ReadingPlanPaths.downloadedPlanDatabasePath(abbreviation)
        }
        return withDatabase(path) { database ->
            ReadingPlanSummary(
                abbreviation = abbreviation,
                isCustom = isCustom,
                language = readLanguage(database),
                localizedName = readInfoValue(database, ReadingPlanPaths.INFO_NAME_KEY, preferredLanguage),
                duration = readDuration(database),
            )
        }
    }

    private suspend fun readAllItems(
        database: SqliteDatabase,
        abbreviation: String,
        russianNumbering: Boolean,
    ): List<ReadingPlanItem> {
        if (!database.hasTable("reading_plan")) {
            return emptyList()
        }

        // Sorting by day, evening, then item puts a day's morning readings (evening 0) before its
        // evening ones, and any nonzero evening value counts as evening.
        return database.query(
            """
            SELECT day, evening, item, book_number, start_chapter, start_verse, end_chapter, end_verse
            FROM reading_plan
            ORDER BY day, evening, item
            """.trimIndent(),
        ).map { row ->
            ReadingPlanItem(
                planAbbreviation = abbreviation,
                day = row.intAt(0),
                isEvening = row.intAt(1) != 0,
                item = row.intAt(2),
                bookNumber = row.intAt(3),
                startChapter = row.intAt(4),
                startVerse = row.intAt(5),
                endChapter = row.intAt(6),
                endVerse = row.intAt(7),
                russianNumbering = russianNumbering,
            )
        }
    }

    private suspend fun readDuration(database: SqliteDatabase): Int {
        if (!database.hasTable("reading_plan")) {
            return 0
        }
        // The duration is the highest day number, so days 1 to 30 give 30, and a missing result
        // row falls back to 0.
        return database.query("SELECT MAX(day) FROM reading_plan").firstOrNull()?.intAt(0) ?: 0
    }

    private suspend fun readRussianNumbering(database: SqliteDatabase): Boolean {
        // A missing info table or key yields null, which toInfoBoolean reads as false.
        return readInfoValues(database)["russian_numbering"].toInfoBoolean()
    }

    private suspend fun readInfoValues(database: SqliteDatabase): Map<String, String> {
        if (!database.hasTable("info")) {
            return emptyMap()
        }

        // Rows with a blank name are skipped, and for a repeated name toMap keeps the last value
        // read.
        return database.query("SELECT name, value FROM info").mapNotNull { row ->
            val name = row.stringAt(0)
            if (name.isBlank()) {
                null
            } else {
                name to row.stringAt(1)
            }
        }.toMap()
    }

    private companion object {
        // Info flags are stored either as "true" (any case) or as "1".
        fun String?.toInfoBoolean(): Boolean {
            return equals("true", ignoreCase = true) || this == "1"
        }
    }
}
