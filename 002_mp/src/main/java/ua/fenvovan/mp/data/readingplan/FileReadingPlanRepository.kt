package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

/**
 * Table names match case-insensitively, as SQLite treats identifiers.
 */
private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean =
    query(
        sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        arguments = listOf(tableName),
    ).isNotEmpty()
