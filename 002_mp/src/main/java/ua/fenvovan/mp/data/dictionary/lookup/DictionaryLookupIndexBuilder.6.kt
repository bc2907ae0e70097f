/*
 * Rebuilds the dictionaries lookup cache into a temporary SQLite database and then either promotes
 * it over the current cache or discards it. Rows still valid in the current lookup are copied over
 * first. Then each dictionary that needs indexing gets its words, topics and optional topic
 * suffixes written. Indexes and views are created only when no cancellation happened. The caller's
 * current lookup handle is closed on every exit path, and progress is reported through the
 * supplied callback.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.common.dispatcher.yieldForBackgroundCpuWork
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.data.sqlite.configureForBulkWrite
import ua.fenvovan.mp.data.sqlite.restoreAfterBulkWrite
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingOutcome
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingUpdate
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * Module databases are opened read-only, one per dictionary, while the cache provider opens the
 * writable temp lookup; when logger is null, every log call is skipped.
 */
class DictionaryLookupIndexBuilder(
    private val moduleDatabaseProvider: SqliteDatabaseProvider,
    private val cacheDatabaseProvider: SqliteDatabaseProvider,
    private val logger: Logger?
) {
    companion object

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
        // The temp path is fixed, so files left by an earlier interrupted run are found and
        // deleted before the database is opened.
        val tempRelativePath = "module-indexes/dictionaries-lookup-cache.SQLite3.tmp"

        logger?.log("Dictionaries lookup: creating new dictionaries lookup...")

        deleteLookupCacheFiles(tempRelativePath)
        // Opening may throw or return null; both branches close currentLookup themselves because
        // the outer finally that normally closes it has not been entered yet.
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

        // Only a dictionary marked indexed sets partialProgressMade, which decides whether a
        // cancelled cache is kept; currentIndexingDictionaryId names the dictionary whose rows may
        // be half-written, so a cancellation can revert it.
        var succeeded = false
        var partialProgressMade = false
        var wasCancelled = false
        var failureCause: Throwable? = null
        var currentIndexingDictionaryId: Int? = null

        try {
            try {
                // Bulk-write settings are undone by restoreAfterBulkWrite only on the success
                // path; on every other path the temp database is simply closed.
                tempDb.configureForBulkWrite()

                logger?.log("Dictionaries lookup: creating empty tables...")
                tempDb.createEmptyTables()
                tempDb.execute(
                    "INSERT INTO info (name, value) VALUES (?, ?)",
                    listOf("version", "21")
                )
                tempDb.storeCatalogRows(catalogRows)

                // Rows are reused only when an old lookup exists and versionOk is true; otherwise
                // every row is built from the module data.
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

                val sortedRows = catalogRows.sortCatalogRowsForIndexing()
                val rowsNeedingData = sortedRows.filter { it.needsDictionaryLookupIndexing(versionOk) }

                // Example: 5 catalog rows with 2 needing data gives alreadyComplete 3 and
                // totalUnits 5, so progress is reported for 3, then 3 and 4 before each row, and 4
                // and 5 after each one; an empty catalog passes 1 instead of 0.
                val alreadyComplete = sortedRows.size - rowsNeedingData.size
                val totalUnits = sortedRows.size.coerceAtLeast(1)

                // viewsOnly is used only for the log line below.
                val viewsOnly = rowsNeedingData.isEmpty() && versionOk && currentLookup != null &&
                        !currentLookup.hasLookupViews()

                logger?.log("Dictionaries lookup: dictionaries needing data index: ${rowsNeedingData.size} of ${sortedRows.size}" +
                        (if (rowsNeedingData.isEmpty()) "" else " (${rowsNeedingData.joinToString { it.name }})")
                )

                if (viewsOnly) {
                    logger?.log("Dictionaries lookup: rebuild is views-only (data already present)")
                }

                if (rowsNeedingData.isNotEmpty()) {
                    onProgress(
                        DictionaryLookupIndexingUpdate(
                            dictionaryLookupIndexingProgressPercent(alreadyComplete, totalUnits),
                            rowsNeedingData.first().name
                        )
                    )

                    for ((index, row) in rowsNeedingData.withIndex()) {
                        // Checked before each row; it also reverts a row left pending when the
                        // previous iteration skipped its missing module.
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
                        // A catalog row with no installed module of the same abbreviation is
                        // skipped without being marked indexed, and its id stays pending until the
                        // next row overwrites it.
                        val module = installed.firstOrNull { snapshot ->
                            snapshot.info.abbreviation == row.name
                        } ?: continue

                        // The module database is opened only when words must come from a module
                        // lacking lookup words, or when a row with dictionary rows has a
                        // dictionary but no lookup topics; otherwise null is passed to the
                        // indexing calls.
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
                            tempDb.indexDictionaryWords(row, module, moduleDb, isCancelled)
                            // Cancellation is polled after each phase, so a half-indexed
                            // dictionary is reverted and the loop stops before the next phase
                            // starts.
                            if (isCancelled()) {
                                revertInProgressDictionary(tempDb, row.id)
                                currentIndexingDictionaryId = null
                                wasCancelled = true
                                logger?.log("Dictionaries lookup: rebuild cancelled after words for ${row.name}")
                                break
                            }

                            tempDb.indexDictionaryTopics(row, module, moduleDb, isCancelled)
                            if (isCancelled()) {
                                revertInProgressDictionary(tempDb, row.id)
                                currentIndexingDictionaryId = null
                                wasCancelled = true
                                logger?.log("Dictionaries lookup: rebuild cancelled after topics for ${row.name}")
                                break
                            }

                            if (row.shouldIndexTopicSuffixes()) {
                                indexTopicSuffixes(tempDb, row.id)
                            }

                            // The pending id is cleared right after marking, so a later
                            // cancellation cannot revert a completed dictionary.
                            tempDb.markDictionaryIndexed(row.id)
                            currentIndexingDictionaryId = null
                            partialProgressMade = true
                            onProgress(
                                DictionaryLookupIndexingUpdate(
                                    dictionaryLookupIndexingProgressPercent(alreadyComplete + index + 1, totalUnits),
                                    row.name
                                )
                            )
                        } finally {
                            // Runs on break and on exceptions too, so each opened module database
                            // is closed before the next row.
                            moduleDb?.close()
                        }
                        // Yields between dictionaries so the background CPU work does not
                        // monopolise its dispatcher.
                        yieldForBackgroundCpuWork()
                    }
                }

                // The extra isCancelled check catches a cancellation that arrives after the last
                // row or when no row needed data; indexes and views are then not built.
                if (wasCancelled || isCancelled()) {
                    wasCancelled = true
                    logger?.log("Dictionaries lookup: rebuild cancelled before indexes/views (partialProgressMade=$partialProgressMade)")
                } else {
                    // Every remaining dictionary row is flagged unchanged and indexed once the
                    // whole pass finishes.
                    tempDb.execute("UPDATE dictionaries SET is_changed = 0, is_indexed_successfully = 1")

                    tempDb.restoreAfterBulkWrite()

                    logger?.log("Dictionaries lookup: creating indexes and views...")
                    tempDb.createIndexesAndViews()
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
            // Both databases are closed before the temp file is promoted or discarded.
            tempDb.close()
            currentLookup?.close()
        }

        if (succeeded) {
            logger?.log("Dictionaries lookup: promoting temp lookup cache (full success)")
            // A promotion error here is not caught and propagates to the caller.
            promoteTempLookupCache()

            onProgress(DictionaryLookupIndexingUpdate(100))
            logger?.log("Dictionaries lookup: new dictionaries lookup created")
            return DictionaryLookupIndexingOutcome.Success
        }

        // A cancelled run that finished at least one dictionary is still promoted; if promotion
        // throws, the temp cache is discarded and the result stays Cancelled.
        if (wasCancelled && partialProgressMade) {
            logger?.log("Dictionaries lookup: promoting temp lookup cache (partial progress; next check will rebuild remaining dictionaries)")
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

        // Reached only on failure; a generic exception stands in when no cause was recorded.
        logger?.log("Dictionaries lookup: discarding temp lookup cache (no progress to keep)")
        discardTempLookupCache()
        return DictionaryLookupIndexingOutcome.Failed(
            failureCause ?: IllegalStateException("dictionaries lookup rebuild failed")
        )
    }
}
