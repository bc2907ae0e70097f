package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

/**
 * Stored as text in cache_meta; changing this makes isMetaValid reject every store written with
 * the old value.
 */
private const val BIBLE_MODULE_STRUCTURE_NUMBERS_STORE_SCHEMA_VERSION = 2

/**
 * IF NOT EXISTS makes repeat calls harmless, but existing tables keep their old columns.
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

private suspend fun SqliteDatabase.hasTable(
    tableName: String,
): Boolean = query(
    sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
    bindArgs = listOf(tableName),
).isNotEmpty()

internal suspend fun WritableSqliteDatabase.hasMeta(): Boolean {
    // Checked first because SQLite fails a SELECT on a missing table.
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
    // Both columns are TEXT, so values are parsed back; an unparsable version counts as invalid.
    val schemaVersion = row.stringAt(0).toIntOrNull() ?: return false
    if (schemaVersion != BIBLE_MODULE_STRUCTURE_NUMBERS_STORE_SCHEMA_VERSION) {
        return false
    }
    val storedSourceSizeBytes = row.stringAt(1).toLongOrNull()
    // An unparsable size gives null, which never equals the Long, so it also counts as invalid.
    return storedSourceSizeBytes == sourceSizeBytes
}

internal suspend fun WritableSqliteDatabase.replaceMeta(
    sourceSizeBytes: Long,
) {
    // Clearing first keeps 'current' the only row; reinserting it without this would violate the
    // primary key.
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
 * LIMIT 1 because only whether any row exists matters.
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
