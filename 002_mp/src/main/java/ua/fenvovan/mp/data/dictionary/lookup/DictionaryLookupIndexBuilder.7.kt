/*
 * Builds and maintains the SQLite lookup cache for dictionaries. A temp cache database is either
 * promoted over the live path or discarded, and deleting a cache also removes its ancillary files.
 * Row helpers mark a dictionary as indexed and clear its lookup rows from three tables.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.data.sqlite.sqliteDatabaseAncillaryPaths

class DictionaryLookupIndexBuilder(
    private val cacheDatabaseProvider: SqliteDatabaseProvider,
    private val cacheFileSystem: FileSystem
) {
    /**
     * The live files are deleted first so the move has a clear target. The temp ancillary files
     * are removed afterwards because only the main path is moved.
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
     * The provider deletes first; any main or ancillary file still present is then removed
     * directly.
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
     * Clears the changed flag and sets the success flag in a single statement.
     */
    private suspend fun markDictionaryIndexed(db: WritableSqliteDatabase, dictionaryId: Int) {
        db.execute(
            "UPDATE dictionaries SET is_changed = 0, is_indexed_successfully = 1 WHERE id = ?",
            listOf(dictionaryId.toString())
        )
    }

    /**
     * Word rows go when the dictionary is either the source or the target. The id is passed as
     * text to match the string argument list.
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

    companion object {
        /**
         * The temp path is the live path plus ".tmp", so both sit in the same directory.
         */
        const val LIVE_DICTIONARY_CACHE_PATH = "module-indexes/dictionaries-lookup-cache.SQLite3"
        const val TEMP_DICTIONARY_CACHE_PATH = "module-indexes/dictionaries-lookup-cache.SQLite3.tmp"
    }
}
