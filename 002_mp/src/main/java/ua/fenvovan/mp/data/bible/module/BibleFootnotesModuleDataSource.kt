/*
 * Reads the footnote articles of one Bible book from a module's commentary SQLite database.
 * loadFootnotesIndex resolves the abbreviation, then withFootnotesDatabase opens the file
 * read-only inside a sync-apply hold and always closes it after the block runs. The block checks
 * the info flag and the commentaries table, builds a query that tolerates optional columns, and
 * maps rows into articles. A missing database, a non-footnotes module, a missing table or a book
 * with no rows all give null.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import java.util.Locale

class BibleFootnotesModuleDataSource(
    private val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val compositeBibleModules: CompositeBibleModules = CompositeBibleModules()
) {
    suspend fun loadFootnotesIndex(moduleAbbreviation: String, bookNumber: Int): BibleBookFootnotesIndex? =
        // The requested abbreviation may be composite; read from the module it resolves to for this book.
        withFootnotesDatabase(compositeBibleModules.resolveReadAbbreviation(moduleAbbreviation, bookNumber)) { database ->
            if (!database.isFootnotesModule()) {
                return@withFootnotesDatabase null
            }
            val schemaProbe = FootnotesSchemaProbe(database)
            if (!schemaProbe.hasTable("commentaries")) {
                return@withFootnotesDatabase null
            }
            // Missing optional columns become the literals NULL and 0, so the select list always
            // has seven positions; for example, a table without is_preceding yields preceding =
            // false for every article.
            val markerExpression = if ("marker" in schemaProbe.columns("commentaries")) "marker" else "NULL"
            val isPrecedingExpression = if ("is_preceding" in schemaProbe.columns("commentaries")) "is_preceding" else "0"
            val rows = database.query(
                sql = """
                SELECT
                    chapter_number_from,
                    verse_number_from,
                    chapter_number_to,
                    verse_number_to,
                    text,
                    $isPrecedingExpression,
                    $markerExpression
                FROM commentaries
                WHERE book_number = ?
                ORDER BY chapter_number_from, verse_number_from, chapter_number_to, verse_number_to
            """.trimIndent(),
                bindArgs = listOf(bookNumber.toString())
            ).map { row ->
                BibleFootnoteArticle(
                    chapterNumberFrom = row.intAt(0),
                    verseNumberFrom = row.intAt(1),
                    chapterNumberTo = row.intAt(2),
                    verseNumberTo = row.intAt(3),
                    marker = row.stringAt(6),
                    text = row.stringAt(4),
                    preceding = row.intAt(5) != 0
                )
            }
            // An empty result is reported as null, the same as a non-footnotes module.
            if (rows.isEmpty()) null else BibleBookFootnotesIndex(articles = rows, bookNumber = bookNumber)
        }

    private suspend fun <T> withFootnotesDatabase(
        moduleAbbreviation: String,
        block: suspend (SqliteDatabase) -> T?
    ): T? {
        val databasePath = ModuleStorageSchema.commentaryDatabasePath(moduleAbbreviation)
        // The database path keys the hold, so reading does not overlap a sync apply guarded on the
        // same file.
        return syncApplyGate.withSyncApplyHold(databasePath, "module_read") {
            // If the provider cannot open the file, the block never runs and the result is null.
            val database = databaseProvider.openReadOnlyDatabase(databasePath) ?: return@withSyncApplyHold null
            try {
                block(database)
            } finally {
                database.close()
            }
        }
    }

}

internal suspend fun SqliteDatabase.isFootnotesModule(): Boolean {
    // With no matching info row the value is empty, so the check returns false.
    if (!hasTable("info")) return false
    val value = query(
        sql = "SELECT value FROM info WHERE name = ?",
        bindArgs = listOf("is_footnotes"),
    ).firstOrNull()?.stringAt(0).orEmpty()
    // Accepts "true" in any letter case, such as "TRUE", or the string "1".
    return value.equals("true", ignoreCase = true) || value == "1"
}

private val SQLITE_IDENTIFIER = Regex("^[A-Za-z_][A-Za-z0-9_]*$")

/**
 * Returns the name unchanged only if it is a letter or underscore followed by letters, digits or
 * underscores; otherwise require throws IllegalArgumentException.
 */
private fun sqliteIdentifier(identifier: String): String {
    require(SQLITE_IDENTIFIER.matches(identifier)) {
        "Unsafe SQLite identifier: $identifier"
    }
    return identifier
}
