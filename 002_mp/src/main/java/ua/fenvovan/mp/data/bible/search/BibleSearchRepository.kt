package ua.fenvovan.mp.data.bible.search

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean {
    // Both sides are lowercased, so a table matches whatever its stored casing.
    val rows = query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        listOf(tableName),
    )
    return rows.isNotEmpty()
}
