package ua.fenvovan.mp.data.bible.search

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

/**
 * Null when info has no version row.
 */
internal suspend fun SqliteDatabase.readInfoVersion(): String? {
    return query("SELECT value FROM info WHERE name = ?", listOf("version"))
        .firstOrNull()
        ?.stringAt(0)
}

internal suspend fun SqliteDatabase.tableRecordCount(tableName: String): Int {
    // Table names can't be bound as parameters; 0 when no row returns.
    return query("SELECT COUNT(*) FROM $tableName").firstOrNull()?.intAt(0) ?: 0
}
