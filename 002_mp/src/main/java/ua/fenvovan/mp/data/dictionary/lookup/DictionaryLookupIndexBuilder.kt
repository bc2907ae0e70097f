/*
 * Maintains a SQLite lookup cache that gathers words and topics from every installed dictionary
 * module into shared tables and views. isUpToDate compares the cache against the installed modules
 * in several stages: structure version, per-dictionary success flags, presence of the views,
 * stored catalog and file timestamps. rebuild either patches the live cache one dictionary at a
 * time or writes a fresh temp cache and moves it over the live file. Both paths start from the
 * catalog produced by planCatalogRows, which keeps the ids of known dictionaries and flags the
 * ones that changed. Each flagged dictionary gets its words, then topics, then topic suffixes
 * before it is marked indexed, so a dictionary interrupted by cancellation is reverted and planned
 * again on the next run.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import kotlin.text.Regex
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import kotlin.time.Clock
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow
import java.util.concurrent.CancellationException
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingOutcome
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingUpdate
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer
import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.common.dispatcher.yieldForBackgroundCpuWork
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.data.sqlite.configureForBulkWrite
import ua.fenvovan.mp.data.sqlite.restoreAfterBulkWrite
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.data.sqlite.sqliteDatabaseAncillaryPaths
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleInfo
import kotlin.time.Instant
import ua.fenvovan.mp.domain.dictionary.DictionaryStandardFormMatchingType
import ua.fenvovan.mp.domain.dictionary.DictionaryType

/**
 * The two provider and file system pairs are kept apart. The module pair reads installed
 * dictionary databases and their modification times. The cache pair owns the lookup cache files,
 * both live and temp. Every log call goes through logger?, so a null logger turns logging off
 * without changing any result.
 */
class DictionaryLookupIndexBuilder(
    private val moduleDatabaseProvider: SqliteDatabaseProvider,
    private val cacheDatabaseProvider: SqliteDatabaseProvider,
    private val dictionaryRepository: DictionaryRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleFileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null
) {
    /**
     * Holds the batch flush helpers and the names and paths shared with the indexing helpers. Both
     * flush helpers consult the cancellation callback before writing, so a cancelled run never
     * adds another batch to the lookup database.
     */
    companion object {
        /** Writes the pending insert rows in one batch and empties the batch; stops if indexing was cancelled. */
        internal suspend fun flushInsertBatch(
            insertBatch: ArrayList<List<String>>,
            isCancelled: () -> Boolean,
            lookupDb: WritableSqliteDatabase,
            insertSql: String,
        ) {
            // An empty batch returns before the cancellation check, so this helper only notices a
            // cancel when it has something to write.
            if (insertBatch.isEmpty()) return
            // The batch is cleared before throwing, so a caller that catches the cancellation and
            // keeps going cannot write the stale rows later.
            if (isCancelled()) {
                insertBatch.clear()
                throw DictionaryLookupIndexingCancelled()
            }
            // The batch is cleared only after executeMany returns. If the write throws, the rows
            // stay in the list together with the exception.
            lookupDb.executeMany(insertSql, insertBatch)
            insertBatch.clear()
        }

        // Writes the pending topic and word rows to the lookup database,
        // dropping them instead if indexing has been cancelled.
        internal suspend fun flushBatches(
            isCancelled: () -> Boolean,
            topicBatch: ArrayList<List<String>>,
            wordBatch: ArrayList<List<String>>,
            lookupDb: WritableSqliteDatabase,
            topicInsertSql: String,
            wordInsertSql: String
        ) {
            // Unlike flushInsertBatch, the cancellation check runs even when both batches are
            // empty, so a cancelled run always throws here.
            if (isCancelled()) {
                topicBatch.clear()
                wordBatch.clear()
                throw DictionaryLookupIndexingCancelled()
            }
            // Topics are written before words, and an empty batch is skipped without a database
            // call.
            if (topicBatch.isNotEmpty()) {
                lookupDb.executeMany(topicInsertSql, topicBatch)
                topicBatch.clear()
            }
            if (wordBatch.isNotEmpty()) {
                lookupDb.executeMany(wordInsertSql, wordBatch)
                wordBatch.clear()
            }
        }

        /**
         * The version checks in isUpToDate and rebuildInternal, and the info row written for a new
         * cache, use the literal "21", which equals this value. A stored value that differs makes
         * isUpToDate report NO, rules out the in-place update, and skips copying rows from the old
         * cache.
         */
        const val STRUCTURE_VERSION = "21"

        /**
         * The info row under this name holds the structure version; readInfoVersion compares
         * against it and the insert for a new cache writes the same literal.
         */
        const val INFO_NAME_VERSION = "version"

        private const val LOG_PREFIX = "Dictionaries lookup:"

        private const val LOG_PREFIX_INDEXING = "Dictionaries lookup indexing:"

        private const val ORIGINAL_LANGUAGE = "Original"

        /**
         * Tolerance for file timestamps; timestampsEqual uses the literal 2000L. Stored and
         * current mtimes 1,500 ms apart count as the same file, while 2,500 ms apart mark the
         * dictionary for reindexing.
         */
        private const val ACCEPTABLE_FILE_TIMESTAMP_DIFF_MS = 2_000L

        /**
         * The pipe is escaped, so it splits on a literal "|" instead of acting as regex
         * alternation; "a|b" splits into "a" and "b".
         */
        internal val VARIATION_SEPARATOR = Regex("\\|")

        /**
         * Matches the capacity that the indexing methods pass directly as ArrayList(1000) for
         * their batch lists.
         */
        private const val INSERT_BATCH_SIZE = 1_000

        // Alias under which the dictionary module database is attached
        private const val MODULE_ATTACH_ALIAS = "d"

        /**
         * Module table names that listInstalledModules probes in sqlite_master. Their presence
         * decides whether a dictionary's rows are copied from pre-indexed tables or built from its
         * raw tables.
         */
        private const val TABLE_DICTIONARY = "dictionary"

        private const val TABLE_WORDS = "words"

        private const val TABLE_WORDS_PROCESSING = "words_processing"

        /**
         * lookup_words and lookup_topics appear both in module databases, as pre-indexed data, and
         * in the cache. The copy statements rely on the columns matching between the two.
         */
        private const val TABLE_LOOKUP_WORDS = "lookup_words"

        private const val TABLE_LOOKUP_TOPICS = "lookup_topics"

        /**
         * indexTopicSuffixes hands an insert into this table to IndexTopicSuffixesAction, and
         * deleteDictionaryLookupRows clears it by dictionary_id.
         */
        const val TABLE_LOOKUP_TOPIC_SUFFIXES = "lookup_topic_suffixes"

        /**
         * Relative to cacheFileSystem and cacheDatabaseProvider. The live file is only ever
         * replaced by moving the temp file onto it in promoteTempLookupCache.
         */
        const val LIVE_DICTIONARY_CACHE_PATH = "module-indexes/dictionaries-lookup-cache.SQLite3"

        /**
         * Each from-scratch rebuild deletes this file and its sidecars before opening it, so
         * tables left by an interrupted run cannot collide with the CREATE TABLE statements.
         */
        const val TEMP_DICTIONARY_CACHE_PATH = "module-indexes/dictionaries-lookup-cache.SQLite3.tmp"
}

    // Decides whether the dictionary lookup cache still matches the installed dictionaries.
    suspend fun isUpToDate(): Boolean = withContext(dispatcherProvider.io) {
        // Logs the verdict with its elapsed time. A null or blank detail adds nothing, so the log
        // line never carries empty parentheses.
        fun done(startedAt: Long, upToDate: Boolean, detail: String? = null) {
            val tail = detail?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
            logger?.log(
                "Dictionaries lookup: done checking whether lookup is up to date: ${if (upToDate) "YES" else "NO"}$tail (${Clock.System.now().toEpochMilliseconds() - startedAt}ms)",
            )
        }

        val startedAt = Clock.System.now().toEpochMilliseconds()
        logger?.log("Dictionaries lookup: checking whether lookup is up to date...")
        // Runs before opening. A live cache with a shm sidecar but no wal file is deleted here and
        // then seen below as missing.
        discardBrokenLiveLookupCacheIfNeeded()
        // Null covers three cases: the file is absent, it fails to open, or it fails a trivial
        // query. All three report NO.
        val lookupDb = openCurrentLookup()
        if (lookupDb == null) {
            logger?.log(
                "Dictionaries lookup: cache file missing or unreadable (module-indexes/dictionaries-lookup-cache.SQLite3)",
            )
            done(startedAt, upToDate = false, detail = "cache missing")
            return@withContext false
        }
        // The checks run from cheapest to costliest: version, success flags, views, a
        // timestamp-only comparison, and finally a full catalog plan that opens every module
        // database.
        try {
            val actualStructureVersion = lookupDb.readInfoVersion()
            if (actualStructureVersion != "21") {
                logger?.log(
                    "Dictionaries lookup: structure version expected: 21, actual: ${actualStructureVersion ?: "<none>"}",
                )
                done(startedAt, upToDate = false, detail = "structure version")
                false
            } else {
                // An unmarked row means an earlier run stopped partway, for example a partial
                // cache promoted after cancellation, so the cache is stale even if no module
                // changed.
                val stored = readStoredCatalogRows(lookupDb)
                val notIndexed = stored
                    .filterNot(DictionaryLookupCatalogRow::indexedSuccessfully)
                    .map(DictionaryLookupCatalogRow::name)
                if (notIndexed.isNotEmpty()) {
                    logger?.log("Dictionaries lookup: dictionaries not indexed successfully (will rebuild): ${notIndexed.joinToString()}")
                    done(startedAt, upToDate = false, detail = "incomplete index")
                    false
                } else if (!hasLookupViews(lookupDb)) {
                    logger?.log(
                        "Dictionaries lookup: lookup views missing (e.g. topics_by_word1); will rebuild",
                    )
                    done(startedAt, upToDate = false, detail = "missing views")
                    false
                } else if (stored.isNotEmpty() && storedCatalogMatchesInstalledMtimes(stored)) {
                    done(startedAt, upToDate = true, detail = "mtime ${stored.size} dictionaries")
                    true
                } else {
                    // Planning runs with logging on, so each reason a dictionary needs reindexing
                    // is written to the log.
                    val installedModules = listInstalledModules()
                    val planned = planCatalogRows(installedModules, stored, true)
                    // planCatalogRows flags every new dictionary as changed, so additions already
                    // make this false. A removal changes no planned row, so the size check below
                    // catches it. Example: 5 stored rows, 4 installed and unchanged, nothing
                    // flagged, sizes 4 and 5, verdict NO.
                    var upToDate = planned.none { it.isChanged }
                    if (upToDate && planned.size != stored.size) {
                        logger?.log(
                            "Dictionaries lookup indexing: different number of dictionaries: was ${stored.size}, now ${planned.size}",
                        )
                        logInstalledCatalogDiff(stored, planned)
                        upToDate = false
                    } else if (!upToDate && planned.size != stored.size) {
                        logInstalledCatalogDiff(stored, planned)
                    }
                    done(startedAt, upToDate = upToDate)
                    upToDate
                }
            }
        } catch (error: Throwable) {
            logger?.log(
                "Dictionaries lookup: failed to check whether lookup is up to date: ${error.message.orEmpty()}",
            )
            false
        } finally {
            // Runs after every verdict and after any exception caught above.
            lookupDb.close()
        }
    }

    // Runs the indexing on the IO dispatcher; any failure other than cancellation is logged
    // and returned as a Failed outcome.
    suspend fun rebuild(
        isCancelled: () -> Boolean = { false },
        onProgress: (DictionaryLookupIndexingUpdate) -> Unit = {},
    ): DictionaryLookupIndexingOutcome =
        withContext(dispatcherProvider.io) {
            try {
                rebuildInternal(isCancelled, onProgress)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                logger?.log("Dictionaries lookup: rebuild failed: ${ex.message.orEmpty()}")
                DictionaryLookupIndexingOutcome.Failed(ex)
            }
        }

    // Reopens the live lookup cache, reads its catalog, and either updates it in place
    // (current version with views present) or rebuilds it from scratch.
    private suspend fun rebuildInternal(
        isCancelled: () -> Boolean,
        onProgress: (DictionaryLookupIndexingUpdate) -> Unit,
    ): DictionaryLookupIndexingOutcome {
        // Checked first, so a cancel requested before the start touches no files and opens no
        // databases.
        if (isCancelled()) {
            logger?.log("Dictionaries lookup: rebuild cancelled before start")
            return DictionaryLookupIndexingOutcome.Cancelled
        }
        // The same sidecar check as in isUpToDate, repeated because rebuild can be called without
        // a preceding check.
        discardBrokenLiveLookupCacheIfNeeded()

        var lookupDb: SqliteDatabase? = openCurrentLookup()
        // A file that exists but that openCurrentLookup could not use is deleted. The run then
        // goes down the from-scratch path with nothing to copy.
        if (lookupDb == null && cacheFileSystem.exists("module-indexes/dictionaries-lookup-cache.SQLite3")) {
            logger?.log("Dictionaries lookup: live lookup cache unreadable; deleting module-indexes/dictionaries-lookup-cache.SQLite3")
            deleteLookupCacheFiles("module-indexes/dictionaries-lookup-cache.SQLite3")
        }
        // A cache that opens but whose catalog cannot be read is closed and deleted. With no
        // current rows, every installed dictionary is planned as new and gets a fresh id.
        val currentRows = try {
            if (lookupDb == null) emptyList() else readStoredCatalogRows(checkNotNull(lookupDb))
        } catch (throwable: Throwable) {
            logger?.log("Dictionaries lookup: live lookup cache unreadable while reading catalog: ${throwable.message.orEmpty()}")
            lookupDb?.close()
            lookupDb = null
            deleteLookupCacheFiles("module-indexes/dictionaries-lookup-cache.SQLite3")
            emptyList()
        }

        // A single snapshot feeds the words processing rules, the catalog plan and the indexing,
        // so all three work from the same module set and row counts.
        val installedBeforeParsing = listInstalledModules()
        logger?.log(
            "Dictionaries lookup: installed dictionaries for rebuild: ${installedBeforeParsing.size} " +
                "(${installedBeforeParsing.joinToString { it.info.abbreviation + "@" + it.lastModified }})",
        )
        // Rules are cleared through DictionaryWordNormalizer itself rather than through an
        // instance. They are then reloaded from every module with a words_processing table, before
        // any word is normalized.
        DictionaryWordNormalizer.clearWordsProcessing()
        loadWordsProcessingRules(installedBeforeParsing)

        // Ids of dictionaries already in currentRows are kept. This lets the in-place path update
        // their existing catalog and lookup rows instead of adding a second copy under a new id.
        val catalogRows = planCatalogRows(installedBeforeParsing, currentRows, false)

        if (isCancelled()) {
            lookupDb?.close()
            logger?.log("Dictionaries lookup: rebuild cancelled after planning catalog")
            return DictionaryLookupIndexingOutcome.Cancelled
        }

        // Null when no usable cache exists. That makes versionOk false, which forces a full
        // rebuild with no rows copied.
        val existingVersionIsCurrent = (if (lookupDb != null) lookupDb.readInfoVersion() else null) == "21"
        // The in-place path only deletes and rewrites rows and never creates tables, indexes or
        // views, so it needs both the current version and the views.
        val canUpdateInPlace = lookupDb != null && existingVersionIsCurrent && hasLookupViews(lookupDb)
        if (canUpdateInPlace) {
            // Closed because updateLookupInPlace opens its own writable connection to the same
            // file.
            lookupDb.close()
            return updateLookupInPlace(
                previousRows = currentRows,
                catalogRows = catalogRows,
                installed = installedBeforeParsing,
                isCancelled = isCancelled,
                onProgress = onProgress,
            )
        }

        // currentLookup stays open here, because it is still needed for copying;
        // rebuildLookupFromScratch closes it on every path.
        return rebuildLookupFromScratch(
            currentLookup = lookupDb,
            catalogRows = catalogRows,
            installed = installedBeforeParsing,
            versionOk = existingVersionIsCurrent,
            isCancelled = isCancelled,
            onProgress = onProgress,
        )
    }

    /**
     * Updates the existing dictionaries lookup cache in place: deletes the rows of dictionaries
     * that left the catalog, then rebuilds the lookup rows of the catalog rows that need indexing
     * in the same live cache database, reporting progress along the way.
     */
    @Suppress("LongParameterList")
    private suspend fun updateLookupInPlace(
        previousRows: List<DictionaryLookupCatalogRow>,
        catalogRows: List<DictionaryLookupCatalogRow>,
        installed: List<InstalledDictionaryModuleSnapshot>,
        isCancelled: () -> Boolean,
        onProgress: (DictionaryLookupIndexingUpdate) -> Unit,
    ): DictionaryLookupIndexingOutcome {
        logger?.log("Dictionaries lookup: updating dictionaries lookup in place...")
        // Writes go directly into the live file, with no temp copy. The per-dictionary revert on
        // cancellation is what keeps half-written rows out of it.
        val liveDb = cacheDatabaseProvider.openWritableDatabase("module-indexes/dictionaries-lookup-cache.SQLite3")
        if (liveDb == null) {
            logger?.log("Dictionaries lookup: failed to open lookup cache for in-place update")
            return DictionaryLookupIndexingOutcome.Failed(
                IllegalStateException("failed to open lookup cache for in-place update"))
        }
        // The id of the dictionary whose lookup rows are being written, or null between
        // dictionaries. A caught cancellation reverts only this dictionary.
        var currentIndexingDictionaryId: Int? = null
        try {
            // (a) Delete lookup rows for dictionaries that left the catalog (name absent from
            // the current catalog rows).
            val plannedNames = catalogRows.map { it.name }.toSet()
            val removed = previousRows.filterNot { it.name in plannedNames }
            if (removed.isNotEmpty()) {
                logger?.log(
                    "Dictionaries lookup: removing indexing records for deleted dictionaries: " +
                        removed.joinToString { it.name },
                )
                // Each removed dictionary loses its lookup rows and its catalog row inside one
                // transaction, together with the other removals.
                liveDb.transaction {
                    removed.forEach {
                        deleteDictionaryLookupRows(liveDb, it.id)
                        liveDb.execute("DELETE FROM dictionaries WHERE id = ?", listOf(it.id.toString()))
                    }
                }
            }
            if (isCancelled()) {
                logger?.log("Dictionaries lookup: in-place update cancelled after removals")
                return DictionaryLookupIndexingOutcome.Cancelled
            }
            // (b) rebuild only the catalog rows that actually need data.
            val orderedCatalog = sortCatalogRowsForIndexing(catalogRows)
            // true is passed as the version flag because canUpdateInPlace already required the
            // current structure version.
            val needsWork = orderedCatalog.filter { needsDictionaryLookupIndexing(it, true) }
            logger?.log(
                "Dictionaries lookup: dictionaries needing data index: ${needsWork.size} of " +
                    "${orderedCatalog.size}" +
                    if (needsWork.isEmpty()) "" else
                        " (${needsWork.joinToString { it.name }})",
            )
            // Removals alone may be the whole update. In that case 100% is reported at once,
            // without touching the bulk write settings.
            if (needsWork.isEmpty()) {
                onProgress(DictionaryLookupIndexingUpdate(percent = 100))
                logger?.log("Dictionaries lookup: dictionaries lookup updated in place")
                return DictionaryLookupIndexingOutcome.Success
            }
            // Progress counts catalog rows, and dictionaries that need no work start out counted
            // as done. Example: with 10 rows of which 3 need work, the first report uses 7 of 10,
            // and each finished dictionary adds one.
            val completedUnchanged = orderedCatalog.size - needsWork.size
            // Keeps the total passed to the progress function at 1 or more.
            val verificationTotal = orderedCatalog.size.coerceAtLeast(1)
            // Used only for the log. These dictionaries existed before, and their old lookup rows
            // are deleted inside the loop.
            val updated = needsWork.filter { row -> previousRows.any { it.name == row.name } }.map { it.name }
            if (updated.isNotEmpty()) {
                logger?.log(
                    "Dictionaries lookup: clearing indexing records for updated dictionaries: " +
                        updated.joinToString(),
                )
            }
            // The bulk settings stay in force for the loop. restoreAfterBulkWrite undoes them
            // after a normal end or a break on cancellation, but a thrown exception goes straight
            // to the catch blocks and close.
            liveDb.configureForBulkWrite()
            onProgress(DictionaryLookupIndexingUpdate(
                percent = dictionaryLookupIndexingProgressPercent(completedUnchanged, verificationTotal),
                currentAbbreviation = needsWork.first().name,
            ))
            var interrupted = false
            for ((index, row) in needsWork.withIndex()) {
                // Checked at the top of each dictionary. The id is normally null here, but it is
                // still set when the previous row had no installed module and was skipped by
                // continue, so that row is reverted as well.
                if (isCancelled()) {
                    currentIndexingDictionaryId?.let { revertInProgressDictionary(liveDb, it) }
                    interrupted = true
                    logger?.log("Dictionaries lookup: in-place update cancelled while indexing ${row.name}")
                    break
                }
                onProgress(DictionaryLookupIndexingUpdate(
                    percent = dictionaryLookupIndexingProgressPercent(completedUnchanged + index, verificationTotal),
                    currentAbbreviation = row.name,
                ))
                // Set before any row is touched, so a cancellation anywhere up to the marker
                // reverts this dictionary.
                currentIndexingDictionaryId = row.id
                // Copies and inserts below only append rows. Without this delete, an updated
                // dictionary would hold both its old and its new lookup rows.
                deleteDictionaryLookupRows(liveDb, row.id)
                // Writes the planned catalog values, so the dictionaries row for this id exists
                // and matches the plan before any lookup row refers to it.
                upsertCatalogRow(liveDb, row)
                // a row without an installed module is left unmarked
                val module = installed.firstOrNull { it.info.abbreviation == row.name } ?: continue
                // A handle to the module database is opened only when rows must be read one by
                // one: words without pre-indexed lookup_words, or topics without pre-indexed
                // lookup_topics. Pre-indexed tables are copied by ATTACH using the file path and
                // need no handle.
                val needsModuleDb = (module.hasWords && !module.hasLookupWords) ||
                    (row.dictionaryRows > 0 && module.hasDictionary && !module.hasLookupTopics)
                val moduleDb = if (needsModuleDb) {
                    moduleDatabaseProvider.openReadOnlyDatabase(
                        ModuleStorageSchema.dictionaryDatabasePath(row.name))
                } else {
                    null
                }
                try {
                    // Words come before topics. Either step may throw
                    // DictionaryLookupIndexingCancelled from a batch flush; the outer catch then
                    // reverts this dictionary.
                    indexDictionaryWords(liveDb, row, module, moduleDb, isCancelled)
                    if (isCancelled()) {
                        revertInProgressDictionary(liveDb, row.id)
                        currentIndexingDictionaryId = null
                        interrupted = true
                        logger?.log("Dictionaries lookup: in-place update cancelled after words for ${row.name}")
                        break
                    }
                    indexDictionaryTopics(liveDb, row, module, moduleDb, isCancelled)
                    if (isCancelled()) {
                        revertInProgressDictionary(liveDb, row.id)
                        currentIndexingDictionaryId = null
                        interrupted = true
                        logger?.log("Dictionaries lookup: in-place update cancelled after topics for ${row.name}")
                        break
                    }
                    // IndexTopicSuffixesAction receives only the lookup database and this id, so
                    // suffix indexing runs after this dictionary's topics are in place.
                    if (shouldIndexTopicSuffixes(row)) {
                        indexTopicSuffixes(liveDb, row.id)
                    }
                    // per-dictionary success marker after successful indexing.
                    markDictionaryIndexed(liveDb, row.id)
                    // Cleared only after the marker, so a later cancel cannot revert a dictionary
                    // that already finished.
                    currentIndexingDictionaryId = null
                    onProgress(DictionaryLookupIndexingUpdate(
                        percent = dictionaryLookupIndexingProgressPercent(completedUnchanged + index + 1, verificationTotal),
                        currentAbbreviation = row.name,
                    ))
                } finally {
                    // Closed for each dictionary, including when indexing throws or the loop
                    // breaks.
                    moduleDb?.close()
                }
                yieldForBackgroundCpuWork()
            }
            liveDb.restoreAfterBulkWrite()
            // A cancel that arrives after the last dictionary finished still reports Cancelled,
            // even though every row is already marked.
            if (interrupted || isCancelled()) return DictionaryLookupIndexingOutcome.Cancelled
            onProgress(DictionaryLookupIndexingUpdate(percent = 100))
            logger?.log("Dictionaries lookup: dictionaries lookup updated in place")
            return DictionaryLookupIndexingOutcome.Success
        } catch (cancelled: DictionaryLookupIndexingCancelled) {
            currentIndexingDictionaryId?.let { revertInProgressDictionary(liveDb, it) }
            logger?.log("Dictionaries lookup: in-place update cancelled")
            return DictionaryLookupIndexingOutcome.Cancelled
        } catch (error: Throwable) {
            logger?.log("Dictionaries lookup: in-place update failed: ${error.message.orEmpty()}")
            return DictionaryLookupIndexingOutcome.Failed(error)
        } finally {
            liveDb.close()
        }
    }

    // Builds the lookup in a temp cache; the temp cache replaces the current lookup on full success
    // or on cancellation after partial progress, and is discarded otherwise.
    private suspend fun rebuildLookupFromScratch(
        currentLookup: SqliteDatabase?,
        catalogRows: List<DictionaryLookupCatalogRow>,
        installed: List<InstalledDictionaryModuleSnapshot>,
        versionOk: Boolean,
        isCancelled: () -> Boolean,
        onProgress: (DictionaryLookupIndexingUpdate) -> Unit
    ): DictionaryLookupIndexingOutcome {
        // Same value as TEMP_DICTIONARY_CACHE_PATH, which promoteTempLookupCache and
        // discardTempLookupCache act on.
        val tempRelativePath = "module-indexes/dictionaries-lookup-cache.SQLite3.tmp"

        logger?.log("Dictionaries lookup: creating new dictionaries lookup...")

        // The CREATE TABLE statements below have no IF NOT EXISTS. Leftover temp files must
        // therefore be gone before the open.
        deleteLookupCacheFiles(tempRelativePath)
        // Whether the open throws or returns null, the current lookup is closed and Failed is
        // returned. The live cache is left untouched.
        val tempDb = try {
            cacheDatabaseProvider.openWritableDatabase(tempRelativePath)
        } catch (error: Throwable) {
            currentLookup?.close()
            deleteLookupCacheFiles(tempRelativePath)
            logger?.log("Dictionaries lookup: failed to open temp lookup cache for rebuild: ${error.message.orEmpty()}")
            return DictionaryLookupIndexingOutcome.Failed(error)
        } ?: run {
            currentLookup?.close()
            deleteLookupCacheFiles(tempRelativePath)
            logger?.log("Dictionaries lookup: failed to open temp lookup cache for rebuild")
            return DictionaryLookupIndexingOutcome.Failed(
                IllegalStateException("failed to open temp lookup cache for rebuild")
            )
        }

        // These flags are read after the finally block. succeeded promotes the temp cache. A
        // cancel with at least one finished dictionary also promotes it. Every other outcome
        // discards it.
        var succeeded = false
        var partialProgressMade = false
        var wasCancelled = false
        var failureCause: Throwable? = null
        var currentIndexingDictionaryId: Int? = null

        try {
            try {
                // The bulk settings are restored only on the success path, just before indexes and
                // views are built. On other paths the temp database is closed as it is.
                tempDb.configureForBulkWrite()

                logger?.log("Dictionaries lookup: creating empty tables...")
                // The tables start without indexes or views, so rows go into bare tables and the
                // indexes are built once at the end.
                createEmptyTables(tempDb)
                tempDb.execute(
                    "INSERT INTO info (name, value) VALUES (?, ?)",
                    listOf("version", "21")
                )
                // Every planned row is inserted up front with its planned flags. After a partial
                // promote, dictionaries that were not reached keep those flags, and isUpToDate
                // sees them as unfinished.
                storeCatalogRows(tempDb, catalogRows)

                // Rows of unchanged dictionaries are copied only when the old cache has the
                // current version. Otherwise versionOk is false, and needsDictionaryLookupIndexing
                // is told that every dictionary needs data.
                if (currentLookup != null && versionOk) {
                    logger?.log("Dictionaries lookup: copying still-valid rows from current lookup...")
                    copyUnchangedRows(currentLookup, tempDb, isCancelled)
                } else {
                    if (currentLookup != null) {
                        logger?.log("Dictionaries lookup: skipping copy of current lookup (structure version not 21)")
                    } else {
                        logger?.log("Dictionaries lookup: no existing lookup cache to copy from")
                    }
                }

                val sortedRows = sortCatalogRowsForIndexing(catalogRows)
                val rowsNeedingData = sortedRows.filter { needsDictionaryLookupIndexing(it, versionOk) }

                val alreadyComplete = sortedRows.size - rowsNeedingData.size
                // The total covers the whole catalog, with complete dictionaries already counted
                // as done in the first report.
                val totalUnits = sortedRows.size.coerceAtLeast(1)

                // Used only for the log. It is true when all the data is present but the old cache
                // lacked the views, a case that rebuildInternal routes here because an in-place
                // update cannot create views.
                val viewsOnly = rowsNeedingData.isEmpty() && versionOk && currentLookup != null &&
                        !hasLookupViews(currentLookup)

                logger?.log("Dictionaries lookup: dictionaries needing data index: ${rowsNeedingData.size} of ${sortedRows.size}" +
                        (if (rowsNeedingData.isEmpty()) "" else " (${rowsNeedingData.joinToString { it.name }})")
                )

                if (viewsOnly) {
                    logger?.log("Dictionaries lookup: rebuild is views-only (data already present)")
                }

                // With nothing to index, the loop and its progress reports are skipped. The run
                // goes straight to marking every row and building the indexes and views.
                if (rowsNeedingData.isNotEmpty()) {
                    onProgress(
                        DictionaryLookupIndexingUpdate(
                            dictionaryLookupIndexingProgressPercent(alreadyComplete, totalUnits),
                            rowsNeedingData.first().name
                        )
                    )

                    for ((index, row) in rowsNeedingData.withIndex()) {
                        // A cancel between dictionaries reverts the dictionary still recorded as
                        // in progress, if any, before leaving the loop.
                        if (isCancelled()) {
                            currentIndexingDictionaryId?.let { dictionaryId ->
                                revertInProgressDictionary(tempDb, dictionaryId)
                            }
                            wasCancelled = true
                            logger?.log("Dictionaries lookup: rebuild cancelled while indexing ${row.name}")
                            break
                        }

                        onProgress(
                            DictionaryLookupIndexingUpdate(
                                dictionaryLookupIndexingProgressPercent(alreadyComplete + index, totalUnits),
                                row.name
                            )
                        )

                        currentIndexingDictionaryId = row.id
                        // A catalog row without an installed module is skipped with nothing
                        // written for it. Its id stays in currentIndexingDictionaryId until the
                        // next dictionary replaces it.
                        val module = installed.firstOrNull { snapshot ->
                            snapshot.info.abbreviation == row.name
                        } ?: continue

                        // Same rule as in the in-place update: the module database is opened only
                        // for raw words or raw topics.
                        val needsModuleDatabase =
                            (module.hasWords && !module.hasLookupWords) ||
                                (row.dictionaryRows > 0 && module.hasDictionary && !module.hasLookupTopics)
                        val moduleDb = if (needsModuleDatabase) {
                            moduleDatabaseProvider.openReadOnlyDatabase(
                                ModuleStorageSchema.dictionaryDatabasePath(row.name)
                            )
                        } else {
                            null
                        }

                        try {
                            // A cancel seen between words and topics reverts this dictionary's
                            // rows, so partialProgressMade only reflects fully marked
                            // dictionaries.
                            indexDictionaryWords(tempDb, row, module, moduleDb, isCancelled)
                            if (isCancelled()) {
                                revertInProgressDictionary(tempDb, row.id)
                                currentIndexingDictionaryId = null
                                wasCancelled = true
                                logger?.log("Dictionaries lookup: rebuild cancelled after words for ${row.name}")
                                break
                            }

                            indexDictionaryTopics(tempDb, row, module, moduleDb, isCancelled)
                            if (isCancelled()) {
                                revertInProgressDictionary(tempDb, row.id)
                                currentIndexingDictionaryId = null
                                wasCancelled = true
                                logger?.log("Dictionaries lookup: rebuild cancelled after topics for ${row.name}")
                                break
                            }

                            if (shouldIndexTopicSuffixes(row)) {
                                indexTopicSuffixes(tempDb, row.id)
                            }

                            markDictionaryIndexed(tempDb, row.id)
                            currentIndexingDictionaryId = null
                            // Set only after a dictionary is marked, so a cancel during the first
                            // dictionary leaves nothing to promote.
                            partialProgressMade = true
                            onProgress(
                                DictionaryLookupIndexingUpdate(
                                    dictionaryLookupIndexingProgressPercent(alreadyComplete + index + 1, totalUnits),
                                    row.name
                                )
                            )
                        } finally {
                            moduleDb?.close()
                        }
                        yieldForBackgroundCpuWork()
                    }
                }

                // A cancel seen after the loop, even with every dictionary done, skips the final
                // marking and the index and view creation. A promoted partial cache therefore has
                // no views, and the next check rebuilds it.
                if (wasCancelled || isCancelled()) {
                    wasCancelled = true
                    logger?.log("Dictionaries lookup: rebuild cancelled before indexes/views (partialProgressMade=$partialProgressMade)")
                } else {
                    // Marks every catalog row as indexed, including rows copied from the current
                    // cache and rows that needed no data.
                    tempDb.execute("UPDATE dictionaries SET is_changed = 0, is_indexed_successfully = 1")

                    // The bulk settings are undone before the indexes and views are built on the
                    // finished data.
                    tempDb.restoreAfterBulkWrite()

                    logger?.log("Dictionaries lookup: creating indexes and views...")
                    // Indexes are built once over the full tables, instead of being maintained on
                    // every insert during indexing. The views created here are what hasLookupViews
                    // looks for.
                    createIndexesAndViews(tempDb)
                    succeeded = true
                }
            } catch (cancellation: DictionaryLookupIndexingCancelled) {
                wasCancelled = true
                currentIndexingDictionaryId?.let { dictionaryId ->
                    revertInProgressDictionary(tempDb, dictionaryId)
                }
                currentIndexingDictionaryId = null
                logger?.log("Dictionaries lookup: rebuild cancelled (partialProgressMade=$partialProgressMade)")
                succeeded = false
            } catch (throwable: Throwable) {
                logger?.log("Dictionaries lookup: rebuild failed: ${throwable.message.orEmpty()}")
                succeeded = false
                failureCause = throwable
            }
        } finally {
            // Both connections are closed before any file is moved or deleted.
            tempDb.close()
            currentLookup?.close()
        }

        if (succeeded) {
            logger?.log("Dictionaries lookup: promoting temp lookup cache (full success)")
            // An error while promoting is not caught here; it reaches rebuild, which returns
            // Failed.
            promoteTempLookupCache()

            onProgress(DictionaryLookupIndexingUpdate(100))
            logger?.log("Dictionaries lookup: new dictionaries lookup created")
            return DictionaryLookupIndexingOutcome.Success
        }

        // Finished dictionaries are kept as a partial cache. The rest keep their unindexed flags,
        // so the next isUpToDate reports NO and a rebuild picks them up.
        if (wasCancelled && partialProgressMade) {
            logger?.log("Dictionaries lookup: promoting temp lookup cache (partial progress; next check will rebuild remaining dictionaries)")
            // If the move fails, the temp cache is dropped and the outcome is still Cancelled.
            try {
                promoteTempLookupCache()
            } catch (promoteError: Throwable) {
                logger?.log("Dictionaries lookup: failed to promote partial lookup cache: ${promoteError.message.orEmpty()}")
                discardTempLookupCache()
            }
            return DictionaryLookupIndexingOutcome.Cancelled
        }

        if (wasCancelled) {
            logger?.log("Dictionaries lookup: discarding temp lookup cache (no progress to keep)")
            discardTempLookupCache()
            return DictionaryLookupIndexingOutcome.Cancelled
        }

        logger?.log("Dictionaries lookup: discarding temp lookup cache (no progress to keep)")
        discardTempLookupCache()
        return DictionaryLookupIndexingOutcome.Failed(
            failureCause ?: IllegalStateException("dictionaries lookup rebuild failed")
        )
    }

    /**
     * Removes the live database and its sidecars first, then moves the temp file into place. It
     * finally deletes any temp sidecars, which the move of the main file does not carry along.
     */
    private suspend fun promoteTempLookupCache() {
        deleteLookupCacheFiles(LIVE_DICTIONARY_CACHE_PATH)
        cacheFileSystem.move(TEMP_DICTIONARY_CACHE_PATH, LIVE_DICTIONARY_CACHE_PATH)
        deleteLookupCacheAncillaryFiles(TEMP_DICTIONARY_CACHE_PATH)
    }

    private suspend fun discardTempLookupCache() {
        deleteLookupCacheFiles(TEMP_DICTIONARY_CACHE_PATH)
    }

    /**
     * First asks the provider to delete the database files. It then removes the main file and each
     * ancillary path if they still exist, so every step deletes only what remains.
     */
    private suspend fun deleteLookupCacheFiles(databasePath: String) {
        cacheDatabaseProvider.deleteDatabaseFiles(databasePath)
        if (cacheFileSystem.exists(databasePath)) {
            cacheFileSystem.delete(databasePath)
        }
        deleteLookupCacheAncillaryFiles(databasePath)
    }

    private suspend fun deleteLookupCacheAncillaryFiles(databasePath: String) {
        sqliteDatabaseAncillaryPaths(databasePath).forEach { ancillaryPath ->
            if (cacheFileSystem.exists(ancillaryPath)) {
                cacheFileSystem.delete(ancillaryPath)
            }
        }
    }

    /**
     * Runs only after words, topics and suffixes are written for this id. isUpToDate treats any
     * row without this flag as a reason to rebuild.
     */
    private suspend fun markDictionaryIndexed(db: WritableSqliteDatabase, dictionaryId: Int) {
        db.execute(
            "UPDATE dictionaries SET is_changed = 0, is_indexed_successfully = 1 WHERE id = ?",
            listOf(dictionaryId.toString())
        )
    }

    /**
     * Rows are matched on either id column. Words that another dictionary wrote toward this
     * dictionary's topics, through target_dictionary_id, are removed along with this dictionary's
     * own words.
     */
    internal suspend fun deleteDictionaryLookupRows(db: WritableSqliteDatabase, dictionaryId: Int) {
        val dictionaryIdText = dictionaryId.toString()
        db.execute(
            "DELETE FROM lookup_words WHERE source_dictionary_id = ? OR target_dictionary_id = ?",
            listOf(dictionaryIdText, dictionaryIdText)
        )
        db.execute("DELETE FROM lookup_topics WHERE dictionary_id = ?", listOf(dictionaryIdText))
        db.execute("DELETE FROM lookup_topic_suffixes WHERE dictionary_id = ?", listOf(dictionaryIdText))
    }

    // Inserts the catalog row, or updates it when a row with the same id already exists.
    private suspend fun upsertCatalogRow(db: WritableSqliteDatabase, row: DictionaryLookupCatalogRow) {
        // Looked up by id, not by name. planCatalogRows keeps a known dictionary's id, so an
        // updated dictionary takes the UPDATE branch and a new one takes the INSERT branch.
        val existing = db.query("SELECT id FROM dictionaries WHERE id = ?", listOf(row.id.toString()))
        if (existing.isNotEmpty()) {
            // Flags are written as "1" or "0", and the matching type as its lookup code.
            // readStoredCatalogRows decodes the same encoding.
            db.execute(
                """
                UPDATE dictionaries SET
                    name = ?, type = ?, language = ?, matching_type = ?,
                    dictionary_rows = ?, words_rows = ?, last_modified = ?,
                    is_changed = ?, is_indexed_successfully = ?
                WHERE id = ?
                """.trimIndent(),
                listOf(
                    row.name,
                    row.type.infoValue,
                    row.language,
                    row.matchingType.lookupCode.toString(),
                    row.dictionaryRows.toString(),
                    row.wordsRows.toString(),
                    row.lastModified.toString(),
                    if (row.isChanged) "1" else "0",
                    if (row.indexedSuccessfully) "1" else "0",
                    row.id.toString(),
                ),
            )
            return
        }

        db.execute(
            """
            INSERT INTO dictionaries (
                id, name, type, language, matching_type, dictionary_rows, words_rows,
                last_modified, is_changed, is_indexed_successfully
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
            listOf(
                row.id.toString(),
                row.name,
                row.type.infoValue,
                row.language,
                row.matchingType.lookupCode.toString(),
                row.dictionaryRows.toString(),
                row.wordsRows.toString(),
                row.lastModified.toString(),
                if (row.isChanged) "1" else "0",
                if (row.indexedSuccessfully) "1" else "0",
            ),
        )
    }

    // Marks the dictionary as needing reindexing and drops its partially written lookup rows.
    private suspend fun revertInProgressDictionary(db: WritableSqliteDatabase, dictionaryId: Int) {
        // is_indexed_successfully = 0 makes the next isUpToDate check report NO for this cache.
        db.execute(
            "UPDATE dictionaries SET is_changed = 1, is_indexed_successfully = 0 WHERE id = ?",
            listOf(dictionaryId.toString()),
        )
        deleteDictionaryLookupRows(db, dictionaryId)
    }

    /**
     * Only one of the three views is probed; createIndexesAndViews creates all three together.
     */
    private suspend fun hasLookupViews(db: SqliteDatabase): Boolean {
        return db.query(
            "SELECT name FROM sqlite_master WHERE type = 'view' AND name = 'topics_by_word1'",
        ).isNotEmpty()
    }

    /**
     * Plans the catalog rows for the installed dictionaries, keeping the ids of previously indexed ones
     * and marking the rows that need reindexing.
     */
    internal fun planCatalogRows(
        installed: List<InstalledDictionaryModuleSnapshot>,
        previousRows: List<DictionaryLookupCatalogRow>,
        logging: Boolean,
    ): List<DictionaryLookupCatalogRow> {
        // Order matters. updatedLanguages only affects dictionaries that come after the changed
        // language-code dictionary in this sorted list.
        val sortedInstalled = sortInstalledModulesForIndexing(installed)
        val previousByName = previousRows.associateBy { it.name }
        // New ids continue after the highest previous id. Removed dictionaries still count,
        // because previousRows includes them. Example: previous ids 1, 2 and 5 plus two new
        // dictionaries give 6 and 7.
        var nextId = (previousRows.maxOfOrNull { it.id } ?: 0)
        // Matching types keyed by language, taken only from modules whose abbreviation equals
        // their language, ignoring case. If two such modules share a language, associate keeps the
        // later one.
        val matchingTypeCache = sortedInstalled
            .filter { it.info.abbreviation.equals(it.info.language, ignoreCase = true) }
            .associate { it.info.language to it.info.standardFormMatchingType }
        // Languages whose language-code module is being reindexed. Later dictionaries of those
        // languages take their matching type from that module, so they are reindexed too.
        val updatedLanguages = mutableSetOf<String>()
        // Counted only when logging is on, for the summary line at the end.
        var unchanged = 0
        val planned = sortedInstalled.map { snapshot ->
            val name = snapshot.info.abbreviation
            val previous = previousByName[name]
            val standardFormMatchingType = resolveMatchingType(
                metadata = snapshot.info,
                fileSnapshots = sortedInstalled,
                newHintsByRowId = matchingTypeCache,
            )
            val lexicalEntriesCount = snapshot.dictionaryRows
            val wordsCount = snapshot.wordsRows
            val lastModified = snapshot.lastModified
            val language = lookupLanguage(snapshot.info)
            // A known dictionary keeps its id. A new one takes the next id after the highest
            // previous id.
            val id = previous?.id ?: ++nextId
            var reIndexingNeeded = false
            if (previous == null) {
                reIndexingNeeded = true
                if (logging) {
                    logger?.log("Dictionaries lookup indexing: $name - new dictionary")
                }
            } else {
                if (previous.type != snapshot.info.type) {
                    reIndexingNeeded = true
                    if (logging) {
                        logger?.log("Dictionaries lookup indexing: $name - new dictionary type: was '${previous.type}', now '${snapshot.info.type}'")
                    }
                }
                if (previous.language != language) {
                    reIndexingNeeded = true
                    if (logging) {
                        logger?.log("Dictionaries lookup indexing: $name - new dictionary language: was '${previous.language}', now '$language'")
                    }
                }
                if (previous.matchingType != standardFormMatchingType) {
                    reIndexingNeeded = true
                    if (logging) {
                        logger?.log("Dictionaries lookup indexing: $name - new matching type: was '${previous.matchingType}', now '$standardFormMatchingType'")
                    }
                }
                if (previous.dictionaryRows != lexicalEntriesCount) {
                    reIndexingNeeded = true
                    if (logging) {
                        logger?.log("Dictionaries lookup indexing: $name - different number of dictionary rows: was ${previous.dictionaryRows}, now $lexicalEntriesCount")
                    }
                }
                if (previous.wordsRows != wordsCount) {
                    reIndexingNeeded = true
                    if (logging) {
                        logger?.log("Dictionaries lookup indexing: $name - different number of word rows: was ${previous.wordsRows}, now $wordsCount")
                    }
                }
                // A difference of up to 2,000 ms is ignored. The log shows both instants and the
                // signed delta, current minus previous.
                if (!timestampsEqual(previous.lastModified, lastModified)) {
                    reIndexingNeeded = true
                    if (logging) {
                        val deltaMs = lastModified - previous.lastModified
                        logger?.log(
                            "Dictionaries lookup indexing: $name - different file timestamp: was " +
                                "${formatEpochMillis(previous.lastModified)}, now ${formatEpochMillis(lastModified)}" +
                                " (deltaMs=$deltaMs, toleranceMs=2000)",
                        )
                    }
                }
                // Checked only for dictionaries already in the catalog; a new one is already
                // flagged.
                if (snapshot.info.language in updatedLanguages) {
                    reIndexingNeeded = true
                    if (logging) {
                        logger?.log("Dictionaries lookup indexing: $name - to be reindexed because the ${snapshot.info.language} language dictionary is updated")
                    }
                }
                if (logging && reIndexingNeeded.not()) {
                    unchanged++
                }
            }
            // indexedSuccessfully is false whenever reindexing is needed. Otherwise the stored
            // flag is kept, so a dictionary left unfinished by an earlier run stays unfinished
            // even when nothing about it changed.
            val row = DictionaryLookupCatalogRow(
                id = id,
                name = name,
                type = snapshot.info.type,
                language = language,
                matchingType = standardFormMatchingType,
                dictionaryRows = lexicalEntriesCount,
                wordsRows = wordsCount,
                lastModified = lastModified,
                isChanged = reIndexingNeeded,
                indexedSuccessfully = if (reIndexingNeeded) false else previous?.indexedSuccessfully ?: true,
            )
            // Recorded after this row is planned, so it affects only later rows. Example: if the
            // language-code module of language L changed and sorts first, a later, otherwise
            // unchanged dictionary of L gets reIndexingNeeded = true.
            if (reIndexingNeeded && isLanguageCodeModule(snapshot)) {
                updatedLanguages += snapshot.info.language
            }
            row
        }
        if (logging && unchanged > 0) {
            logger?.log("Dictionaries lookup indexing: $unchanged dictionaries unchanged")
        }
        return planned
    }

    /**
     * Checks that the stored catalog lists exactly the installed dictionaries and that their
     * database file timestamps have not changed.
     */
    private suspend fun storedCatalogMatchesInstalledMtimes(stored: List<DictionaryLookupCatalogRow>): Boolean {
        // Uses only the abbreviation list and file mtimes, without opening any module database.
        // This keeps the fast path in isUpToDate cheap.
        val abbreviations = moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.DICTIONARY)
        if (abbreviations.size != stored.size) {
            return false
        }
        val storedByName = stored.associateBy { it.name }
        // With equal counts, finding every installed name among the stored names means the two
        // lists name the same dictionaries.
        if (abbreviations.any { !storedByName.containsKey(it) }) {
            return false
        }
        return abbreviations.all { abbreviation ->
            val path = ModuleStorageSchema.dictionaryDatabasePath(abbreviation)
            // A null mtime counts as a mismatch, so the caller falls through to the full planning
            // path.
            moduleFileSystem.lastModifiedMillis(path)?.let { lastModified ->
                timestampsEqual(storedByName.getValue(abbreviation).lastModified, lastModified)
            } ?: false
        }
    }

    private fun logInstalledCatalogDiff(
        stored: List<DictionaryLookupCatalogRow>,
        planned: List<DictionaryLookupCatalogRow>,
    ) {
        // Compares names only; changes in type, counts or timestamps are logged by
        // planCatalogRows.
        val plannedNames = planned.map { it.name }.toSet()
        val storedNames = stored.map { it.name }.toSet()
        val removed = storedNames - plannedNames
        val added = plannedNames - storedNames
        if (removed.isNotEmpty()) {
            logger?.log("Dictionaries lookup: dictionaries removed since last index: ${removed.joinToString()}")
        }
        if (added.isNotEmpty()) {
            logger?.log("Dictionaries lookup: dictionaries added since last index: ${added.joinToString()}")
        }
    }

    // Collects, for each installed dictionary, the table layout and row counts of its database.
    private suspend fun listInstalledModules(): List<InstalledDictionaryModuleSnapshot> {
        // Each module database is opened, probed and closed within its own map step, so only one
        // module handle is open at a time.
        val installedModules = DictionaryModuleCatalog.listInstalledDictionaries(moduleCatalogRepository, dictionaryRepository)
        return sortInstalledModulesForIndexing(
            installedModules
                .map { installedModule ->
                    val path = ModuleStorageSchema.dictionaryDatabasePath(installedModule.abbreviation)
                    // The !! throws if a listed module has no readable info. From isUpToDate this
                    // ends as NO, and from rebuild as Failed.
                    val info = dictionaryRepository.readModuleInfo(installedModule.abbreviation)!!
                    // A missing mtime becomes 0, which differs from a real stored timestamp and
                    // marks the dictionary changed.
                    val lastModified = moduleFileSystem.lastModifiedMillis(path) ?: 0L
                    val db = moduleDatabaseProvider.openReadOnlyDatabase(path)
                    // A database that cannot be opened gets zero counts and all the table flags
                    // false, so indexing has nothing to read or copy for it.
                    if (db == null) {
                        InstalledDictionaryModuleSnapshot(
                            info,
                            0,
                            0,
                            lastModified,
                        )
                    } else {
                        try {
                            val tableNames = db.query("SELECT name FROM sqlite_master WHERE type = 'table'")
                                .map { it.stringAt(0) }
                                .toSet()
                            val hasDictionary = "dictionary" in tableNames
                            val hasWords = "words" in tableNames
                            val dictionaryCount = if (hasDictionary) {
                                // COUNT(*) returns one row; singleOrNull and the 0 fallback cover
                                // an empty result.
                                db.query("SELECT COUNT(*) FROM dictionary").singleOrNull()?.intAt(0) ?: 0
                            } else {
                                0
                            }
                            val wordCount = if (hasWords) {
                                db.query("SELECT COUNT(*) FROM words").singleOrNull()?.intAt(0) ?: 0
                            } else {
                                0
                            }
                            // The words query keeps book, chapter and verse only when all three
                            // columns exist. If any is missing, indexWordsTable selects zeros
                            // instead.
                            val hasVerseColumns = if (hasWords) {
                                val wordColumns = db.query("PRAGMA table_info(words)").map { it.stringAt(1) }.toSet()
                                wordColumns.containsAll(setOf("book_number", "chapter_number", "verse_number"))
                            } else {
                                false
                            }
                            InstalledDictionaryModuleSnapshot(
                                info,
                                dictionaryCount,
                                wordCount,
                                lastModified,
                                "lookup_words" in tableNames,
                                "lookup_topics" in tableNames,
                                hasWords,
                                hasDictionary,
                                "words_processing" in tableNames,
                                hasVerseColumns,
                            )
                        } finally {
                            db.close()
                        }
                    }
                }
        )
    }

    /**
     * Only modules whose snapshot found a words_processing table are opened, and a database that
     * fails to open is skipped. Each rule row is passed on with the module's language, not its
     * abbreviation.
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
                ) { row -> loadWordsProcessingRulesRow(row, language) }
            } finally {
                db.close()
            }
        }
    }

    /**
     * Pre-indexed lookup_words in the module take priority over its raw words table. moduleDb is
     * needed only for the raw table, which matches how the caller decides whether to open it.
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

    /**
     * Copies the module's lookup_words rows, replacing the source id with this dictionary's
     * catalog id and keeping the module's own target ids.
     */
    private suspend fun copyPreindexedLookupWords(
        lookupDb: WritableSqliteDatabase,
        catalogRow: DictionaryLookupCatalogRow,
    ) {
        // The module file is attached by absolute path on the lookup connection, rather than read
        // through moduleDatabaseProvider.
        val moduleDbPath = moduleFileSystem.absolutePath(ModuleStorageSchema.dictionaryDatabasePath(catalogRow.name))
        lookupDb.execute("ATTACH DATABASE ? AS d", listOf(moduleDbPath))
        try {
            lookupDb.transaction {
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
            // Detached in finally. If the alias stayed attached after a failed copy, the next
            // ATTACH under d on this connection would fail.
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
        // Both queries return five columns. When verse columns are missing, constant zeros take
        // their place, so the rows keep the same shape.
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
        val batch = ArrayList<List<String>>(1000)
        val wordNormalizer = DictionaryWordNormalizer()
        // Words point at this dictionary's own topics only if it has dictionary rows. Otherwise
        // the target is 0, which the views match against topics of any dictionary through IN
        // (t.dictionary_id, 0).
        val targetDictionaryId = if (catalogRow.dictionaryRows > 0) catalogRow.id.toString() else "0"
        val sourceDictionaryId = catalogRow.id.toString()
        // This is the module's own language, not the lookup language. A STRONG_LEXICON module is
        // normalized with its declared language here, while its catalog row says Original.
        val languageFull = module.info.language
        // All batches of this dictionary's words are written inside one transaction on the lookup
        // connection.
        lookupDb.transaction {
            indexWordsTableBlock(
                moduleDb, wordsSql, isCancelled, batch, wordNormalizer, languageFull,
                catalogRow, sourceDictionaryId, targetDictionaryId, lookupDb, insertSql,
            )
        }
    }

    private suspend fun indexDictionaryTopics(
        lookupDb: WritableSqliteDatabase,
        catalogRow: DictionaryLookupCatalogRow,
        module: InstalledDictionaryModuleSnapshot,
        moduleDb: SqliteDatabase?,
        isCancelled: () -> Boolean,
    ) {
        // A dictionary with no dictionary rows has no topics to add, and its words were written
        // with target 0.
        if (catalogRow.dictionaryRows <= 0) {
            logger?.log("Dictionaries lookup: ${catalogRow.name} has no dictionary topics to index")
            return
        }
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

    /**
     * Attaches the module under d and, in one transaction, copies both its lookup_topics and its
     * lookup_words under this dictionary's id.
     */
    private suspend fun copyPreindexedLookupTopics(
        lookupDb: WritableSqliteDatabase,
        row: DictionaryLookupCatalogRow,
    ): Unit {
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
            // Detached in finally so the alias d is free for the next dictionary.
            lookupDb.execute("DETACH DATABASE d")
        }
    }

    /**
     * Topics and the words derived from them are written through two batches of 1,000-row capacity
     * and a new normalizer. checkNotNull throws if info is null.
     */
    private suspend fun indexTopicsTable(
        lookupDb: WritableSqliteDatabase,
        moduleDb: SqliteDatabase,
        row: DictionaryLookupCatalogRow,
        info: DictionaryModuleInfo?,
        isCancelled: () -> Boolean,
    ): Unit {
        val insertTopic = "INSERT INTO lookup_topics (topic, topic_nf2, topic_hash, dictionary_id) VALUES (?, ?, ?, ?)"
        // Book, chapter and verse are fixed at 0 in this statement, so words inserted from topics
        // never carry a place.
        val insertTopicWord = """
                    INSERT INTO lookup_words (
                        word_nf1, word_nf2, topic_hash1, topic_hash2,
                        book_number, chapter_number, verse_number,
                        source_dictionary_id, target_dictionary_id
                    ) VALUES (?, ?, ?, ?, 0, 0, 0, ?, ?)
                    """.trimIndent()
        lookupDb.transaction {
            // The package-level indexTopicsTable is called by its full name, because this private
            // member has the same name and would otherwise be picked.
            ua.fenvovan.mp.data.dictionary.lookup.indexTopicsTable(
                moduleDb, isCancelled, ArrayList(1000), ArrayList(1000), DictionaryWordNormalizer(),
                checkNotNull(info), row, row.id.toString(), lookupDb, insertTopic, insertTopicWord,
            )
        }
    }

    private suspend fun indexTopicSuffixes(
        lookupDb: WritableSqliteDatabase,
        dictionaryId: Int,
    ): Unit {
        val insertSuffix = "INSERT INTO lookup_topic_suffixes (suffix, topic, dictionary_id) VALUES (?, ?, ?)"
        lookupDb.transaction {
            // The action is built with a 1,000-capacity batch and invoked at once, inside one
            // transaction on the given database.
            IndexTopicSuffixesAction(lookupDb, dictionaryId.toString(), ArrayList(1000), insertSuffix)()
        }
    }

    private suspend fun copyUnchangedRows(
        currentLookupDatabase: SqliteDatabase,
        tempDb: WritableSqliteDatabase,
        isCancelled: () -> Boolean,
    ): Unit {
        // A cancel before the copy just skips it. The checks after the indexing loop then report
        // the cancel.
        if (isCancelled()) {
            return
        }
        val currentDatabasePath =
            cacheFileSystem.absolutePath("module-indexes/dictionaries-lookup-cache.SQLite3")
        // The live cache file is attached by absolute path to the temp connection as
        // current_lookup. The read-only connection to the same file stays open and is also handed
        // to CopyUnchangedRowsAction.
        tempDb.execute("ATTACH DATABASE ? AS current_lookup", listOf(currentDatabasePath))
        try {
            tempDb.transaction(
                {
                    CopyUnchangedRowsAction(isCancelled, tempDb, currentLookupDatabase)()
                },
            )
        } finally {
            tempDb.execute("DETACH DATABASE current_lookup")
        }
    }

    /**
     * None of these use IF NOT EXISTS, because they only run on a temp database deleted just
     * before. Ids, counts and flags have NUMERIC affinity, so the string bindings used throughout
     * are stored as numbers.
     */
    private suspend fun createEmptyTables(db: WritableSqliteDatabase) {
        db.execute("CREATE TABLE info (name TEXT, value TEXT)")

        db.execute(
            """
            CREATE TABLE dictionaries (
                id NUMERIC NOT NULL,
                name TEXT NOT NULL,
                type TEXT NOT NULL,
                language TEXT NOT NULL,
                matching_type NUMERIC NOT NULL,
                dictionary_rows NUMERIC NOT NULL,
                words_rows NUMERIC NOT NULL,
                last_modified NUMERIC NOT NULL,
                is_changed NUMERIC NOT NULL,
                is_indexed_successfully NUMERIC NOT NULL,
                PRIMARY KEY (id)
            )
            """.trimIndent(),
        )

        db.execute(
            """
            CREATE TABLE lookup_words (
                word_nf1 TEXT NOT NULL DEFAULT '',
                word_nf2 TEXT NOT NULL DEFAULT '',
                topic_hash1 NUMERIC NOT NULL DEFAULT 0,
                topic_hash2 NUMERIC NOT NULL DEFAULT 0,
                book_number NUMERIC NOT NULL DEFAULT 0,
                chapter_number NUMERIC NOT NULL DEFAULT 0,
                verse_number NUMERIC NOT NULL DEFAULT 0,
                source_dictionary_id NUMERIC NOT NULL DEFAULT 0,
                target_dictionary_id NUMERIC NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )

        db.execute(
            """
            CREATE TABLE lookup_topics (
                topic TEXT NOT NULL DEFAULT '',
                topic_nf2 TEXT NOT NULL DEFAULT '',
                topic_hash NUMERIC NOT NULL DEFAULT 0,
                dictionary_id NUMERIC NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )

        db.execute(
            """
            CREATE TABLE lookup_topic_suffixes (
                suffix TEXT NOT NULL,
                topic TEXT NOT NULL,
                dictionary_id NUMERIC NOT NULL
            )
            """.trimIndent(),
        )
    }

    private suspend fun storeCatalogRows(
        db: WritableSqliteDatabase,
        catalog: List<DictionaryLookupCatalogRow>,
    ) {
        // Plain inserts with the same encoding as upsertCatalogRow; a repeated id would fail on
        // the primary key.
        catalog.forEach { dictionary ->
            db.execute(
                """
                INSERT INTO dictionaries (
                    id, name, type, language, matching_type, dictionary_rows, words_rows,
                    last_modified, is_changed, is_indexed_successfully
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent(),
                listOf(
                    dictionary.id.toString(),
                    dictionary.name,
                    dictionary.type.infoValue,
                    dictionary.language,
                    dictionary.matchingType.lookupCode.toString(),
                    dictionary.dictionaryRows.toString(),
                    dictionary.wordsRows.toString(),
                    dictionary.lastModified.toString(),
                    if (dictionary.isChanged) "1" else "0",
                    if (dictionary.indexedSuccessfully) "1" else "0",
                ),
            )
        }
    }

    private suspend fun createIndexesAndViews(db: WritableSqliteDatabase) {
        // Indexes cover the normalized word columns, topic hash, topic text and suffix, which are
        // the columns the views and suffix lookups filter on.
        db.execute("CREATE INDEX lookup_words_nf1 ON lookup_words (word_nf1)")
        db.execute("CREATE INDEX lookup_words_nf2 ON lookup_words (word_nf2)")
        db.execute("CREATE INDEX lookup_topics_topic_hash ON lookup_topics (topic_hash)")
        db.execute("CREATE INDEX lookup_topics_topic ON lookup_topics (topic)")
        db.execute("CREATE INDEX lookup_topics_topic_nf2 ON lookup_topics (topic_nf2)")
        db.execute("CREATE INDEX lookup_topic_suffixes_suffix ON lookup_topic_suffixes (suffix)")

        // A word row joins a topic when either of its two topic hashes equals the topic hash.
        // Target 0 joins topics of every dictionary, and any other target joins only that
        // dictionary's topics. The two word views differ only in which normalized word column they
        // expose as word_nf.
        db.execute("""
            CREATE VIEW topics_by_word1 AS
            SELECT w.word_nf1 AS word_nf, t.topic AS topic, d.language AS language,
                   d.name AS dictionary_name, d.type AS dictionary_type,
                   d.matching_type AS dictionary_matching_type,
                   w.book_number AS book_number, w.chapter_number AS chapter_number,
                   w.verse_number AS verse_number
            FROM lookup_words w, lookup_topics t, dictionaries d
            WHERE t.topic_hash IN (w.topic_hash1, w.topic_hash2)
              AND w.target_dictionary_id IN (t.dictionary_id, 0)
              AND d.id = t.dictionary_id
        """.trimIndent())
        db.execute("""
            CREATE VIEW topics_by_word2 AS
            SELECT w.word_nf2 AS word_nf, t.topic AS topic, d.language AS language,
                   d.name AS dictionary_name, d.type AS dictionary_type,
                   d.matching_type AS dictionary_matching_type,
                   w.book_number AS book_number, w.chapter_number AS chapter_number,
                   w.verse_number AS verse_number
            FROM lookup_words w, lookup_topics t, dictionaries d
            WHERE t.topic_hash IN (w.topic_hash1, w.topic_hash2)
              AND w.target_dictionary_id IN (t.dictionary_id, 0)
              AND d.id = t.dictionary_id
        """.trimIndent())
        // Lists every topic with its dictionary's language, name and type, exposing the
        // lookup_topics rowid as _id.
        db.execute("""
            CREATE VIEW topics_by_topic AS
            SELECT t.rowid AS _id, t.topic AS topic, t.topic_nf2 AS topic_nf2,
                   d.language AS language, d.name AS dictionary_name, d.type AS dictionary_type
            FROM lookup_topics t, dictionaries d
            WHERE d.id = t.dictionary_id
        """.trimIndent())
    }

    /**
     * Only a shm sidecar without a wal file is treated as broken. A wal file without a shm file,
     * or no sidecars at all, is left alone.
     */
    private suspend fun discardBrokenLiveLookupCacheIfNeeded() {
        val path = "module-indexes/dictionaries-lookup-cache.SQLite3"
        if (!cacheFileSystem.exists(path)) return
        val hasWal = cacheFileSystem.exists("$path-wal")
        val hasShm = cacheFileSystem.exists("$path-shm")
        if (hasShm && !hasWal) {
            logger?.log(
                "Dictionaries lookup: incomplete WAL sidecars for live lookup (shm without wal); deleting",
            )
            deleteLookupCacheFiles(path)
        }
    }

    /**
     * Errors from opening are swallowed by runCatching and become null. Callers tell a missing
     * file from a broken one only by checking existence, as rebuildInternal does.
     */
    private suspend fun openCurrentLookup(): SqliteDatabase? {
        val path = "module-indexes/dictionaries-lookup-cache.SQLite3"
        if (!cacheFileSystem.exists(path)) return null
        val db =
            runCatching { cacheDatabaseProvider.openReadOnlyDatabase(path) }
                .getOrNull() ?: return null
        // A file that opens but cannot be queried is treated as unusable.
        val usable =
            runCatching {
                db.query("SELECT 1")
                true
            }.getOrDefault(false)
        if (!usable) {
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
                    id = row.intAt(0),
                    name = row.stringAt(1),
                    type = DictionaryType.fromInfoValue(row.stringAt(2)) ?: DictionaryType.EXPLANATORY,
                    language = row.stringAt(3),
                    matchingType = DictionaryStandardFormMatchingType.fromLookupCode(row.intAt(4)),
                    dictionaryRows = row.intAt(5),
                    wordsRows = row.intAt(6),
                    lastModified = row.stringAt(7).toLongOrNull() ?: 0L,
                    isChanged = row.intAt(8) != 0,
                    indexedSuccessfully = row.intAt(9) != 0,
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
        // Compared ignoring case, the same way the matchingTypeCache in planCatalogRows is
        // filtered.
        if (metadata.abbreviation.equals(metadata.language, ignoreCase = true)) {
            return metadata.standardFormMatchingType
        }
        // The map holds only modules whose abbreviation equals their language. A dictionary whose
        // language has no such module misses here and keeps its own type.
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
     * Formats the instant as an ISO-8601 UTC string for the timestamp log lines.
     */
    private fun formatEpochMillis(epochMillis: Long): String =
        Instant.fromEpochMilliseconds(epochMillis).toString()

    /**
     * Per-module facts gathered once by listInstalledModules. The flags default to false, which is
     * what a module whose database could not be opened gets, so such a module is neither copied
     * from nor indexed.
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
