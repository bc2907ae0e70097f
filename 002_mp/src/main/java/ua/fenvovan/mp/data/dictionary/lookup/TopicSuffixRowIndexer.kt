/*
 * Turns one lookup topic row into (suffix, topic, id) rows, taking suffixes from the topic's nf2
 * form and appending them to a batch it shares with its caller. The batch is written through
 * insertSql each time it reaches 1000 rows.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryTopicSuffixIndex

internal class TopicSuffixRowIndexer(
    private val batch: ArrayList<List<String>>,
    private val id: String,
    private val lookupDb: WritableSqliteDatabase,
    private val insertSql: String
) {
    suspend operator fun invoke(row: SqliteRow): Boolean {
        val topic = row.stringAt(0)
        val topicNf2 = row.stringAt(1)
        // A row with an empty topic or an empty nf2 form adds no suffixes.
        if (topic.isNotEmpty() && topicNf2.isNotEmpty()) {
            DictionaryTopicSuffixIndex.suffixes(topicNf2).forEach { suffix ->
                batch.add(listOf(suffix, topic, id))
                // Flush the batch once it holds 1000 rows
                if (batch.size >= 1000) {
                    lookupDb.executeMany(insertSql, batch)
                    // Clearing after each write leaves only the remainder to the caller; for 2500
                    // suffix rows, two writes of 1000 happen here and 500 stay for
                    // IndexTopicSuffixesAction.
                    batch.clear()
                }
            }
        }
        return true
    }
}
