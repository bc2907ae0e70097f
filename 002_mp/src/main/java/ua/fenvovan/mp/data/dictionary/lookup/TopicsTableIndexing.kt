/*
 * Builds lookup index rows from every topic in the module's `dictionary` table, adding one topic
 * row and one word row per usable topic to the caller's two batches. Each topic is normalized into
 * two forms, which feed both the single topic hash and the two-level hash pair. The batches are
 * shared with `DictionaryLookupIndexBuilder.flushBatches`, which is called whenever the topic
 * batch reaches 1000 rows and once more after the scan. Cancellation is checked on each row and
 * before the final flush.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleInfo
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer
import ua.fenvovan.mp.domain.dictionary.lookup.LookupHashComputer

/** Indexes the topics of the `dictionary` table into the topic and word batches. */
internal suspend fun indexTopicsTable(
    moduleDb: SqliteDatabase,
    isCancelled: () -> Boolean,
    topicBatch: ArrayList<List<String>>,
    wordBatch: ArrayList<List<String>>,
    normalizer: DictionaryWordNormalizer,
    info: DictionaryModuleInfo,
    catalogRow: DictionaryLookupCatalogRow,
    dictionaryId: String,
    lookupDb: WritableSqliteDatabase,
    topicInsertSql: String,
    wordInsertSql: String,
) {
    moduleDb.forEachRow(
        "SELECT topic FROM dictionary",
    ) { sqlRow ->
        if (isCancelled()) {
            // Both batches are emptied before throwing, so no partial rows are left for a later
            // flush.
            topicBatch.clear()
            wordBatch.clear()
            throw DictionaryLookupIndexingCancelled()
        }
        val topic = sqlRow.stringAt(0)
        // An empty topic adds nothing to either batch.
        if (topic.isEmpty()) return@forEachRow true

        // The normalizer holds one word at a time, so `setWord` must come before `nf1` and `nf2`.
        normalizer.setWord(topic, info.language)
        val nf1 = normalizer.nf1()
        val nf2 = normalizer.nf2()

        val topicHash = LookupHashComputer.topicHashForDictionaryTopic(
            topic = topic,
            nf1 = nf1,
            nf2 = nf2,
            matchingType = catalogRow.matchingType,
        )
        // Topics without a hash are skipped entirely.
        if (topicHash == 0) return@forEachRow true
        // The topic row holds the topic, its second normalized form, the hash as a decimal string
        // and the dictionary id.
        topicBatch.add(listOf(topic, nf2, topicHash.toString(), dictionaryId))

        val (hashLevel1, hashLevel2) = LookupHashComputer.topicHashesForDictionaryTopicRow(
            topic = topic,
            nf1 = nf1,
            nf2 = nf2,
            matchingType = catalogRow.matchingType,
        )
        // The second form is stored only when it differs: for example, with nf1 "abc" and nf2
        // "abc" the column is "".
        val secondForm = if (nf1 == nf2) "" else nf2
        // The dictionary id fills both of the last two columns, where `indexWordRow` places its
        // source and target ids.
        wordBatch.add(
            listOf(
                nf1,
                secondForm,
                hashLevel1.toString(),
                hashLevel2.toString(),
                dictionaryId,
                dictionaryId,
            ),
        )

        // Each kept topic adds exactly one row to each batch, so checking only `topicBatch` also
        // bounds `wordBatch`.
        if (topicBatch.size >= 1000) {
            DictionaryLookupIndexBuilder.flushBatches(
                isCancelled,
                topicBatch,
                wordBatch,
                lookupDb,
                topicInsertSql,
                wordInsertSql,
            )
        }
        true
    }

    // Catches a cancellation after the last row, so the remaining rows are dropped instead of
    // written.
    if (isCancelled()) {
        topicBatch.clear()
        wordBatch.clear()
        throw DictionaryLookupIndexingCancelled()
    }
    // Writes whatever remains, which may be fewer than 1000 rows or none.
    DictionaryLookupIndexBuilder.flushBatches(
        isCancelled,
        topicBatch,
        wordBatch,
        lookupDb,
        topicInsertSql,
        wordInsertSql,
    )
}
