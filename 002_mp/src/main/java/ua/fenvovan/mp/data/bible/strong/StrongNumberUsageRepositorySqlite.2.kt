package ua.fenvovan.mp.data.bible.strong

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

private suspend fun SqliteDatabase.hasTable(
    tableName: String,
): Boolean = query(
    sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
    arguments = listOf(tableName),
).isNotEmpty()

private suspend fun SqliteDatabase.loadBookShortNames(): Map<Int, String> {
    // Prefers books_all when both tables exist; a database with neither yields an empty map rather
    // than a failing query.
    val tableName = when {
        hasTable("books_all") -> "books_all"
        hasTable("books") -> "books"
        else -> return emptyMap()
    }
    return query("SELECT book_number, short_name FROM $tableName")
        .associate { row ->
            row.intAt(0) to row.stringAt(1)
        }
}
