package ua.fenvovan.mp.data.bible.module

import java.util.Locale
import ua.fenvovan.mp.data.sqlite.SqliteDatabase

internal suspend fun SqliteDatabase.isFootnotesModule(): Boolean {
    if (!hasTable("info")) return false
    val value = query(
        sql = "SELECT value FROM info WHERE name = ?",
        args = listOf("is_footnotes"),
    ).firstOrNull()?.stringAt(0).orEmpty()
    // A missing row or null value reads as empty, so false; only "true" (any case) or "1" count.
    return value.equals("true", ignoreCase = true) || value == "1"
}

internal suspend fun SqliteDatabase.hasTable(tableName: String): Boolean {
    return query(
        sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        args = listOf(tableName),
    ).isNotEmpty()
}

internal suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> {
    // PRAGMA does not accept bound parameters, so the table name is validated before being inlined.
    val rows = query("PRAGMA table_info(${sqliteIdentifier(tableName)})")
    // Column 1 of table_info is the name; Locale.ROOT keeps lowercasing locale-independent.
    return rows
        .map { it.stringAt(1).lowercase(Locale.ROOT) }
        .filterTo(linkedSetOf()) { it.isNotBlank() }
}

private val SQLITE_IDENTIFIER = Regex("^[A-Za-z_][A-Za-z0-9_]*$")

private fun sqliteIdentifier(identifier: String): String {
    // Spaces, quotes or a leading digit throw IllegalArgumentException.
    require(SQLITE_IDENTIFIER.matches(identifier)) {
        "Unsafe SQLite identifier: $identifier"
    }
    return identifier
}
