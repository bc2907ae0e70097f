/*
 * Flushes pending topic and word rows to a lookup database in bulk, topics before words, after
 * first checking for cancellation. It also defines a snapshot of an installed dictionary module.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleInfo

class DictionaryLookupIndexBuilder {

    // Writes the pending topic and word rows to the lookup database,
    // dropping them instead if indexing has been cancelled.
    private suspend fun flushBatches(
        isCancelled: () -> Boolean,
        topicBatch: ArrayList<List<String>>,
        wordBatch: ArrayList<List<String>>,
        lookupDb: WritableSqliteDatabase,
        topicInsertSql: String,
        wordInsertSql: String
    ) {
        // The check runs before any write, so a cancelled call writes none of its rows and ends
        // with the thrown exception.
        if (isCancelled()) {
            topicBatch.clear()
            wordBatch.clear()
            throw DictionaryLookupIndexingCancelled()
        }
        // Empty lists make no executeMany call. Clearing after each write lets the caller refill
        // the same lists.
        if (topicBatch.isNotEmpty()) {
            lookupDb.executeMany(topicInsertSql, topicBatch)
            topicBatch.clear()
        }
        if (wordBatch.isNotEmpty()) {
            lookupDb.executeMany(wordInsertSql, wordBatch)
            wordBatch.clear()
        }
    }

    companion object

    /**
     * Each has-flag defaults to false when it is not given.
     */
    data class InstalledDictionaryModuleSnapshot(
        val info: DictionaryModuleInfo,
        val dictionaryRows: Int,
        val wordsRows: Int,
        val lastModified: Long,
        val hasLookupWords: Boolean = false,
        val hasLookupTopics: Boolean = false,
        val hasWords: Boolean = false,
        val hasDictionary: Boolean = false,
        val hasWordsProcessing: Boolean = false,
        val wordsWithPlaces: Boolean = false
    )
}
