/*
 * Wraps the verse-number save in a single database transaction, passing the same database handle
 * to the inner call, so its statements are applied together.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

internal suspend fun saveVerseNumbersTransaction(
    database: WritableSqliteDatabase,
    sourceSizeBytes: Long,
    bookNumber: Int,
    chapterNumber: Int,
    verseNumbers: List<Int>,
) {
    database.transaction {
        saveVerseNumbersInTransaction(
            database = database,
            sourceSizeBytes = sourceSizeBytes,
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumbers = verseNumbers,
        )
    }
}
