/*
 * Streams each row of a module-database query into indexWordRow, which fills a shared insert batch
 * bound for the lookup database, then flushes what is left. Cancellation is checked once the scan
 * ends. If it is set, the leftover batch is dropped instead of written and
 * DictionaryLookupIndexingCancelled is thrown.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer

internal suspend fun indexWordsTableBlock(
    moduleDb: SqliteDatabase,
    sql: String,
    isCancelled: () -> Boolean,
    insertBatch: ArrayList<List<String>>,
    normalizer: DictionaryWordNormalizer,
    language: String,
    row: DictionaryLookupCatalogRow,
    sourceDictionaryId: String,
    targetDictionaryId: String,
    lookupDb: WritableSqliteDatabase,
    insertSql: String
) {
    moduleDb.forEachRow(
        sql = sql,
        block = { sqlRow ->
            indexWordRow(
                sqlRow = sqlRow,
                isCancelled = isCancelled,
                insertBatch = insertBatch,
                normalizer = normalizer,
                language = language,
                catalogRow = row,
                sourceDictionaryId = sourceDictionaryId,
                targetDictionaryId = targetDictionaryId,
                lookupDb = lookupDb,
                insertSql = insertSql
            )
        }
    )
    // Cancellation takes priority over the final flush; clearing the batch first leaves the
    // caller's shared list empty.
    if (isCancelled()) {
        insertBatch.clear()
        throw DictionaryLookupIndexingCancelled()
    }
    // Writes the rows left in the batch after the last row; isCancelled is passed on so the flush
    // can check it too.
    DictionaryLookupIndexBuilder.flushInsertBatch(insertBatch, isCancelled, lookupDb, insertSql)
}
