/*
 * Builds the SQLite dictionary lookup index from dictionary module databases and from the existing
 * lookup cache. Topic and word rows for a dictionary come from one of two sources. If the module
 * database already has its own lookup tables, they are copied in through an attached database.
 * Otherwise, each topic in the module's dictionary table is normalized and split into words.
 * Suffix rows are then made by reading that dictionary's rows back out of lookup_topics, so they
 * need topic rows to exist first. Rows of the dictionaries listed in the current cache's metadata
 * can also be copied into a temporary database through another attachment. Each attachment is
 * detached in a finally block.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import app.cash.sqldelight.db.QueryResult
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleInfo
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * moduleFileSystem resolves module database files, and cacheFileSystem resolves the current lookup
 * cache file; these two are the only state the methods share.
 */
public class DictionaryLookupIndexBuilder(
    private val moduleFileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
) {
    /**
     * Attaches the module database under the alias d and copies its lookup_topics and lookup_words
     * in one transaction, setting the dictionary id column to row.id. Detaching in finally matters
     * because SQLite refuses a later ATTACH that reuses the alias d while it is still attached.
     */
    private suspend fun copyPreindexedLookupTopics(
        lookupDb: WritableSqliteDatabase,
        row: DictionaryLookupCatalogRow,
    ): Unit {
        // ATTACH gets the file as a bound path string, so the module's database location is turned
        // into an absolute path first.
        val moduleDatabasePath =
            moduleFileSystem.absolutePath(ModuleStorageSchema.dictionaryDatabasePath(row.name))
        lookupDb.execute("ATTACH DATABASE ? AS d", listOf(moduleDatabasePath))
        try {
            lookupDb.transaction(
                {
                    // The attached module already carries its lookup index; copy it under this dictionary's id.
                    lookupDb.execute(
                        "INSERT INTO lookup_topics (topic, topic_nf2, topic_hash, dictionary_id) " +
                            "SELECT lt.topic, lt.topic_nf2, lt.topic_hash, ? FROM d.lookup_topics lt",
                        listOf(row.id.toString()),
                    )
                    // Only source_dictionary_id is replaced with this dictionary's id;
                    // target_dictionary_id keeps the value stored in the module.
                    lookupDb.execute(
                        "INSERT INTO lookup_words (" +
                            "word_nf1, word_nf2, topic_hash1, topic_hash2, " +
                            "book_number, chapter_number, verse_number, " +
                            "source_dictionary_id, target_dictionary_id) " +
                            "SELECT lw.word_nf1, lw.word_nf2, lw.topic_hash1, lw.topic_hash2, " +
                            "lw.book_number, lw.chapter_number, lw.verse_number, " +
                            "?, lw.target_dictionary_id FROM d.lookup_words lw",
                        listOf(row.id.toString()),
                    )
                },
            )
        } finally {
            lookupDb.execute("DETACH DATABASE d")
        }
    }

    /**
     * Reads every topic from the module's dictionary table and queues rows for the topic and for
     * its words, then inserts them in the same transaction. Word rows are always stored with book,
     * chapter and verse set to 0.
     */
    private suspend fun indexTopicsTable(
        lookupDb: WritableSqliteDatabase,
        moduleDb: SqliteDatabase,
        row: DictionaryLookupCatalogRow,
        info: DictionaryModuleInfo?,
        isCancelled: () -> Boolean,
    ): Unit {
        val insertTopic = "INSERT INTO lookup_topics (topic, topic_nf2, topic_hash, dictionary_id) VALUES (?, ?, ?, ?)"
        val insertTopicWord = """
                    INSERT INTO lookup_words (
                        word_nf1, word_nf2, topic_hash1, topic_hash2,
                        book_number, chapter_number, verse_number,
                        source_dictionary_id, target_dictionary_id
                    ) VALUES (?, ?, ?, ?, 0, 0, 0, ?, ?)
                    """.trimIndent()
        // The 1000 is only the starting capacity; both lists hold every queued row until the
        // cursor loop ends.
        val topicsBatch = ArrayList<List<Any?>>(1000)
        val topicWordsBatch = ArrayList<List<Any?>>(1000)
        val normalizer = DictionaryWordNormalizer()
        val dictionaryId = row.id.toString()
        lookupDb.transaction(
            {
                val normalizedTopics = HashSet<String>()
                // When there is no module info, target_dictionary_id is stored as an empty string.
                val targetDictionaryId = info?.id?.toString().orEmpty()
                // Without a topic_hash column, a literal '' keeps column index 1 valid, so
                // topicHash becomes empty.
                moduleDb.runQuery(
                    sql = if (row.hasTopicsHash) {
                        "SELECT topic, topic_hash FROM dictionary"
                    } else {
                        "SELECT topic, '' FROM dictionary"
                    },
                    mapper = { cursor ->
                        while (cursor.next().value) {
                            // Stopping here keeps the rows queued so far, which are still inserted
                            // below as topic rows.
                            if (isCancelled()) {
                                break
                            }
                            val topic = cursor.getString(0).orEmpty()
                            val topicHash = cursor.getString(1).orEmpty()
                            val normalizedTopic = normalizer.normalizeTopic(topic)
                            // Every source row gets a topic row, including duplicates. A topic
                            // that normalizes to null gets an empty topic_nf2.
                            topicsBatch.add(listOf(topic, normalizedTopic.orEmpty(), topicHash, dictionaryId))
                            // Word rows are produced once per distinct normalized topic. For
                            // example, if two rows normalize to the same string, the second adds
                            // only its topic row.
                            if (normalizedTopic == null || normalizedTopic in normalizedTopics) {
                                continue
                            }
                            normalizedTopics.add(normalizedTopic)
                            // topic_hash1 carries the module's hash text, and topic_hash2 is the
                            // Kotlin String.hashCode of the normalized topic.
                            normalizer.extractTopicWords(normalizedTopic).forEach { topicWord ->
                                topicWordsBatch.add(
                                    listOf(
                                        topicWord.normalizedText1,
                                        topicWord.normalizedText2,
                                        topicHash,
                                        normalizedTopic.hashCode(),
                                        dictionaryId,
                                        targetDictionaryId,
                                    ),
                                )
                            }
                        }
                        QueryResult.Unit
                    },
                )
                // Writes start only after the whole read of the module database has finished.
                topicsBatch.forEach { topicArguments ->
                    lookupDb.execute(insertTopic, topicArguments)
                }
                topicsBatch.clear()
                // On cancellation the block ends after the topic inserts, so no word rows are
                // inserted.
                if (isCancelled()) {
                    return@transaction
                }
                topicWordsBatch.forEach { topicWordArguments ->
                    lookupDb.execute(insertTopicWord, topicWordArguments)
                }
                topicWordsBatch.clear()
            },
        )
    }

    /**
     * For each distinct topic of this dictionary that has at least two spaces or hyphens, stores
     * the full topic and then each shorter tail while at least two delimiters remain. For example,
     * "a b-c d" yields "a b-c d" and "b-c d", but not "c d".
     */
    private suspend fun indexTopicSuffixes(
        lookupDb: WritableSqliteDatabase,
        dictionaryId: Int,
    ): Unit {
        val insertSuffix = "INSERT INTO lookup_topic_suffixes (suffix, topic, dictionary_id) VALUES (?, ?, ?)"
        val suffixesBatch = ArrayList<Triple<String, String, String>>(1000)
        val normalizedDictionaryId = dictionaryId.toString()
        lookupDb.transaction(
            {
                // The id is embedded as quoted text because dictionary_id is stored as the id's
                // toString in the other methods.
                lookupDb.runQuery(
                    sql = "SELECT DISTINCT topic FROM lookup_topics WHERE dictionary_id = '" + normalizedDictionaryId + "'",
                    mapper = { cursor ->
                        while (cursor.next().value) {
                            val topic = cursor.getString(0).orEmpty()
                            // Topics with fewer than two delimiters produce no suffix rows at all.
                            if (topic.count { ch -> ch == ' ' || ch == '-' } < 2) {
                                continue
                            }
                            var suffixTopic = topic
                            while (suffixTopic.count { ch -> ch == ' ' || ch == '-' } >= 2) {
                                suffixesBatch.add(Triple(suffixTopic, topic, normalizedDictionaryId))
                                var delimiterIndex = -1
                                for (offset in suffixTopic.indices) {
                                    if (suffixTopic[offset] == ' ' || suffixTopic[offset] == '-') {
                                        delimiterIndex = offset
                                        break
                                    }
                                }
                                // Drops the text up to and including the first space or hyphen,
                                // which removes the leading word.
                                suffixTopic = if (delimiterIndex < 0) "" else suffixTopic.drop(delimiterIndex + 1)
                            }
                        }
                        QueryResult.Unit
                    },
                )
                // Suffix rows are inserted only after the read of lookup_topics has ended.
                suffixesBatch.forEach { (suffix, topic, dictionaryId) ->
                    lookupDb.execute(insertSuffix, listOf(suffix, topic, dictionaryId))
                }
                suffixesBatch.clear()
            },
        )
    }

    /**
     * Copies suffix, word and topic rows for each dictionary id in the current cache's
     * lookup_dictionary_metadata into tempDb, one dictionary at a time. The metadata rows
     * themselves are not copied here.
     */
    private suspend fun copyUnchangedRows(
        currentLookupDatabase: SqliteDatabase,
        tempDb: WritableSqliteDatabase,
        isCancelled: () -> Boolean,
    ): Unit {
        if (isCancelled()) {
            return
        }
        // Ids are read through currentLookupDatabase, but the rows come from this attached file,
        // so both have to refer to the same cache for the copy to line up.
        val currentDatabasePath =
            cacheFileSystem.absolutePath("module-indexes/dictionaries-lookup-cache.SQLite3")
        tempDb.execute("ATTACH DATABASE ? AS current_lookup", listOf(currentDatabasePath))
        try {
            tempDb.transaction(
                {
                    val dictionaryIds = ArrayList<String>()
                    currentLookupDatabase.runQuery(
                        sql = "SELECT dictionary_id FROM lookup_dictionary_metadata",
                        mapper = { cursor ->
                            while (cursor.next().value) {
                                // Rows with a null dictionary_id are skipped.
                                cursor.getString(0)?.let { dictionaryIds.add(it) }
                            }
                            QueryResult.Unit
                        },
                    )
                    // Cancellation stops before the next dictionary, and the dictionaries copied
                    // so far stay in tempDb.
                    for (dictionaryId in dictionaryIds) {
                        if (isCancelled()) {
                            break
                        }
                        tempDb.execute(
                            "INSERT INTO lookup_topic_suffixes (suffix, topic, dictionary_id) " +
                                "SELECT s.suffix, s.topic, s.dictionary_id " +
                                "FROM current_lookup.lookup_topic_suffixes s WHERE s.dictionary_id = ?",
                            listOf(dictionaryId),
                        )
                        tempDb.execute(
                            "INSERT INTO lookup_words (" +
                                "word_nf1, word_nf2, topic_hash1, topic_hash2, " +
                                "book_number, chapter_number, verse_number, " +
                                "source_dictionary_id, target_dictionary_id) " +
                                "SELECT w.word_nf1, w.word_nf2, w.topic_hash1, w.topic_hash2, " +
                                "w.book_number, w.chapter_number, w.verse_number, " +
                                "w.source_dictionary_id, w.target_dictionary_id " +
                                "FROM current_lookup.lookup_words w WHERE w.source_dictionary_id = ?",
                            listOf(dictionaryId),
                        )
                        tempDb.execute(
                            "INSERT INTO lookup_topics (topic, topic_nf2, topic_hash, dictionary_id) " +
                                "SELECT t.topic, t.topic_nf2, t.topic_hash, t.dictionary_id " +
                                "FROM current_lookup.lookup_topics t WHERE t.dictionary_id = ?",
                            listOf(dictionaryId),
                        )
                    }
                },
            )
        } finally {
            // Detaching in finally releases the current_lookup alias even if a copy fails.
            tempDb.execute("DETACH DATABASE current_lookup")
        }
    }
}
