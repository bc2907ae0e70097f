/*
 * Saves one book's chapter numbers by running SaveChapterNumbersTransactionBlock inside
 * database.transaction, so its delete and inserts run as one transaction.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

internal class SaveChapterNumbersAction(
    private val bookNumber: Int,
    private val chapterNumbers: List<Int>,
) {
    suspend operator fun invoke(database: WritableSqliteDatabase, sourceSizeBytes: Long) {
        database.transaction {
            SaveChapterNumbersTransactionBlock(database, sourceSizeBytes, bookNumber, chapterNumbers)()
        }
    }
}
