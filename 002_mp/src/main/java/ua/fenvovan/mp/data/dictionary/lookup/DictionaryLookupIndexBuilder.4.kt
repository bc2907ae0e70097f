/*
 * Refreshes the on-disk SQLite lookup cache for installed dictionaries and reports progress and
 * cancellation to the caller. The cache is opened and checked first, and an unreadable cache is
 * deleted. Its stored catalog rows are then compared with the installed modules to plan the new
 * catalog. After that, the cache is either patched in place or rebuilt, depending on its stored
 * version and whether its views exist. Word normalizer rules are global state and are reset and
 * reloaded on each pass.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingOutcome
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingUpdate
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer

/**
 * The logger is optional, so every log call is null-safe and logging never affects the outcome.
 */
class DictionaryLookupIndexBuilder(
    private val cacheFileSystem: FileSystem,
    private val logger: Logger? = null,
) {
    companion object

    // Reopens the live lookup cache, reads its catalog, and either updates it in place
    // (current version with views present) or rebuilds it from scratch.
    private suspend fun rebuildInternal(
        isCancelled: () -> Boolean,
        onProgress: (DictionaryLookupIndexingUpdate) -> Unit,
    ): DictionaryLookupIndexingOutcome {
        // This check runs before any cache file is touched, so a cancel here leaves the existing
        // cache intact.
        if (isCancelled()) {
            logger?.log("Dictionaries lookup: rebuild cancelled before start")
            return DictionaryLookupIndexingOutcome.Cancelled
        }
        discardBrokenLiveLookupCacheIfNeeded()

        var lookupDb: SqliteDatabase? = openCurrentLookup()
        // A null handle while the file still exists means the cache could not be opened, so its
        // files are deleted and the cache is treated as absent.
        if (lookupDb == null && cacheFileSystem.exists("module-indexes/dictionaries-lookup-cache.SQLite3")) {
            logger?.log("Dictionaries lookup: live lookup cache unreadable; deleting module-indexes/dictionaries-lookup-cache.SQLite3")
            deleteLookupCacheFiles("module-indexes/dictionaries-lookup-cache.SQLite3")
        }
        // Any throwable while reading the catalog closes and deletes the cache, and leaves
        // currentRows empty so planning treats every installed module as new.
        val currentRows = try {
            if (lookupDb == null) emptyList() else readStoredCatalogRows(checkNotNull(lookupDb))
        } catch (throwable: Throwable) {
            logger?.log("Dictionaries lookup: live lookup cache unreadable while reading catalog: ${throwable.message.orEmpty()}")
            lookupDb?.close()
            lookupDb = null
            deleteLookupCacheFiles("module-indexes/dictionaries-lookup-cache.SQLite3")
            emptyList()
        }

        val installedBeforeParsing = listInstalledModules()
        logger?.log(
            "Dictionaries lookup: installed dictionaries for rebuild: ${installedBeforeParsing.size} " +
                "(${installedBeforeParsing.joinToString { it.shortName + "@" + it.versionId + ":" + it.contentFingerprint }})",
        )
        // Rules are cleared before reloading, so rules from modules that are no longer installed
        // do not carry over.
        DictionaryWordNormalizer.clearWordsProcessing()
        loadWordsProcessingRules(installedBeforeParsing)

        val catalogRows = planCatalogRows(installedBeforeParsing, currentRows, false)

        // The handle may still be open at this point, so it is closed before returning.
        if (isCancelled()) {
            lookupDb?.close()
            logger?.log("Dictionaries lookup: rebuild cancelled after planning catalog")
            return DictionaryLookupIndexingOutcome.Cancelled
        }

        // A missing database compares null with "21" and a stored "20" fails the check, so in both
        // cases the result is false and a full rebuild follows.
        val existingVersionIsCurrent = (if (lookupDb != null) lookupDb.readInfoVersion() else null) == "21"
        val canUpdateInPlace = lookupDb != null && existingVersionIsCurrent && hasLookupViews(lookupDb)
        if (canUpdateInPlace) {
            // The handle is closed here because updateLookupInPlace is not passed it.
            lookupDb!!.close()
            return updateLookupInPlace(
                previousRows = currentRows,
                catalogRows = catalogRows,
                installed = installedBeforeParsing,
                isCancelled = isCancelled,
                onProgress = onProgress,
            )
        }

        // The still-open handle (or null) and the version flag are handed over, so the rebuild
        // decides what to reuse.
        return rebuildLookupFromScratch(
            lookupDb = lookupDb,
            catalogRows = catalogRows,
            installedBeforeParsing = installedBeforeParsing,
            existingVersionIsCurrent = existingVersionIsCurrent,
            isCancelled = isCancelled,
            onProgress = onProgress,
        )
    }
}
