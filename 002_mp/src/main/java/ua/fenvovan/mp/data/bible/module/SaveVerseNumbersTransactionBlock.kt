/*
 * Replaces the verse rows stored for one book and chapter. It runs ensureSchema and replaceMeta
 * with the source size, deletes that pair's rows, then inserts each verse number.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

internal class SaveVerseNumbersTransactionBlock(
    private val database: WritableSqliteDatabase,
    private val sourceSizeBytes: Long,
    private val bookNumber: Int,
    private val chapterNumber: Int,
    private val verseNumbers: List<Int>,
) {
    suspend operator fun invoke() {
        database.ensureSchema()
        database.replaceMeta(sourceSizeBytes)
        // Only rows matching both book and chapter are deleted, so the book's other chapters keep
        // their verses.
        database.execute(
            sql = """
                DELETE FROM verse_numbers
                WHERE book_number = ? AND chapter_number = ?
            """.trimIndent(),
            bindArgs = listOf(
                bookNumber.toString(),
                chapterNumber.toString(),
            ),
        )
        // Each number gets its own INSERT. For example, verses 1, 2 and 3 for book 40, chapter 5
        // give three rows.
        verseNumbers.forEach { verseNumber ->
            database.execute(
                sql = """
                    INSERT INTO verse_numbers (book_number, chapter_number, verse_number)
                    VALUES (?, ?, ?)
                """.trimIndent(),
                bindArgs = listOf(
                    bookNumber.toString(),
                    chapterNumber.toString(),
                    verseNumber.toString(),
                ),
            )
        }
    }
}
