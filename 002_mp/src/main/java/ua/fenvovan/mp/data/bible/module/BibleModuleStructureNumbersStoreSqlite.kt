/*
 * Keeps a per-module SQLite cache of chapter and verse number lists and ties it to the byte size
 * of that module's own database file. Reads go through withValidatedDatabase, which checks the
 * single 'current' row of cache_meta against the schema version and the current source size before
 * running the query. Writes go through withWritableDatabase, which drops a store whose metadata is
 * missing or stale, reopens it and runs the save. Each call opens its own database handle and
 * closes it before returning. Any failure is logged when a logger is present and leads to the
 * store file being deleted, so callers never see an exception.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.SqliteValue
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * Stored as text in cache_meta.schema_version; raising this number makes isMetaValid reject every
 * existing store, so reads drop it and the next write starts from a fresh file.
 */
private const val BIBLE_MODULE_STRUCTURE_NUMBERS_STORE_SCHEMA_VERSION = 2

internal suspend fun saveVerseNumbersInTransaction(
    database: WritableSqliteDatabase,
    sourceSizeBytes: Long,
    bookNumber: Int,
    chapterNumber: Int,
    verseNumbers: List<Int>,
) = SaveVerseNumbersTransactionBlock(database, sourceSizeBytes, bookNumber, chapterNumber, verseNumbers)()

/**
 * Each statement uses IF NOT EXISTS, so calling this on an existing store changes nothing; the
 * composite primary keys allow each chapter or verse number only once per book or chapter.
 */
internal suspend fun WritableSqliteDatabase.ensureSchema() {
    execute(
        """
            CREATE TABLE IF NOT EXISTS cache_meta (
                id TEXT PRIMARY KEY,
                schema_version TEXT NOT NULL,
                source_size_bytes TEXT NOT NULL
            )
        """.trimIndent(),
    )
    execute(
        """
            CREATE TABLE IF NOT EXISTS chapter_numbers (
                book_number INTEGER NOT NULL,
                chapter_number INTEGER NOT NULL,
                PRIMARY KEY (book_number, chapter_number)
            )
        """.trimIndent(),
    )
    execute(
        """
            CREATE TABLE IF NOT EXISTS verse_numbers (
                book_number INTEGER NOT NULL,
                chapter_number INTEGER NOT NULL,
                verse_number INTEGER NOT NULL,
                PRIMARY KEY (book_number, chapter_number, verse_number)
            )
        """.trimIndent(),
    )
}

/**
 * The table check comes first so a freshly created, empty file reports false instead of querying a
 * table that does not exist.
 */
internal suspend fun WritableSqliteDatabase.hasMeta(): Boolean {
    if (!hasTable("cache_meta")) {
        return false
    }
    return query(
        """
            SELECT id
            FROM cache_meta
            WHERE id = 'current'
        """.trimIndent(),
    ).isNotEmpty()
}

/**
 * Example: a stored row of "2" and "1048576" with sourceSizeBytes 1048576 gives true, while
 * 1048577 gives false; text that does not parse as a number gives false, and an unparsable size
 * becomes null, which never equals a Long.
 */
internal suspend fun WritableSqliteDatabase.isMetaValid(
    sourceSizeBytes: Long,
): Boolean {
    if (!hasTable("cache_meta")) {
        return false
    }
    val row = query(
        """
            SELECT schema_version, source_size_bytes
            FROM cache_meta
            WHERE id = 'current'
        """.trimIndent(),
    ).firstOrNull() ?: return false
    val schemaVersion = row.stringAt(0).toIntOrNull() ?: return false
    if (schemaVersion != BIBLE_MODULE_STRUCTURE_NUMBERS_STORE_SCHEMA_VERSION) {
        return false
    }
    val storedSourceSizeBytes = row.stringAt(1).toLongOrNull()
    return storedSourceSizeBytes == sourceSizeBytes
}

/**
 * Deleting first leaves exactly one 'current' row, which hasMeta and isMetaValid look up by id;
 * both values are bound as strings to match the TEXT columns.
 */
internal suspend fun WritableSqliteDatabase.replaceMeta(
    sourceSizeBytes: Long,
) {
    execute("DELETE FROM cache_meta")
    execute(
        """
            INSERT INTO cache_meta (id, schema_version, source_size_bytes)
            VALUES ('current', ?, ?)
        """.trimIndent(),
        bindArgs = listOf(
            BIBLE_MODULE_STRUCTURE_NUMBERS_STORE_SCHEMA_VERSION.toString(),
            sourceSizeBytes.toString(),
        ),
    )
}

/**
 * LIMIT 1 turns this into an existence check that reads at most one row.
 */
internal suspend fun WritableSqliteDatabase.hasStoredChapters(
    bookNumber: Int,
): Boolean = query(
    sql = """
        SELECT chapter_number
        FROM chapter_numbers
        WHERE book_number = ?
        LIMIT 1
    """.trimIndent(),
    bindArgs = listOf(bookNumber.toString()),
).isNotEmpty()

internal suspend fun WritableSqliteDatabase.hasStoredVerses(
    bookNumber: Int,
    chapterNumber: Int,
): Boolean = query(
    sql = """
        SELECT verse_number
        FROM verse_numbers
        WHERE book_number = ? AND chapter_number = ?
        LIMIT 1
    """.trimIndent(),
    bindArgs = listOf(
        bookNumber.toString(),
        chapterNumber.toString(),
    ),
).isNotEmpty()

/**
 * moduleFileSystem is used only to size the module's source database, and numbersStoreFileSystem
 * only to list cache files in invalidateAllModules.
 */
class BibleModuleStructureNumbersStoreSqlite(
    private val databaseProvider: SqliteDatabaseProvider,
    private val moduleFileSystem: FileSystem,
    private val numbersStoreFileSystem: FileSystem,
    private val logger: Logger? = null,
) {
    // Returns null when the module file is missing or empty, when the store cannot be opened, when
    // its metadata does not match, or when the query throws.
    suspend fun loadChapterNumbers(moduleAbbreviation: String, bookNumber: Int): List<Int>? =
        withValidatedDatabase(moduleAbbreviation) { database ->
            LoadChapterNumbersQuery(bookNumber)(database)
        }

    suspend fun saveChapterNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: List<Int>,
    ) {
        // A failed write is logged and the store file is deleted, but the caller still returns
        // normally.
        withWritableDatabase(moduleAbbreviation) { database, sourceSizeBytes ->
            SaveChapterNumbersAction(bookNumber, chapterNumbers)(database, sourceSizeBytes)
        }
    }

    suspend fun loadVerseNumbers(moduleAbbreviation: String, bookNumber: Int, chapterNumber: Int): List<Int>? =
        withValidatedDatabase(moduleAbbreviation) { database ->
            LoadVerseNumbersQuery(bookNumber, chapterNumber)(database)
        }

    suspend fun saveVerseNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumbers: List<Int>,
    ) {
        withWritableDatabase(moduleAbbreviation) { database, sourceSizeBytes ->
            saveVerseNumbersTransaction(database, sourceSizeBytes, bookNumber, chapterNumber, verseNumbers)
        }
    }

    // Listing and every deletion share one try, so the first failure stops the remaining deletions
    // and is only logged.
    suspend fun invalidateAllModules() {
        try {
            numbersStoreFileSystem
                .listFiles("module-indexes")
                .filter { it.path.endsWith(".structure-cache.SQLite3") }
                .forEach { entry -> databaseProvider.deleteDatabaseFiles(entry.path) }
        } catch (error: Throwable) {
            logger?.log("Bible module structure numbers store invalidation failed: ${error.message.orEmpty()}")
        }
    }

    private suspend fun <T> withValidatedDatabase(
        moduleAbbreviation: String,
        block: suspend (WritableSqliteDatabase) -> T,
    ): T? {
        // A size of zero counts as unknown, so nothing is read without a size to compare against.
        val sourceSizeBytes = moduleSourceSizeBytes(moduleAbbreviation) ?: return null
        val database = openNumbersStoreDatabase(moduleAbbreviation) ?: return null
        // On a failed or mismatched check, the handle is closed before the files are deleted, so
        // the next write starts from an empty store.
        val isValid = try {
            database.isMetaValid(sourceSizeBytes)
        } catch (error: Throwable) {
            logger?.log("Bible module structure numbers store read failed for $moduleAbbreviation: ${error.message.orEmpty()}")
            database.close()
            deleteNumbersStoreFile(moduleAbbreviation)
            return null
        }
        if (!isValid) {
            database.close()
            deleteNumbersStoreFile(moduleAbbreviation)
            return null
        }
        // An exception from the query is handled like a corrupt store: the file is discarded
        // rather than returned as a partial result.
        val result = try {
            block(database)
        } catch (error: Throwable) {
            logger?.log("Bible module structure numbers store read failed for $moduleAbbreviation: ${error.message.orEmpty()}")
            database.close()
            deleteNumbersStoreFile(moduleAbbreviation)
            return null
        }
        // Only this path closes after success; each failure path above has already closed and
        // returned.
        database.close()
        return result
    }

    private suspend fun withWritableDatabase(
        moduleAbbreviation: String,
        block: suspend (WritableSqliteDatabase, Long) -> Unit,
    ) {
        val sourceSizeBytes = moduleSourceSizeBytes(moduleAbbreviation) ?: return
        // An existing store without matching metadata is dropped before writing.
        val existingDatabase = openNumbersStoreDatabase(moduleAbbreviation)
        if (existingDatabase != null) {
            val sourceIsReusable = try {
                // hasMeta runs first, so a store without the table or row counts as not reusable,
                // as does any exception during validation.
                existingDatabase.hasMeta() && existingDatabase.isMetaValid(sourceSizeBytes)
            } catch (error: Throwable) {
                logger?.log("Bible module structure numbers store validation failed for $moduleAbbreviation: ${error.message.orEmpty()}")
                false
            }
            // The handle is closed in every case because the store is reopened below, possibly
            // after deletion.
            existingDatabase.close()
            if (!sourceIsReusable) {
                deleteNumbersStoreFile(moduleAbbreviation)
            }
        }

        // When the stale file was just deleted, this open creates a new, empty store.
        val database = openNumbersStoreDatabase(moduleAbbreviation) ?: return
        try {
            block(database, sourceSizeBytes)
        } catch (error: Throwable) {
            logger?.log("Bible module structure numbers store write failed for $moduleAbbreviation: ${error.message.orEmpty()}")
            database.close()
            deleteNumbersStoreFile(moduleAbbreviation)
            return
        }
        database.close()
    }

    private suspend fun openNumbersStoreDatabase(
        moduleAbbreviation: String,
    ): WritableSqliteDatabase? {
        val path = ModuleCacheSchema.bibleModuleStructureCachePath(moduleAbbreviation)
        // If the first open throws, the file is deleted once and the open is retried; a second
        // failure yields null.
        return openNumbersStoreDatabaseOnce(path) ?: run {
            deleteNumbersStoreFile(moduleAbbreviation)
            openNumbersStoreDatabaseOnce(path)
        }
    }

    private suspend fun openNumbersStoreDatabaseOnce(
        path: String,
    ): WritableSqliteDatabase? = try {
        databaseProvider.openWritableDatabase(path)
    } catch (_: Throwable) {
        null
    }

    private suspend fun deleteNumbersStoreFile(moduleAbbreviation: String) {
        try {
            databaseProvider.deleteDatabaseFiles(
                ModuleCacheSchema.bibleModuleStructureCachePath(moduleAbbreviation),
            )
        } catch (error: Throwable) {
            logger?.log("Bible module structure numbers store delete failed for $moduleAbbreviation: ${error.message.orEmpty()}")
        }
    }

    private suspend fun moduleSourceSizeBytes(moduleAbbreviation: String): Long? =
        moduleFileSystem.sizeBytes(
            ModuleStorageSchema.moduleDatabasePath(moduleAbbreviation),
        )?.takeIf { it > 0L }
}
