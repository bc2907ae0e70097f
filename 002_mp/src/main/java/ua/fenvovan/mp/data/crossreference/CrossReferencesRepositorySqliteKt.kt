/*
 * Helpers for inspecting a SQLite module: reading stored flag text as a boolean and checking which
 * tables and columns exist.
 */
package ua.fenvovan.mp.data.crossreference

import java.util.Locale

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

/**
 * Null or blank text gives false, " TRUE " and "1" give true, and other text such as "yes" gives
 * false.
 */
internal fun String?.toInfoBoolean(): Boolean {
    val text = this?.trim().orEmpty()
    return text.equals("true", ignoreCase = true) || text == "1"
}

internal suspend fun SqliteDatabase.hasTable(tableName: String): Boolean =
    query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        listOf(tableName),
    ).isNotEmpty()

/**
 * Column 1 of each table_info row is the column name, lowercased so callers can compare names
 * without regard to case.
 */
internal suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> =
    query("PRAGMA table_info(${tableName.sqliteIdentifier()})")
        .map { row -> row.stringAt(1).lowercase(Locale.ROOT) }
        .filter { it.isNotBlank() }
        .toSet()

private fun String.sqliteIdentifier(): String {
    require(SQLITE_IDENTIFIER.matches(this)) {
        "Unsafe SQLite identifier: $this"
    }
    return this
}

private val SQLITE_IDENTIFIER = """^[A-Za-z_][A-Za-z0-9_]*$""".toRegex()
