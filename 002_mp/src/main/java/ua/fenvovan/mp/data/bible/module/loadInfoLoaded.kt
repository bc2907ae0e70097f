/*
 * Reads the info table's name/value rows into a BibleModuleInfo, and returns null when that table
 * is missing.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo

internal suspend fun loadInfoLoaded(
    database: SqliteDatabase,
): BibleModuleInfo? {
    if (!database.hasTable("info")) return null
    // Keeps the query's row order; a repeated name keeps the last value read.
    val values = linkedMapOf<String, String>()
    database.query("SELECT name, value FROM info")
        .forEach { row -> values[row.stringAt(0)] = row.stringAt(1) }
    return BibleModuleInfo(values)
}
