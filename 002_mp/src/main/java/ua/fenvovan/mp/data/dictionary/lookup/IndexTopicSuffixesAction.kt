/*
 * Builds topic suffix rows for one dictionary id. Each of its topics is passed to
 * TopicSuffixRowIndexer, which fills and flushes the shared batch, and invoke writes what remains.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

internal class IndexTopicSuffixesAction(
    private val lookupDb: WritableSqliteDatabase,
    private val id: String,
    private val batch: ArrayList<List<String>>,
    private val insertSql: String
) {
    suspend operator fun invoke() {
        lookupDb.forEachRow(
            "SELECT topic, topic_nf2 FROM lookup_topics WHERE dictionary_id = ?",
            listOf(id),
            TopicSuffixRowIndexer(batch, id, lookupDb, insertSql)::invoke
        )
        // Rows left below the indexer's flush size are written here.
        if (batch.isNotEmpty()) {
            lookupDb.executeMany(insertSql, batch)
        }
    }
}
