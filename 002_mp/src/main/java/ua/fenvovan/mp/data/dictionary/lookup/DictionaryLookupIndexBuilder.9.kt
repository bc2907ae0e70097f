/*
 * Decides which installed dictionary modules must be reindexed for lookup by comparing a fresh
 * snapshot of each module against the catalog rows saved by the previous indexing run. Planning
 * sorts the snapshots, reuses the stored id for each known name and gives new names ids above the
 * highest stored one. It then flags a row when its type, language, matching type, row counts or
 * file timestamp differ. A flagged language-code module also flags every later module of the same
 * language, so the sort order governs that cascade. A cheaper check compares the stored catalog
 * with the installed module list and the database file timestamps, and a diff helper logs added
 * and removed names.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * Holds the module catalog repository, the file system used to read database timestamps and an
 * optional logger; every log call is skipped when the logger is null.
 */
class DictionaryLookupIndexBuilder(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleFileSystem: FileSystem,
    private val logger: Logger? = null,
) {

    /**
     * Plans the catalog rows for the installed dictionaries, keeping the ids of previously indexed ones
     * and marking the rows that need reindexing.
     */
    internal fun planCatalogRows(
        installed: List<InstalledDictionaryModuleSnapshot>,
        previousRows: List<DictionaryLookupCatalogRow>,
        logging: Boolean,
    ): List<DictionaryLookupCatalogRow> {
        val sortedInstalled = sortInstalledModulesForIndexing(installed)
        val previousByName = previousRows.associateBy { it.name }
        // New ids continue above the highest stored id, starting from 0 when nothing is stored:
        // with stored ids 3 and 7, two new dictionaries get 8 and 9.
        var nextId = (previousRows.maxOfOrNull { it.id } ?: 0)
        // Maps each language to the matching type of the module whose abbreviation equals that
        // language code, ignoring case; if several such modules share a language, the one later in
        // sorted order wins.
        val matchingTypeCache = sortedInstalled
            .filter { it.info.abbreviation.equals(it.info.language, ignoreCase = true) }
            .associate { it.info.language to it.info.standardFormMatchingType }
        // Collects the languages whose language-code module was flagged in this pass; only modules
        // that come after it in the sorted list are affected.
        val updatedLanguages = mutableSetOf<String>()
        // Counts previously indexed rows that need no reindexing, and only while logging is on,
        // because it feeds a single summary message.
        var unchanged = 0
        val planned = sortedInstalled.map { snapshot ->
            val name = snapshot.info.abbreviation
            val previous = previousByName[name]
            val standardFormMatchingType = resolveMatchingType(
                info = snapshot.info,
                installed = sortedInstalled,
                cache = matchingTypeCache,
            )
            val lexicalEntriesCount = snapshot.dictionaryRows
            val wordsCount = snapshot.wordsRows
            val lastModified = snapshot.lastModified
            val language = lookupLanguage(snapshot.info)
            // A known name keeps its stored id; only new names advance nextId.
            val id = previous?.id ?: ++nextId
            var reIndexingNeeded = false
            // A dictionary absent from the previous rows is always flagged. Otherwise every check
            // below runs even after an earlier one has flagged the row, so each reason gets
            // logged.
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
                if (!timestampsEqual(previous.lastModified, lastModified)) {
                    reIndexingNeeded = true
                    if (logging) {
                        // Positive when the file is newer than the stored timestamp, e.g. stored
                        // 10000 and now 13500 give deltaMs=3500.
                        val deltaMs = lastModified - previous.lastModified
                        logger?.log(
                            "Dictionaries lookup indexing: $name - different file timestamp: was " +
                                "${formatEpochMillis(previous.lastModified)}, now ${formatEpochMillis(lastModified)}" +
                                " (deltaMs=$deltaMs, toleranceMs=2000)",
                        )
                    }
                }
                // Flags this row when an earlier language-code module for the same language was
                // flagged, so dependent dictionaries are rebuilt together with it.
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
            // A flagged row is marked as not indexed successfully until indexing runs again; an
            // unflagged row keeps the stored success flag.
            val row = DictionaryLookupCatalogRow(
                id = id,
                name = name,
                type = snapshot.info.type,
                language = language,
                matchingType = standardFormMatchingType,
                dictionaryRows = lexicalEntriesCount,
                wordsRows = wordsCount,
                lastModified = lastModified,
                reIndexingNeeded = reIndexingNeeded,
                indexedSuccessfully = if (reIndexingNeeded) false else previous?.indexedSuccessfully ?: true,
            )
            // Only language-code modules pass a reindex on to their language. The set is updated
            // after this row's checks, so a module never triggers itself.
            if (reIndexingNeeded && snapshot.isLanguageCodeModule()) {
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
        // Returns false as soon as the counts differ, an installed name is missing from the stored
        // rows, or any database file timestamp is unavailable or differs. With no installed
        // dictionaries and an empty catalog it returns true.
        val abbreviations = moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.DICTIONARY)
        if (abbreviations.size != stored.size) {
            return false
        }
        val storedByName = stored.associateBy { it.name }
        if (abbreviations.any { !storedByName.containsKey(it) }) {
            return false
        }
        return abbreviations.all { abbreviation ->
            val path = ModuleStorageSchema.dictionaryDatabasePath(abbreviation)
            // A null timestamp from the file system counts as a mismatch.
            moduleFileSystem.lastModifiedMillis(path)?.let { lastModified ->
                timestampsEqual(storedByName.getValue(abbreviation).lastModified, lastModified)
            } ?: false
        }
    }

    private fun logInstalledCatalogDiff(
        stored: List<DictionaryLookupCatalogRow>,
        planned: List<DictionaryLookupCatalogRow>,
    ) {
        val plannedNames = planned.map { it.name }.toSet()
        val storedNames = stored.map { it.name }.toSet()
        // Set differences: names found only in the stored catalog were removed, and names found
        // only in the plan were added. Nothing is logged when both sets are empty.
        val removed = storedNames - plannedNames
        val added = plannedNames - storedNames
        if (removed.isNotEmpty()) {
            logger?.log("Dictionaries lookup: dictionaries removed since last index: ${removed.joinToString()}")
        }
        if (added.isNotEmpty()) {
            logger?.log("Dictionaries lookup: dictionaries added since last index: ${added.joinToString()}")
        }
    }

}
