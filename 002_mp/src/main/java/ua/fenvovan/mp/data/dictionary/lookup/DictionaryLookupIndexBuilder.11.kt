/*
 * Builds a shared lookup database from installed dictionary modules. It reads words-processing
 * rules from the modules that declare them. It fills lookup_words and topics for each module,
 * either by copying the module's own pre-indexed lookup tables or by indexing its raw tables row
 * by row. Copies attach the module file to the lookup connection under the alias d, so each attach
 * must be followed by its detach before the next module. Row-by-row indexing runs in one
 * transaction, writes in batches of 1000 and polls a cancellation callback.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * Module files are opened read-only through the provider, while the file system only resolves
 * absolute paths for ATTACH; every log call is skipped when logger is null.
 */
class DictionaryLookupIndexBuilder(
    private val moduleDatabaseProvider: SqliteDatabaseProvider,
    private val moduleFileSystem: FileSystem,
    private val logger: Logger? = null,
) {

    /**
     * Modules without words processing, or whose database cannot be opened, are skipped without
     * logging. Rules are handed on keyed by the module's language, not its abbreviation.
     */
    private suspend fun loadWordsProcessingRules(modules: List<InstalledDictionaryModuleSnapshot>) {
        modules.forEach { module ->
            if (!module.hasWordsProcessing) return@forEach
            val dictionary = module.info.abbreviation
            val language = module.info.language
            val dbPath = ModuleStorageSchema.dictionaryDatabasePath(dictionary)
            val db = moduleDatabaseProvider.openReadOnlyDatabase(dbPath) ?: return@forEach
            try {
                db.forEachRow(
                    sql = "SELECT type, input, output FROM words_processing",
                ) { row ->
                    when (row.stringAt(0)?.let { DictionaryWordsProcessingType.fromEntry(it) }) {
                        DictionaryWordsProcessingType.Ignore -> rememberIgnoreWordsProcessingEntry(language, row.stringAt(1))
                        DictionaryWordsProcessingType.Replace -> rememberReplaceWordsProcessingEntry(language, row.stringAt(1), row.stringAt(2))
                        DictionaryWordsProcessingType.Split -> rememberSplitWordsProcessingEntry(language, row.stringAt(1), row.stringAt(2))
                        null -> Unit
                    }
                }
            } finally {
                // Closing in finally releases the read-only handle even if storing a rule throws
                // partway through the rows.
                db.close()
            }
        }
    }

    /**
     * Pre-indexed lookup words take precedence over the raw words table, so moduleDb may be null
     * when hasLookupWords is set and only matters for the raw branch.
     */
    private suspend fun indexDictionaryWords(
        lookupDb: WritableSqliteDatabase,
        catalogRow: DictionaryLookupCatalogRow,
        module: InstalledDictionaryModuleSnapshot,
        moduleDb: SqliteDatabase?,
        isCancelled: () -> Boolean,
    ) {
        if (module.hasLookupWords) {
            logger?.log("Dictionaries lookup: copying pre-indexed words of ${catalogRow.name} to the lookup...")
            copyPreindexedLookupWords(lookupDb, catalogRow)
        } else if (module.hasWords) {
            if (moduleDb == null) {
                logger?.log("Dictionaries lookup: ${catalogRow.name} words table unavailable to index")
                return
            }
            logger?.log("Dictionaries lookup: indexing words of ${catalogRow.name} to the lookup...")
            indexWordsTable(lookupDb, moduleDb, catalogRow, module, isCancelled)
        } else {
            logger?.log("Dictionaries lookup: ${catalogRow.name} has no words table to index")
        }
    }

    private suspend fun copyPreindexedLookupWords(
        lookupDb: WritableSqliteDatabase,
        catalogRow: DictionaryLookupCatalogRow,
    ) {
        val moduleDbPath = moduleFileSystem.absolutePath(ModuleStorageSchema.dictionaryDatabasePath(catalogRow.name))
        // The module file is opened through the lookup connection by absolute path, so the INSERT
        // below can read d.lookup_words directly.
        lookupDb.execute("ATTACH DATABASE ? AS d", listOf(moduleDbPath))
        try {
            lookupDb.transaction {
                // The single bound parameter replaces each copied row's source id with this
                // catalog row's id, while target_dictionary_id is copied unchanged.
                lookupDb.execute(
                    """
                    INSERT INTO lookup_words (
                        word_nf1, word_nf2, topic_hash1, topic_hash2,
                        book_number, chapter_number, verse_number,
                        source_dictionary_id, target_dictionary_id
                    )
                    SELECT word_nf1, word_nf2, topic_hash1, topic_hash2,
                           book_number, chapter_number, verse_number,
                           ?, target_dictionary_id
                    FROM d.lookup_words
                    """.trimIndent(),
                    listOf(catalogRow.id.toString()),
                )
            }
        } finally {
            // Detach runs in finally, after the transaction has ended, so the alias d is free for
            // the next module even when the copy fails.
            lookupDb.execute("DETACH DATABASE d")
        }
    }

    private suspend fun indexWordsTable(
        lookupDb: WritableSqliteDatabase,
        moduleDb: SqliteDatabase,
        catalogRow: DictionaryLookupCatalogRow,
        module: InstalledDictionaryModuleSnapshot,
        isCancelled: () -> Boolean,
    ) {
        // Without place columns, literal zeros keep the same five-column shape, so longAt(2..4)
        // reads zeros instead of failing.
        val wordsSql = if (module.wordsWithPlaces) {
            "SELECT variation, standard_form, book_number, chapter_number, verse_number FROM words"
        } else {
            "SELECT variation, standard_form, 0, 0, 0 FROM words"
        }
        val insertSql = """
            INSERT INTO lookup_words (
                word_nf1, word_nf2, topic_hash1, topic_hash2,
                book_number, chapter_number, verse_number,
                source_dictionary_id, target_dictionary_id
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        val batch = ArrayList<List<Any?>>(1000)
        val wordNormalizer = DictionaryWordNormalizer()
        // A module with no dictionary rows points its words at target "0"; for catalog id 7 with
        // zero rows, source is "7" and target "0".
        val targetDictionaryId = if (catalogRow.dictionaryRows > 0) catalogRow.id.toString() else "0"
        val sourceDictionaryId = catalogRow.id.toString()
        val languageFull = module.info.language
        lookupDb.transaction {
            moduleDb.forEachRow(wordsSql) { row ->
                if (isCancelled()) return@forEachRow
                val normalisedPairs = wordNormalizer.normaliseWordPairs(languageFull, listOf(row.stringAt(0).orEmpty(), row.stringAt(1).orEmpty()))
                // The second-to-last normalised entry becomes word_nf1 and is the one tested
                // against the ignore rules; the last becomes word_nf2.
                val longWord = normalisedPairs[normalisedPairs.lastIndex - 1]
                if (ignoreWordsProcessing(languageFull, longWord)) return@forEachRow
                batch += listOf(
                    normalisedPairs[normalisedPairs.lastIndex - 1],
                    normalisedPairs.last(),
                    0L,
                    0L,
                    row.longAt(2),
                    row.longAt(3),
                    row.longAt(4),
                    sourceDictionaryId,
                    targetDictionaryId,
                )
                // For 2500 rows this flushes 1000, then 1000, and the last 500 are written by the
                // flush after the loop.
                if (batch.size == 1000) {
                    flushLookupWords(lookupDb, insertSql, batch)
                    batch.clear()
                }
            }
            flushLookupWords(lookupDb, insertSql, batch)
        }
    }

    private suspend fun indexDictionaryTopics(
        lookupDb: WritableSqliteDatabase,
        catalogRow: DictionaryLookupCatalogRow,
        module: InstalledDictionaryModuleSnapshot,
        moduleDb: SqliteDatabase?,
        isCancelled: () -> Boolean,
    ) {
        // Topics are skipped whenever the catalog row has no dictionary rows, which matches words
        // getting target "0" in that case.
        if (catalogRow.dictionaryRows <= 0) {
            logger?.log("Dictionaries lookup: ${catalogRow.name} has no dictionary topics to index")
            return
        }
        // As with words, pre-indexed topics win over the raw dictionary table, and a missing
        // moduleDb only stops the raw branch.
        if (module.hasLookupTopics) {
            logger?.log("Dictionaries lookup: copying pre-indexed topics of ${catalogRow.name} to the lookup...")
            copyPreindexedLookupTopics(lookupDb, catalogRow)
        } else if (module.hasDictionary) {
            if (moduleDb == null) {
                logger?.log("Dictionaries lookup: ${catalogRow.name} dictionary table unavailable to index")
                return
            }
            logger?.log("Dictionaries lookup: indexing topics of ${catalogRow.name} to the lookup...")
            indexTopicsTable(lookupDb, moduleDb, catalogRow, module.info, isCancelled)
        } else {
            logger?.log("Dictionaries lookup: ${catalogRow.name} has no dictionary table to index topics from")
        }
    }
}
