package ua.fenvovan.mp.data.subheading

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

/**
 * Matches table names case-insensitively on both sides.
 */
private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean =
    query("SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)", listOf(tableName)).isNotEmpty()

/**
 * Lowercased so lookups ignore case; blank names are dropped.
 */
private suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> =
    query("PRAGMA table_info($tableName)")
        // column 1 of table_info is the column name
        .map { it.stringAt(1).lowercase() }
        .filter { it.isNotBlank() }
        .toSet()
