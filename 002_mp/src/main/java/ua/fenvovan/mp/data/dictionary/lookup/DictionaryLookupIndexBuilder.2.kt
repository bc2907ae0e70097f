/*
 * Checks, on the IO dispatcher, whether the SQLite dictionary lookup cache can be reused or must
 * be rebuilt, returning false at the first failed check. The checks run in order: cache presence,
 * structure version, per-dictionary indexing success, lookup views, a quick modification-time
 * match, and finally a full plan against the installed modules. Every outcome is logged with the
 * elapsed time through the local done helper.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import kotlin.time.Clock
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow

class DictionaryLookupIndexBuilder(
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null,
) {
    // Decides whether the dictionary lookup cache still matches the installed dictionaries.
    suspend fun isUpToDate(): Boolean = withContext(dispatcherProvider.io) {
        // Logs the verdict plus elapsed milliseconds; a non-blank detail such as "cache missing"
        // is appended as " (cache missing)", while null or blank detail adds nothing.
        fun done(startedAt: Long, upToDate: Boolean, detail: String? = null) {
            val tail = detail?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
            logger?.log(
                "Dictionaries lookup: done checking whether lookup is up to date: ${if (upToDate) "YES" else "NO"}$tail (${Clock.System.now().toEpochMilliseconds() - startedAt}ms)",
            )
        }

        val startedAt = Clock.System.now().toEpochMilliseconds()
        logger?.log("Dictionaries lookup: checking whether lookup is up to date...")
        // Runs before opening the cache so that the open below sees whatever state this step
        // leaves.
        discardBrokenLiveLookupCacheIfNeeded()
        val lookupDb = openCurrentLookup()
        // A null handle returns before the try block, so no close is attempted on a cache that
        // never opened.
        if (lookupDb == null) {
            logger?.log(
                "Dictionaries lookup: cache file missing or unreadable (module-indexes/dictionaries-lookup-cache.SQLite3)",
            )
            done(startedAt, upToDate = false, detail = "cache missing")
            return@withContext false
        }
        try {
            val actualStructureVersion = readInfoVersion(lookupDb)
            if (actualStructureVersion != "21") {
                logger?.log(
                    "Dictionaries lookup: structure version expected: 21, actual: ${actualStructureVersion ?: "<none>"}",
                )
                done(startedAt, upToDate = false, detail = "structure version")
                false
            } else {
                val stored = readStoredCatalogRows(lookupDb)
                val notIndexed = stored
                    .filterNot(DictionaryLookupCatalogRow::indexedSuccessfully)
                    .map(DictionaryLookupCatalogRow::name)
                // Any stored row not indexed successfully forces a rebuild, even if the installed
                // dictionaries are unchanged.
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
                    val installedModules = listInstalledModules()
                    val planned = planCatalogRows(installedModules, stored, true)
                    var upToDate = planned.none { it.isChanged }
                    // No row changed but the counts differ, for example 3 stored versus 4 planned,
                    // still counts as out of date.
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
            // Closes the cache on every path after a successful open, including the returns from
            // inside the try block.
            lookupDb.close()
        }
    }
}
