/*
 * Replaces the chapter rows stored for one book. After ensureSchema and replaceMeta with the
 * source size, it deletes that book's existing rows and inserts one row per given number.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

internal class SaveChapterNumbersTransactionBlock(
    private val database: WritableSqliteDatabase,
    private val sourceSizeBytes: Long,
    private val bookNumber: Int,
    private val chapterNumbers: List<Int>,
) {
    suspend operator fun invoke() {
        database.ensureSchema()
        database.replaceMeta(sourceSizeBytes)
        // Deleting first keeps a second save from adding rows next to the old ones. An empty list
        // leaves the book with no chapter rows.
        database.execute(
            sql = "DELETE FROM chapter_numbers WHERE book_number = ?",
            bindArgs = listOf(bookNumber.toString()),
        )
        chapterNumbers.forEach { chapterNumber ->
            database.execute(
                sql = """
                    INSERT INTO chapter_numbers (book_number, chapter_number)
                    VALUES (?, ?)
                """.trimIndent(),
                bindArgs = listOf(
                    bookNumber.toString(),
                    chapterNumber.toString(),
                ),
            )
        }
    }
}
