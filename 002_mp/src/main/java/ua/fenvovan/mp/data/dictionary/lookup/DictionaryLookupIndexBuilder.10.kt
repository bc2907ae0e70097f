/*
 * Describes the database of each installed dictionary module for lookup indexing.
 * listInstalledModules gets the installed dictionaries from the catalog and finds each one's
 * database path. For each one it reads the module info and the file's modification time, then
 * opens the database read-only. It records which tables exist, the row counts of dictionary and
 * words, and whether words has verse columns. The snapshots go through
 * sortInstalledModulesForIndexing before they are returned.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

class DictionaryLookupIndexBuilder(
    private val moduleDatabaseProvider: SqliteDatabaseProvider,
    private val dictionaryRepository: DictionaryRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleFileSystem: FileSystem,
) {
    // Collects, for each installed dictionary, the table layout and row counts of its database.
    private suspend fun listInstalledModules(): List<InstalledDictionaryModuleSnapshot> {
        val installedModules = DictionaryModuleCatalog.listInstalledDictionaries(moduleCatalogRepository, dictionaryRepository)
        return sortInstalledModulesForIndexing(
            installedModules
                .map { installedModule ->
                    val path = ModuleStorageSchema.dictionaryDatabasePath(installedModule.abbreviation)
                    // The non-null assertion throws if a listed module has no readable info, which
                    // ends the whole listing instead of skipping that module.
                    val info = dictionaryRepository.readModuleInfo(installedModule.abbreviation)!!
                    // A missing timestamp becomes 0, so the module still gets a snapshot.
                    val lastModified = moduleFileSystem.lastModifiedMillis(path) ?: 0L
                    val db = moduleDatabaseProvider.openReadOnlyDatabase(path)
                    // An unopenable database still yields a snapshot, with zero dictionary and
                    // word counts.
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
                                // An empty result falls back to 0 through singleOrNull.
                                db.query("SELECT COUNT(*) FROM dictionary").singleOrNull()?.intAt(0) ?: 0
                            } else {
                                0
                            }
                            val wordCount = if (hasWords) {
                                db.query("SELECT COUNT(*) FROM words").singleOrNull()?.intAt(0) ?: 0
                            } else {
                                0
                            }
                            val hasVerseColumns = if (hasWords) {
                                val wordColumns = db.query("PRAGMA table_info(words)").map { it.stringAt(1) }.toSet()
                                // All three columns must be present; for example, book_number and
                                // chapter_number without verse_number give false.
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
                            // Runs even when a query throws, so the handle is closed on every
                            // path.
                            db.close()
                        }
                    }
                }
        )
    }
}
