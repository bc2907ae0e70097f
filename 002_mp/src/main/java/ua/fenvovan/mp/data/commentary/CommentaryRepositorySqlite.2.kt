package ua.fenvovan.mp.data.commentary

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import java.util.Locale

/**
 * Table names are compared case-insensitively, as SQLite resolves them.
 */
private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean {
    return query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        listOf(tableName),
    ).isNotEmpty()
}

// Column 1 of PRAGMA table_info is the column name; the table name is quoted as an identifier.
private suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> {
    // Names are lowercased with Locale.ROOT so results don't vary with the device locale.
    return query("PRAGMA table_info(\"${tableName.replace("\"", "\"\"")}\")")
        .map { row -> row.stringAt(1).lowercase(Locale.ROOT) }
        .filter { it.isNotBlank() }
        .toSet()
}
