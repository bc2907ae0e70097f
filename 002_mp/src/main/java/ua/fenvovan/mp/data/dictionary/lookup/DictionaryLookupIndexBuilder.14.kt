package ua.fenvovan.mp.data.dictionary.lookup

import kotlin.time.Instant
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleInfo
import ua.fenvovan.mp.domain.dictionary.DictionaryStandardFormMatchingType
import ua.fenvovan.mp.domain.dictionary.DictionaryType
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow

/**
 * Builds and refreshes the consolidated dictionaries lookup cache
 * (`module-indexes/dictionaries-lookup-cache.SQLite3`).
 */
@Suppress("MagicNumber")
class DictionaryLookupIndexBuilder(
    private val cacheDatabaseProvider: SqliteDatabaseProvider,
    private val cacheFileSystem: FileSystem,
    private val logger: Logger? = null,
) {
    private suspend fun discardBrokenLiveLookupCacheIfNeeded() {
        val path = "module-indexes/dictionaries-lookup-cache.SQLite3"
        // With no main cache file, stray sidecar files are not inspected.
        if (!cacheFileSystem.exists(path)) return
        val hasWal = cacheFileSystem.exists("$path-wal")
        val hasShm = cacheFileSystem.exists("$path-shm")
        // An -shm sidecar without its -wal file is an inconsistent SQLite WAL state, so the whole
        // live cache is treated as broken. A -wal alone, or both sidecars together, is left alone.
        if (hasShm && !hasWal) {
            logger?.log(
                "Dictionaries lookup: incomplete WAL sidecars for live lookup (shm without wal); deleting",
            )
            deleteLookupCacheFiles(path)
        }
    }

    private suspend fun openCurrentLookup(): SqliteDatabase? {
        val path = "module-indexes/dictionaries-lookup-cache.SQLite3"
        if (!cacheFileSystem.exists(path)) return null
        val db =
            runCatching { cacheDatabaseProvider.openReadOnlyDatabase(path) }
                .getOrNull() ?: return null
        // A file that opens but cannot be queried is treated as unusable.
        val usable =
            runCatching {
                // Opening can succeed on a damaged file, so a trivial query proves it is actually
                // readable.
                db.query("SELECT 1")
                true
            }.getOrDefault(false)
        if (!usable) {
            // Close the handle before reporting the cache as unusable so it is not leaked.
            db.close()
            return null
        }
        return db
    }

    /** Reads the catalog rows stored in the lookup cache `dictionaries` table (fixed SQL projection order). */
    private suspend fun readStoredCatalogRows(db: SqliteDatabase): List<DictionaryLookupCatalogRow> =
        db
            .query(
                """
                |SELECT id, name, type, language, matching_type, dictionary_rows, words_rows,
                |       last_modified, is_changed, is_indexed_successfully
                |FROM dictionaries
                """.trimMargin(),
            ).map { row ->
                DictionaryLookupCatalogRow(
                    dictionaryId = row.intAt(0),
                    name = row.stringAt(1),
                    type = DictionaryType.fromInfoValue(row.stringAt(2)) ?: DictionaryType.EXPLANATORY,
                    language = row.stringAt(3),
                    standardFormMatchingType = DictionaryStandardFormMatchingType.fromLookupCode(row.intAt(4)),
                    dictionaryRows = row.intAt(5),
                    wordsRows = row.intAt(6),
                    lastModifiedEpochMillis = row.stringAt(7).toLongOrNull() ?: 0L,
                    isChanged = row.intAt(8) != 0,
                    isIndexedSuccessfully = row.intAt(9) != 0,
                )
            }

    /**
     * `abbreviation == language` uses the module's default matching type; otherwise reuse the
     * matching type cached for the same language, else default.
     */
    private fun resolveMatchingType(
        metadata: DictionaryModuleInfo,
        fileSnapshots: List<InstalledDictionaryModuleSnapshot>,
        newHintsByRowId: Map<String, DictionaryStandardFormMatchingType>,
    ): DictionaryStandardFormMatchingType {
        // Case-insensitive, so abbreviation "en" with language "EN" takes the module's own
        // matching type.
        if (metadata.abbreviation.equals(metadata.language, ignoreCase = true)) {
            return metadata.standardFormMatchingType
        }
        // The hints map is keyed by language here, not by a row id.
        return newHintsByRowId[metadata.language]
            ?: metadata.standardFormMatchingType
    }

    /**
     * Lookup cache `language` column for an installed dictionary. STRONG_LEXICON modules use a
     * single `"Original"` bucket.
     */
    private fun lookupLanguage(metadata: DictionaryModuleInfo): String =
        if (metadata.type == DictionaryType.STRONG_LEXICON) "Original" else metadata.language

    /** Treats two `last_modified` values within two seconds of each other as the same version. */
    private fun timestampsEqual(
        previous: Long,
        current: Long,
    ): Boolean = Math.abs(previous - current) <= 2000L

    /**
     * Kotlin's Instant.toString gives an ISO-8601 UTC text form.
     */
    private fun formatEpochMillis(epochMillis: Long): String =
        Instant.fromEpochMilliseconds(epochMillis).toString()

    /** Writes the pending insert rows in one batch and empties the batch; stops if indexing was cancelled. */
    private suspend fun flushInsertBatch(
        insertBatch: ArrayList<List<String>>,
        isCancelled: () -> Boolean,
        lookupDb: WritableSqliteDatabase,
        insertSql: String,
    ) {
        // An empty batch returns before the cancellation check, so a cancel only surfaces here
        // when there are rows to write.
        if (insertBatch.isEmpty()) return
        // Cancellation is checked before writing, and the batch is cleared first so none of its
        // pending rows are written by a later flush.
        if (isCancelled()) {
            insertBatch.clear()
            throw DictionaryLookupIndexingCancelled()
        }
        lookupDb.executeMany(insertSql, insertBatch)
        insertBatch.clear()
    }

    companion object
}
