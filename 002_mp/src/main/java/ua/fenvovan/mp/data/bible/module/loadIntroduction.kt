/*
 * Looks up one book's introduction text, giving null when the introductions table is missing or
 * has no row for that book number.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

internal suspend fun loadIntroduction(
    database: SqliteDatabase,
    bookNumber: Int,
): String? {
    if (!database.hasTable("introductions")) return null
    return database.query(
        "SELECT introduction FROM introductions WHERE book_number = ?",
        listOf(bookNumber.toString()),
    ).firstOrNull()?.stringAt(0)
}
