/*
 * Builds and checks a per-module SQLite cache that holds each verse's book, chapter and verse
 * numbers with its text reduced by BibleSearchTextNormalizer, and lets callers attach that cache
 * to a module connection. ensureReady asks invalidationReason, which checks existence, then
 * modification time, then structure. If the cache is invalid, createWordsIndexCache copies every
 * verse into a temporary database inside one transaction, under the sync apply hold, and renames
 * it onto the final path. ensureReady then validates the result again. Deletion goes through both
 * the cache database provider and the file system, including the paths from
 * sqliteDatabaseAncillaryPaths.
 */
package ua.fenvovan.mp.data.bible.search

import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchTextNormalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.data.sqlite.configureForBulkWrite
import ua.fenvovan.mp.data.sqlite.restoreAfterBulkWrite
import ua.fenvovan.mp.data.sqlite.sqliteDatabaseAncillaryPaths
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.data.sqlite.SqliteDatabase

/**
 * Bare-lowercase-words search index: an auxiliary cache database that parallels a module's
 * `verses`, one record per verse with `(book_number, chapter, verse)` and a
 * `bare_lowercase_words` column. It can be attached to a module connection under the
 * [ATTACH_ALIAS] schema.
 *
 * A missing cache, an mtime older than the module's, a different structure `version`, or a record
 * count off the module's `verses` count make [ensureReady] re-create it.
 */
class BibleSearchWordsIndex(
    private val moduleDatabaseProvider: SqliteDatabaseProvider,
    private val cacheDatabaseProvider: SqliteDatabaseProvider,
    private val moduleFileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val dispatcherProvider: DispatcherProvider,
    internal val logger: Logger? = null,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
) {
    /**
     * Makes sure the index cache exists and matches the module, creating it when needed and
     * recreating a stale one. [onBuilding] fires before the build starts.
     */
    suspend fun ensureReady(
        moduleAbbreviation: String,
        isCancelled: () -> Boolean = { false },
        onBuilding: (() -> Unit)? = null,
    ): BibleSearchWordsIndexEnsureResult = withContext(dispatcherProvider.io) {
        // Used only to delete the new cache when it fails the check after the build.
        val indexPath = ModuleCacheSchema.bibleSearchWordsIndexCachePath(moduleAbbreviation)
        // Null means the existing cache passed every check, so a valid cache returns Ready with no
        // writes.
        val invalidationReason = invalidationReason(moduleAbbreviation)
        if (invalidationReason == null) {
            return@withContext BibleSearchWordsIndexEnsureResult.Ready
        }
        // Cancellation is checked only after validation, so a valid cache is reported Ready even
        // when isCancelled is already true.
        if (isCancelled()) {
            return@withContext BibleSearchWordsIndexEnsureResult.Cancelled
        }
        cacheFileSystem.createDirectory(ModuleCacheSchema.MODULE_INDEXES_DIRECTORY)
        logger?.log("$invalidationReason: creating a new one")
        // Fires only when a build will really start; it is not called for Ready or for an early
        // Cancelled.
        onBuilding?.invoke()
        val creationResult = createWordsIndexCache(moduleAbbreviation, isCancelled)
        when (creationResult) {
            BibleSearchWordsIndexEnsureResult.Ready -> {
                // The new cache must pass the same checks as an old one; if it fails, for example
                // on a record count that no longer equals the module's verses count, it is deleted
                // so the next call rebuilds from scratch.
                if (invalidationReason(moduleAbbreviation) == null) {
                    BibleSearchWordsIndexEnsureResult.Ready
                } else {
                    deleteWordsIndexCacheFiles(indexPath)
                    BibleSearchWordsIndexEnsureResult.Failed(
                        "Search words index for $moduleAbbreviation is not correct after creation"
                    )
                }
            }
            else -> creationResult
        }
    }

    /** Attaches the index cache to [database] under [ATTACH_ALIAS]. */
    suspend fun attachTo(database: WritableSqliteDatabase, moduleAbbreviation: String) {
        val path = cacheAbsolutePath(moduleAbbreviation)
        // The file path is bound as a parameter, while the alias is a constant placed into the SQL
        // text.
        database.execute("ATTACH DATABASE ? AS $ATTACH_ALIAS", listOf(path))
    }

    /** Detaches the index from [database]; failures are ignored. */
    suspend fun detachFrom(database: WritableSqliteDatabase) {
        // Any failure, such as the alias not being attached, is swallowed, so calling this twice
        // is harmless.
        runCatching { database.execute("DETACH DATABASE $ATTACH_ALIAS") }
    }

    /** Absolute path of the index cache. */
    private suspend fun cacheAbsolutePath(moduleAbbreviation: String): String =
        cacheFileSystem.absolutePath(ModuleCacheSchema.bibleSearchWordsIndexCachePath(moduleAbbreviation))

    /** Why the index is invalid (cache missing, older than the module, different structure, wrong row count). */
    internal suspend fun invalidationReason(moduleAbbreviation: String): String? {
        val cachePath = ModuleCacheSchema.bibleSearchWordsIndexCachePath(moduleAbbreviation)
        val modulePath = ModuleStorageSchema.moduleDatabasePath(moduleAbbreviation)
        if (!cacheFileSystem.exists(cachePath)) {
            return "Search words index for $moduleAbbreviation is needed but does not exist"
        }
        val cacheMtime = cacheFileSystem.lastModifiedMillis(cachePath)
        val moduleMtime = moduleFileSystem.lastModifiedMillis(modulePath)
        // If either mtime is null, this check is skipped. Example: module 1,000,000 ms and cache
        // 960,000 gives 960,000 < 950,000, which is false, so the cache is kept; a cache at
        // 940,000 is stale.
        if (cacheMtime != null && moduleMtime != null &&
            cacheMtime < moduleMtime - MTIME_STALENESS_THRESHOLD_MS
        ) {
            return "Search words index for $moduleAbbreviation is older than the module itself"
        }
        return structureInvalidationReason(moduleAbbreviation)
    }

    /**
     * Structural validity of an existing index: version, a non-blank words row, and a record
     * count equal to the module's `verses` count. Only called once the cache exists; the module
     * is read under [SyncApplyGate.withSyncApplyHold].
     */
    private suspend fun structureInvalidationReason(moduleAbbreviation: String): String? {
        val indexPath = ModuleCacheSchema.bibleSearchWordsIndexCachePath(moduleAbbreviation)
        val modulePath = ModuleStorageSchema.moduleDatabasePath(moduleAbbreviation)
        // A cache that cannot be opened counts as invalid instead of throwing.
        val index = cacheDatabaseProvider.openReadOnlyDatabase(indexPath)
            ?: return "Search words index for $moduleAbbreviation could not be opened"
        // The value of the try is the reason, and early returns inside it still run the finally
        // block, which closes index.
        return try {
            val version = index.readInfoVersion()
            // This is a string comparison against "19"; a missing info row gives null, which is
            // reported as "<missing>".
            if (version != STRUCTURE_VERSION) {
                return "Search words index structure version for $moduleAbbreviation expected " +
                    "$STRUCTURE_VERSION, actual ${version ?: "<missing>"}"
            }
            val sample = index.query("SELECT book_number, chapter, verse, bare_lowercase_words FROM $TEXTS_TABLE LIMIT 1")
            if (sample.isEmpty()) {
                return "Search words index for $moduleAbbreviation has no records"
            }
            // A blank first row alone is not fatal; the index is rejected only when no row at all
            // has non-blank words after trim.
            val bareWords = sample.first().stringAt(3).trim()
            if (bareWords.isEmpty()) {
                val situation = index.query("SELECT 1 FROM $TEXTS_TABLE WHERE length(trim($BARE_LOWERCASE_WORDS_COLUMN)) > 0 LIMIT 1")
                if (situation.isEmpty()) {
                    return "Search words index for $moduleAbbreviation has only empty word texts"
                }
            }
            // The index is counted before the hold is taken, so only the module read happens under
            // the hold.
            val indexRecordCount = index.tableRecordCount(TEXTS_TABLE)
            // The lambda's value, a message or null, becomes the result of the whole check.
            syncApplyGate.withSyncApplyHold(modulePath, "module_read") {
                val module = moduleDatabaseProvider.openReadOnlyDatabase(modulePath)
                    ?: return@withSyncApplyHold "Module database for $moduleAbbreviation could not be opened"
                try {
                    val moduleVersesRecordCount = module.tableRecordCount("verses")
                    // Counts must be exactly equal: 100 index rows against 101 verses is invalid,
                    // and so are 102 against 101.
                    if (indexRecordCount != moduleVersesRecordCount) {
                        "Search words index for $moduleAbbreviation has a wrong number of records: " +
                            "expected $moduleVersesRecordCount, actual $indexRecordCount"
                    } else {
                        null
                    }
                } finally {
                    module.close()
                }
            }
        } catch (error: Throwable) {
            "Search words index for $moduleAbbreviation checking exception: ${error.message.orEmpty()}"
        } finally {
            // Any exception during the checks becomes a reason string, which makes ensureReady
            // rebuild instead of failing.
            index.close()
        }
    }

    /**
     * Builds the index under a temporary name and renames it into place only on full success.
     */
    internal suspend fun createWordsIndexCache(
        moduleAbbreviation: String,
        isCancelled: () -> Boolean,
    ): BibleSearchWordsIndexEnsureResult {
        val tempRelativePath = ModuleCacheSchema.bibleSearchWordsIndexTempCachePath(moduleAbbreviation)
        val finalRelativePath = ModuleCacheSchema.bibleSearchWordsIndexCachePath(moduleAbbreviation)
        val modulePath = ModuleStorageSchema.moduleDatabasePath(moduleAbbreviation)
        // Removes leftovers of an earlier build that stopped before its rename, so
        // openWritableDatabase starts from an empty file.
        deleteWordsIndexCacheFiles(tempRelativePath)
        // The whole build reads the module and ends with a rename onto the final cache path,
        // so it runs under the sync apply hold.
        return syncApplyGate.withSyncApplyHold(modulePath, "module_read") {
            createWordsIndexCacheWhileModuleHeld(
                moduleAbbreviation = moduleAbbreviation,
                modulePath = modulePath,
                tempRelativePath = tempRelativePath,
                finalRelativePath = finalRelativePath,
                isCancelled = isCancelled,
            )
        }
    }

    /**
     * Owns both connections: they are closed in the finally block before any file is deleted or
     * moved.
     */
    private suspend fun createWordsIndexCacheWhileModuleHeld(
        moduleAbbreviation: String,
        modulePath: String,
        tempRelativePath: String,
        finalRelativePath: String,
        isCancelled: () -> Boolean,
    ): BibleSearchWordsIndexEnsureResult {
        val module = moduleDatabaseProvider.openReadOnlyDatabase(modulePath)
            ?: return BibleSearchWordsIndexEnsureResult.Failed(
                "Module database for $moduleAbbreviation is missing"
            )
        // If the temp database cannot be opened, the module connection opened above is closed
        // before returning Failed.
        val index = cacheDatabaseProvider.openWritableDatabase(tempRelativePath)
            ?: run {
                module.close()
                return BibleSearchWordsIndexEnsureResult.Failed(
                    "Could not create temp search words index for $moduleAbbreviation"
                )
            }
        // Set either from inside the row loop or when a CancellationException escapes the
        // transaction.
        var cancelled = false
        try {
            // Paired with restoreAfterBulkWrite, which runs only on the success path.
            index.configureForBulkWrite()
            index.execute("CREATE TABLE info (name TEXT, value TEXT)")
            // This row is what readInfoVersion later compares with STRUCTURE_VERSION.
            index.execute(
                "INSERT INTO info (name, value) VALUES (?, ?)",
                listOf(INFO_NAME_VERSION, STRUCTURE_VERSION),
            )
            index.execute(
                "CREATE TABLE $TEXTS_TABLE (\n" +
                    "    book_number NUMERIC,\n" +
                    "    chapter NUMERIC,\n" +
                    "    verse NUMERIC,\n" +
                    "    $BARE_LOWERCASE_WORDS_COLUMN TEXT\n" +
                    ")"
            )
            val insertSql = "INSERT INTO $TEXTS_TABLE " +
                "(book_number, chapter, verse, $BARE_LOWERCASE_WORDS_COLUMN) VALUES (?, ?, ?, ?)"
            val insertBatch = ArrayList<List<String>>(INSERT_BATCH_SIZE)
            var recordCount = 0

            // Same logic as the companion's flushInsertBatch, but it captures the local buffer,
            // connection and SQL.
            suspend fun flushInsertBatch() {
                if (insertBatch.isEmpty()) return
                index.executeMany(insertSql, insertBatch)
                insertBatch.clear()
            }

            try {
                index.transaction {
                    for (row in module.query("SELECT book_number, chapter, verse, text FROM verses")) {
                        // Polled once per verse row, so cancellation is noticed within one row.
                        if (isCancelled()) {
                            cancelled = true
                            return@transaction
                        }
                        // The numbers are read as longs and bound as strings; the NUMERIC column
                        // affinity makes SQLite store numeric-looking text as integers.
                        val bookNumber = row.longAt(0)
                        val chapter = row.longAt(1)
                        val verse = row.longAt(2)
                        val text = row.stringAt(3)
                        val bareLowercaseWords = BibleSearchTextNormalizer.bareLowercaseWords(text)
                        insertBatch += listOf(
                            bookNumber.toString(),
                            chapter.toString(),
                            verse.toString(),
                            bareLowercaseWords,
                        )
                        // Example: 2,500 verses flush at 1,000 and 2,000, and the remaining 500
                        // are written by the flush after the loop.
                        if (insertBatch.size >= INSERT_BATCH_SIZE) {
                            flushInsertBatch()
                        }
                        recordCount += 1
                    }
                    flushInsertBatch()
                }
            } catch (error: CancellationException) {
                // Treated as a cancelled build; the temp files are removed below.
                cancelled = true
            }
            // The unique index is built after the bulk insert; duplicate book, chapter and verse
            // keys in verses make this throw, leaving the temp files for the next build's cleanup.
            if (!cancelled) {
                index.execute(
                    "CREATE UNIQUE INDEX texts_index ON $TEXTS_TABLE (book_number, chapter, verse)"
                )
                // Checkpoint back to a single file before the rename below.
                index.query("PRAGMA wal_checkpoint(TRUNCATE)")
                // Leaves the database in rollback-journal mode, so the data sits in the main file
                // that is moved.
                index.query("PRAGMA journal_mode = DELETE")
                index.restoreAfterBulkWrite()
            }
        } finally {
            // Close errors are ignored so that the second close and the code after it still run.
            runCatching { index.close() }
            runCatching { module.close() }
        }
        // A cancellation that arrives after the transaction still discards the finished temp
        // database.
        if (cancelled || isCancelled()) {
            deleteWordsIndexCacheFiles(tempRelativePath)
            return BibleSearchWordsIndexEnsureResult.Cancelled
        }
        // Removes stray temp companions so only the main file is renamed.
        deleteAncillaryFiles(tempRelativePath)
        // Clears the old cache and its files so the move does not collide with them.
        deleteWordsIndexCacheFiles(finalRelativePath)
        cacheFileSystem.move(tempRelativePath, finalRelativePath)
        // Removes any companion files left next to the final path, so an old journal is not paired
        // with the new file.
        deleteAncillaryFiles(finalRelativePath)
        logger?.log("Created search words index for $moduleAbbreviation")
        return BibleSearchWordsIndexEnsureResult.Ready
    }

    /**
     * Asks the provider to delete first, then removes whatever file or companions remain through
     * the file system.
     */
    internal suspend fun deleteWordsIndexCacheFiles(relativePath: String) {
        cacheDatabaseProvider.deleteDatabaseFiles(relativePath)
        if (cacheFileSystem.exists(relativePath)) {
            cacheFileSystem.delete(relativePath)
        }
        deleteAncillaryFiles(relativePath)
    }

    private suspend fun deleteAncillaryFiles(relativePath: String) {
        for (ancillaryPath in sqliteDatabaseAncillaryPaths(relativePath)) {
            if (cacheFileSystem.exists(ancillaryPath)) {
                cacheFileSystem.delete(ancillaryPath)
            }
        }
    }

    /**
     * Names shared by the SQL here and by callers that query the attached index.
     */
    companion object {
        /** Writes the buffered rows in one batch and empties the buffer; an empty buffer writes nothing. */
        internal suspend fun flushInsertBatch(
            insertBatch: MutableList<List<String?>>,
            indexDb: WritableSqliteDatabase,
            insertSql: String,
        ) {
            if (insertBatch.isEmpty()) return
            indexDb.executeMany(insertSql, insertBatch)
            insertBatch.clear()
        }

        /**
         * Used by attachTo, detachFrom and qualifiedColumn, so all three agree on the schema name.
         */
        const val ATTACH_ALIAS = "search"
        const val TEXTS_TABLE = "texts"
        const val BARE_LOWERCASE_WORDS_COLUMN = "bare_lowercase_words"

        /**
         * Caches whose info version differs are rebuilt, so changing this value invalidates every
         * existing cache.
         */
        const val STRUCTURE_VERSION = "19"
        const val INFO_NAME_VERSION = "version"
        /**
         * The cache may be up to 50 seconds older than the module before it counts as stale.
         */
        const val MTIME_STALENESS_THRESHOLD_MS = 50_000L
        /**
         * Rows buffered before each executeMany call, and also the buffer's initial capacity.
         */
        const val INSERT_BATCH_SIZE = 1000

        /** A `search.texts.<column>` reference to a column of the attached index. */
        fun qualifiedColumn(column: String): String = "$ATTACH_ALIAS.$TEXTS_TABLE.$column"
    }
}

/**
 * Returns null when the info table has no version row; the literal here matches INFO_NAME_VERSION.
 */
internal suspend fun SqliteDatabase.readInfoVersion(): String? {
    return query("SELECT value FROM info WHERE name = ?", listOf("version"))
        .firstOrNull()
        ?.stringAt(0)
}

internal suspend fun SqliteDatabase.tableRecordCount(tableName: String): Int {
    // Returns 0 when the query returns no row; the table name is placed into the SQL text, not
    // bound.
    return query("SELECT COUNT(*) FROM $tableName").firstOrNull()?.intAt(0) ?: 0
}
