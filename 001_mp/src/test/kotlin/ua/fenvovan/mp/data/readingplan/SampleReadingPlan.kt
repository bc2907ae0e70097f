/*
 * Writes the five-day sample plan SRP as a SQLite module under a given data folder: an info table
 * with description, language and numbering, and a reading_plan table with one row per day, except
 * day 3, which has a morning and an evening row. The install blocks until every statement has run.
 */
package ua.fenvovan.mp.data.readingplan

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider

/** The five-day plan SRP in the tables that stubs/sample_modules.py writes. */
internal object SampleReadingPlan {
    fun install(root: Path) = runBlocking {
        // A data folder kept from an earlier run gets the plan afresh.
        Files.deleteIfExists(root.resolve("modules/SRP.plan.SQLite3"))
        // openWritableDatabase may return null; checkNotNull then fails the setup with
        // IllegalStateException instead of going on.
        val database = checkNotNull(DesktopSqliteDatabaseProvider(root).openWritableDatabase("modules/SRP.plan.SQLite3"))
        try {
            listOf(
                "CREATE TABLE info (name TEXT, value TEXT)",
                "INSERT INTO info VALUES ('description', 'Sample Five-Day Reading Plan'), ('language', 'en'), ('russian_numbering', 'false')",
                "CREATE TABLE reading_plan (day NUMERIC, evening NUMERIC, item NUMERIC, book_number NUMERIC, start_chapter NUMERIC, " +
                    "start_verse NUMERIC, end_chapter NUMERIC, end_verse NUMERIC)",
                "INSERT INTO reading_plan VALUES (1, 0, 1, 10, 1, 1, 1, 0), (2, 0, 1, 230, 23, 1, 23, 0), (3, 0, 1, 470, 5, 1, 5, 12), " +
                    "(3, 1, 1, 500, 1, 1, 1, 5), (4, 0, 1, 500, 1, 1, 1, 0), (5, 0, 1, 500, 2, 1, 2, 0)",
            ).forEach { database.execute(it, emptyList()) }
        } finally {
            // Closed in finally, so a failing statement does not leave the database open.
            database.close()
        }
    }
}
