/*
 * Brings the dictionaries lookup cache in line with the current dictionary catalog, editing the
 * live cache database in place. Lookup rows of dictionaries no longer in the catalog are deleted
 * in one transaction. The rows that still need indexing are then rebuilt one at a time: each has
 * its old rows cleared, its catalog row written, and its words, topics and optional topic suffixes
 * indexed before a success marker is set. Progress updates go to the caller. Cancellation is
 * checked between steps, and any half-indexed dictionary is reverted.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.common.dispatcher.yieldForBackgroundCpuWork
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.data.sqlite.configureForBulkWrite
import ua.fenvovan.mp.data.sqlite.restoreAfterBulkWrite
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingOutcome
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingUpdate
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * Reads module databases through one provider and writes the lookup cache through the other; the
 * optional logger only receives progress and failure messages.
 */
@StabilityInferred(parameters = 1)
class DictionaryLookupIndexBuilder(
    private val moduleDatabaseProvider: SqliteDatabaseProvider,
    private val cacheDatabaseProvider: SqliteDatabaseProvider,
    private val logger: Logger? = null,
) {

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
        // The cache is opened once per call, and the outer finally closes it on every return,
        // including the early ones inside the try.
        val liveDb = cacheDatabaseProvider.openWritableDatabase("module-indexes/dictionaries-lookup-cache.SQLite3")
        if (liveDb == null) {
            logger?.log("Dictionaries lookup: failed to open lookup cache for in-place update")
            return DictionaryLookupIndexingOutcome.Failed(
                IllegalStateException("failed to open lookup cache for in-place update"))
        }
        // Holds the id of the dictionary whose rows are partly written, so the cancellation paths
        // know what to revert; it is null between dictionaries.
        var currentIndexingDictionaryId: Int? = null
        try {
            // (a) Delete lookup rows for dictionaries that left the catalog (name absent from
            // the current catalog rows).
            val plannedNames = catalogRows.map { it.name }.toSet()
            // Matching is by name, not id, so a dictionary that kept its name but changed id is
            // not treated as removed.
            val removed = previousRows.filterNot { it.name in plannedNames }
            if (removed.isNotEmpty()) {
                logger?.log(
                    "Dictionaries lookup: removing indexing records for deleted dictionaries: " +
                        removed.joinToString { it.name },
                )
                // All removals share one transaction. A cancellation seen right afterwards still
                // leaves them applied.
                liveDb.transaction {
                    removed.forEach { deleteDictionaryLookupRows(liveDb, it.id) }
                }
            }
            if (isCancelled()) {
                logger?.log("Dictionaries lookup: in-place update cancelled after removals")
                return DictionaryLookupIndexingOutcome.Cancelled
            }
            // (b) rebuild only the catalog rows that actually need data.
            val orderedCatalog = sortCatalogRowsForIndexing(catalogRows)
            // Only these rows are rebuilt. Catalog rows left out are counted as already complete
            // for progress.
            val needsWork = orderedCatalog.filter { needsDictionaryLookupIndexing(it, true) }
            logger?.log(
                "Dictionaries lookup: dictionaries needing data index: ${needsWork.size} of " +
                    "${orderedCatalog.size}" +
                    if (needsWork.isEmpty()) "" else
                        " (${needsWork.joinToString { it.name }})",
            )
            if (needsWork.isEmpty()) {
                onProgress(DictionaryLookupIndexingUpdate(percent = 100))
                logger?.log("Dictionaries lookup: dictionaries lookup updated in place")
                return DictionaryLookupIndexingOutcome.Success
            }
            // Worked example: 10 catalog rows with 3 needing work give completedUnchanged 7 and
            // verificationTotal 10. Progress then starts from (7, 10) and reaches (8, 10) after
            // the first rebuilt dictionary.
            val completedUnchanged = orderedCatalog.size - needsWork.size
            // needsWork is non-empty here, so the catalog already has at least one row; the floor
            // of 1 only matters for an empty catalog.
            val verificationTotal = orderedCatalog.size.coerceAtLeast(1)
            // These are names that existed before and are being rebuilt. The list is used only for
            // the log message.
            val updated = needsWork.filter { row -> previousRows.any { it.name == row.name } }.map { it.name }
            if (updated.isNotEmpty()) {
                logger?.log(
                    "Dictionaries lookup: clearing indexing records for updated dictionaries: " +
                        updated.joinToString(),
                )
            }
            // Bulk-write settings are turned on only when there is work. The loop's normal end and
            // its breaks both reach the restore call after it.
            liveDb.configureForBulkWrite()
            onProgress(DictionaryLookupIndexingUpdate(
                percent = dictionaryLookupIndexingProgressPercent(completedUnchanged, verificationTotal),
                detail = needsWork.first().name,
            ))
            var interrupted = false
            for ((index, row) in needsWork.withIndex()) {
                if (isCancelled()) {
                    currentIndexingDictionaryId?.let { revertInProgressDictionary(liveDb, it) }
                    interrupted = true
                    logger?.log("Dictionaries lookup: in-place update cancelled while indexing ${row.name}")
                    break
                }
                onProgress(DictionaryLookupIndexingUpdate(
                    percent = dictionaryLookupIndexingProgressPercent(completedUnchanged + index, verificationTotal),
                    detail = row.name,
                ))
                // The id is set before any write, so a cancellation from here on can revert this
                // dictionary.
                currentIndexingDictionaryId = row.id
                // Old rows are deleted and the catalog row is upserted even when no installed
                // module matches the name.
                deleteDictionaryLookupRows(liveDb, row.id)
                upsertCatalogRow(liveDb, row)
                // a row without an installed module is left unmarked
                val module = installed.firstOrNull { it.info.abbreviation == row.name } ?: continue
                // The module database is opened only when words must come from it (words present
                // but no lookup words) or when topics must come from it (dictionary rows present,
                // a dictionary present, but no lookup topics).
                val needsModuleDb = (module.hasWords && !module.hasLookupWords) ||
                    (row.dictionaryRows > 0 && module.hasDictionary && !module.hasLookupTopics)
                val moduleDb = if (needsModuleDb) {
                    moduleDatabaseProvider.openReadOnlyDatabase(
                        ModuleStorageSchema.dictionaryDatabasePath(row.name))
                } else {
                    null
                }
                try {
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
                    if (shouldIndexTopicSuffixes(row)) {
                        indexTopicSuffixes(liveDb, row.id)
                    }
                    // per-dictionary success marker after successful indexing.
                    markDictionaryIndexed(liveDb, row.id)
                    currentIndexingDictionaryId = null
                    onProgress(DictionaryLookupIndexingUpdate(
                        percent = dictionaryLookupIndexingProgressPercent(completedUnchanged + index + 1, verificationTotal),
                        detail = row.name,
                    ))
                } finally {
                    // Runs on every exit from the try, including the breaks, so each opened module
                    // database is closed before the next dictionary.
                    moduleDb?.close()
                }
                yieldForBackgroundCpuWork()
            }
            liveDb.restoreAfterBulkWrite()
            // Cancellation is checked once more, so a cancel that arrives after the last
            // dictionary still reports Cancelled.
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

}
