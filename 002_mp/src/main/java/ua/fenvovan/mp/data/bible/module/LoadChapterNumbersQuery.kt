/*
 * Returns one book's saved chapter numbers in ascending order, or null when hasStoredChapters
 * reports nothing stored for it, so callers can tell an unsaved book from a query result.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

internal class LoadChapterNumbersQuery(private val bookNumber: Int) {
    suspend operator fun invoke(database: WritableSqliteDatabase): List<Int>? {
        if (!database.hasStoredChapters(bookNumber)) {
            return null
        }

        return database.query(
            sql = """
                SELECT chapter_number
                FROM chapter_numbers
                WHERE book_number = ?
                ORDER BY chapter_number
            """.trimIndent(),
            bindArgs = listOf(bookNumber.toString()),
        ).map { row -> row.intAt(0) }
    }
}
