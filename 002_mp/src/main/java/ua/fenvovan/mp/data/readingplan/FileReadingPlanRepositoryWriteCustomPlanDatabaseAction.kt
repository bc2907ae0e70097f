/*
 * Builds a deferred database write for a custom reading plan, so nothing touches the database
 * until the returned suspend lambda runs. When it runs, it first makes sure the info and
 * reading_plan tables exist. It then replaces every info row with the name and value pairs from
 * the settings. Last, it replaces all plan rows, but only when a rewrite is requested and a
 * non-null item list is given.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

/** Writes the custom plan settings into the info table and, when asked, replaces the plan items. */
internal fun writeCustomPlanDatabaseAction(
    replaceExisting: Boolean,
    database: WritableSqliteDatabase,
    repository: FileReadingPlanRepository,
    settings: ReadingPlanCustomSettings,
    customBookSets: List<CustomBookSet>,
    rewriteItems: Boolean,
    items: List<ReadingPlanItem>?,
): suspend () -> Unit =
    {
        if (!replaceExisting) {
            // When replaceExisting is false, the tables are created inline with IF NOT EXISTS, so
            // running this again leaves existing tables and their rows untouched.
            database.execute(
                """
                CREATE TABLE IF NOT EXISTS info (
                    name TEXT,
                    value TEXT
                )
                """.trimIndent(),
            )
            database.execute(
                """
                CREATE TABLE IF NOT EXISTS reading_plan (
                    day NUMERIC,
                    evening NUMERIC,
                    item NUMERIC,
                    book_number NUMERIC,
                    start_chapter NUMERIC,
                    start_verse NUMERIC,
                    end_chapter NUMERIC,
                    end_verse NUMERIC
                )
                """.trimIndent(),
            )
            database.execute(
                "CREATE INDEX IF NOT EXISTS reading_plan_index ON reading_plan (day, evening, item)",
            )
        } else {
            // Schema setup comes first because the DELETE and INSERT statements below assume that
            // both tables already exist.
            repository.ensureCustomPlanSchema(database)
        }

        database.execute("DELETE FROM info")
        settings.toInfoValues(customBookSets).forEach { (name, value) ->
            database.execute(
                "INSERT INTO info (name, value) VALUES (?, ?)",
                listOf(name, value),
            )
        }

        if (rewriteItems && items != null) {
            // Clearing the table first means it holds exactly the given items afterwards, and an
            // empty list leaves it empty. If rewriteItems is false or items is null, the old rows
            // stay.
            database.execute("DELETE FROM reading_plan")
            // Every value is bound as text, and evening is always 0. Because the columns are
            // NUMERIC, SQLite stores text that looks like a number as a number.
            items.forEach { item ->
                database.execute(
                    """
                    INSERT INTO reading_plan (
                        day, evening, item, book_number,
                        start_chapter, start_verse, end_chapter, end_verse
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                    listOf(
                        item.day.toString(),
                        "0",
                        item.item.toString(),
                        item.bookNumber.toString(),
                        item.startChapter.toString(),
                        item.startVerse.toString(),
                        item.endChapter.toString(),
                        item.endVerse.toString(),
                    ),
                )
            }
        }
    }
