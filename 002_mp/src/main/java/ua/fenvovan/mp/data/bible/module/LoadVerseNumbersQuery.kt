/*
 * Returns the verse numbers saved for one book and chapter in ascending order, or null when
 * hasStoredVerses reports that pair as not stored.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

internal class LoadVerseNumbersQuery(
    private val bookNumber: Int,
    private val chapterNumber: Int,
) {
    suspend operator fun invoke(database: WritableSqliteDatabase): List<Int>? {
        if (!database.hasStoredVerses(bookNumber, chapterNumber)) {
            return null
        }

        // Both keys are bound as strings in placeholder order, and each row's first column is read
        // as an Int.
        return database.query(
            sql = """
                SELECT verse_number
                FROM verse_numbers
                WHERE book_number = ? AND chapter_number = ?
                ORDER BY verse_number
            """.trimIndent(),
            bindArgs = listOf(bookNumber.toString(), chapterNumber.toString()),
        ).map { row -> row.intAt(0) }
    }
}
