/*
 * Stores per-word highlights and remarks for one module in a SQLite file whose path comes from
 * ModuleStorageSchema, and reads them back by chapter or as a list filtered by book. Reads open a
 * read-only connection, give empty results when the file can't be opened or a query throws, and
 * close the connection afterwards. Writes take the sync apply hold for the file path, open a
 * writable connection, and in one transaction create missing tables and columns, delete every
 * touched key and insert the upserted rows. A successful write then stamps the file's modification
 * time when a FileSystem is given. The extension functions at the end hold the SQL and cope with
 * older files that lack a table or the remark date columns.
 */
package ua.fenvovan.mp.data.bible.markup

import kotlinx.coroutines.withContext
import kotlin.time.Clock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleChapterMarkup
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.markup.BibleVerseRemark
import ua.fenvovan.mp.domain.bible.markup.LocatedBibleRemark
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.bible.markup.BibleWordHighlight

/**
 * Mutable Bible markup store (highlights and remarks) kept in a module's
 * markup SQLite database.
 *
 * Reads fall back to empty results on failure; writes run inside a sync
 * apply hold and a single transaction per change set.
 */
class BibleMarkupRepositorySqlite(
    private val databaseProvider: SqliteDatabaseProvider,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    /** When set, the markup file's modification time is stamped after each
     * successful write. */
    private val fileSystem: FileSystem? = null,
    private val nowEpochMillis: () -> Long =
        { Clock.System.now().toEpochMilliseconds() },
) : BibleMarkupRepository {

    override suspend fun loadChapterMarkup(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
    ): BibleChapterMarkup = withContext(dispatcherProvider.io) {
        // A null connection, for example when the markup file can't be opened, gives an empty
        // chapter, so a module with no markup file reads as having no markup.
        val database =
            databaseProvider.openReadOnlyDatabase(markupPath(moduleAbbreviation))
                ?: return@withContext BibleChapterMarkup.EMPTY
        try {
            val highlights = database.readHighlights(bookNumber, chapterNumber)
            val remarks = database.readRemarks(bookNumber, chapterNumber)
            BibleChapterMarkup(highlights, remarks)
        } catch (error: Throwable) {
            logger?.log(
                "Markup load failed for $moduleAbbreviation " +
                    "$bookNumber:$chapterNumber: ${error.message.orEmpty()}",
            )
            BibleChapterMarkup.EMPTY
        } finally {
            // The connection is closed on success, on failure and on the early-empty path inside
            // try, so callers never own it.
            database.close()
        }
    }

    override suspend fun listRemarks(
        moduleAbbreviation: String,
        bookNumbers: Set<Int>?,
    ): List<LocatedBibleRemark> = withContext(dispatcherProvider.io) {
        val database =
            databaseProvider.openReadOnlyDatabase(markupPath(moduleAbbreviation))
                ?: return@withContext emptyList()
        try {
            // A null or empty book set selects remarks from every book; see readRemarkList for the
            // filtering.
            database.readRemarkList(bookNumbers)
        } catch (error: Throwable) {
            logger?.log(
                "Markup remarks list failed for $moduleAbbreviation: " +
                    error.message.orEmpty(),
            )
            emptyList()
        } finally {
            database.close()
        }
    }

    override suspend fun applyHighlightChanges(
        moduleAbbreviation: String,
        bookNumber: Int,
        upserts: Map<BibleWordKey, Int>,
        removals: Set<BibleWordKey>,
    ) {
        // Returning here skips opening the database, taking the sync hold and stamping the
        // modification time when there is nothing to change.
        if (upserts.isEmpty() && removals.isEmpty()) return
        withWritableDatabase(moduleAbbreviation) { database ->
            database.transaction {
                database.ensureSchema()
                // Upserts are deleted too, so each upsert becomes delete-then-insert; a key in
                // both upserts and removals ends up inserted, because the inserts run after the
                // delete.
                val affected = upserts.keys + removals
                database.deleteKeys(TABLE_HIGHLIGHTS, bookNumber, affected)
                database.executeMany(
                    INSERT_HIGHLIGHT_SQL,
                    upserts.map { (key, colorIndex) ->
                        keyValues(bookNumber, key) +
                            listOf(colorIndex.toString())
                    },
                )
            }
        }
    }

    override suspend fun applyRemarkChanges(
        moduleAbbreviation: String,
        bookNumber: Int,
        upserts: Map<BibleWordKey, BibleVerseRemark>,
        removals: Set<BibleWordKey>,
    ) {
        // Same no-op guard as for highlights.
        if (upserts.isEmpty() && removals.isEmpty()) return
        withWritableDatabase(moduleAbbreviation) { database ->
            // Create the schema first, then add the remark date columns.
            database.transaction {
                database.ensureSchema()
                // This runs on every remark write so that a remarks table created without the date
                // columns gets them before the insert names them.
                database.ensureRemarkDateColumns()
                val affected = upserts.keys + removals
                database.deleteKeys(TABLE_REMARKS, bookNumber, affected)
                database.executeMany(
                    INSERT_REMARK_SQL,
                    upserts.map { (key, remark) ->
                        keyValues(bookNumber, key) + listOf(
                            remark.text,
                            remark.dateCreatedIso.orEmpty(),
                            remark.dateModifiedIso.orEmpty(),
                        )
                    },
                )
            }
        }
    }

    private suspend fun withWritableDatabase(
        moduleAbbreviation: String,
        block: suspend (WritableSqliteDatabase) -> Unit,
    ) = withContext(dispatcherProvider.io) {
        val path = markupPath(moduleAbbreviation)
        // The hold is keyed by the markup path, so sync work on the same file can wait on this
        // write; the whole open, write, stamp and close sequence runs inside it.
        syncApplyGate.withSyncApplyHold(path, reasonId = "sqlite_write") {
            val database =
                databaseProvider.openWritableDatabase(path) ?: return@withSyncApplyHold
            try {
                block(database)
                // The stamp happens only after the block returns without throwing, and before the
                // connection is closed.
                fileSystem?.setLastModifiedMillis(path, nowEpochMillis())
            } catch (error: Throwable) {
                // Write failures are logged and rethrown so that callers learn the change was
                // lost.
                logger?.log(
                    "Markup write failed for $moduleAbbreviation: " +
                        error.message.orEmpty(),
                )
                throw error
            } finally {
                database.close()
            }
        }
    }

    // The four values follow the first four placeholders of both insert statements, so the payload
    // values must be appended after them.
    private fun keyValues(bookNumber: Int, key: BibleWordKey): List<String> = listOf(
        bookNumber.toString(),
        key.chapterNumber.toString(),
        key.verseNumber.toString(),
        key.wordNumber.toString(),
    )

    private fun markupPath(moduleAbbreviation: String): String =
        ModuleStorageSchema.markupDatabasePath(moduleAbbreviation)

    private companion object {
        const val TABLE_HIGHLIGHTS = "highlights"
        const val TABLE_REMARKS = "remarks"

        // Column order: book, chapter, verse, word, then the payload columns.
        const val INSERT_HIGHLIGHT_SQL =
            "INSERT INTO $TABLE_HIGHLIGHTS " +
                "(book_number, chapter_number, verse_number, word_number, " +
                "color_index) VALUES (?, ?, ?, ?, ?)"
        const val INSERT_REMARK_SQL =
            "INSERT INTO $TABLE_REMARKS " +
                "(book_number, chapter_number, verse_number, word_number, " +
                "remark, date_created, date_modified) VALUES (?, ?, ?, ?, ?, ?, ?)"
    }
}

/**
 * Reads one chapter's highlights keyed by verse and word; the chapter in each key is the argument,
 * not a column value.
 */
internal suspend fun SqliteDatabase.readHighlights(
    bookNumber: Int,
    chapterNumber: Int,
): Map<BibleWordKey, BibleWordHighlight> {
    // A file with no highlights table yet reads as an empty chapter instead of failing the query.
    if (!hasTable("highlights")) return emptyMap()

    // Rows with word_number 0 or below are left out of highlights, unlike the remark readers.
    val rows = query(
        sql = """
            SELECT verse_number, word_number, color_index
            FROM highlights
            WHERE book_number = ? AND chapter_number = ? AND word_number > 0
            ORDER BY verse_number, word_number
        """.trimIndent(),
        bindArgs = listOf(bookNumber.toString(), chapterNumber.toString()),
    )
    // If two rows share a verse and word, the row put last replaces the earlier one in the map.
    return buildMap {
        rows.forEach { row ->
            put(
                BibleWordKey(
                    chapterNumber = chapterNumber,
                    verseNumber = row.intAt(0),
                    wordNumber = row.intAt(1),
                ),
                BibleWordHighlight(colorIndexValue = row.intAt(2)),
            )
        }
    }
}

internal suspend fun SqliteDatabase.readRemarks(
    bookNumber: Int,
    chapterNumber: Int,
): Map<BibleWordKey, BibleVerseRemark> {
    // A file with no remarks table yet reads as an empty chapter.
    if (!hasTable("remarks")) return emptyMap()

    // Missing date columns are selected as NULL so older remarks tables can still be read with the
    // same column positions.
    val columns = tableColumns("remarks")
    val creationDateSql = if ("date_created" in columns) "date_created" else "NULL"
    val modifiedDateSql = if ("date_modified" in columns) "date_modified" else "NULL"
    val rows = query(
        sql = """
            SELECT verse_number, word_number, remark, $creationDateSql, $modifiedDateSql
            FROM remarks
            WHERE book_number = ? AND chapter_number = ?
            ORDER BY verse_number, word_number
        """.trimIndent(),
        bindArgs = listOf(bookNumber.toString(), chapterNumber.toString()),
    )
    return buildMap {
        rows.forEach { row ->
            put(
                BibleWordKey(
                    chapterNumber = chapterNumber,
                    verseNumber = row.intAt(0),
                    wordNumber = row.intAt(1),
                ),
                BibleVerseRemark(
                    text = row.stringAt(2),
                    dateCreatedIso = row.stringAt(3).ifEmpty { null },
                    dateModifiedIso = row.stringAt(4).ifEmpty { null },
                ),
            )
        }
    }
}

/**
 * Lists remarks across chapters, ordered by book, chapter, verse and word.
 */
internal suspend fun SqliteDatabase.readRemarkList(bookNumbers: Set<Int>?): List<LocatedBibleRemark> {
    if (!hasTable("remarks")) return emptyList()

    val columns = tableColumns("remarks")
    val creationDateSql = if ("date_created" in columns) "date_created" else "NULL"
    val modifiedDateSql = if ("date_modified" in columns) "date_modified" else "NULL"
    // Non-positive book numbers are dropped; for example {0, 5, -1} becomes {5}, and {0} becomes
    // empty, which selects every book.
    val selectedBooks = bookNumbers
        ?.filter { it > 0 }
        ?.toSet()
        .orEmpty()

    // Book numbers are Ints joined with commas into the IN list; for {5, 40} the clause is WHERE
    // book_number IN (5,40).
    return query(
        sql = """
            SELECT book_number, chapter_number, verse_number, word_number, remark,
                $creationDateSql, $modifiedDateSql
            FROM remarks
            ${if (selectedBooks.isEmpty()) "" else "WHERE book_number IN (${selectedBooks.joinToString(",")})"}
            ORDER BY book_number, chapter_number, verse_number, word_number
        """.trimIndent(),
    ).map { row ->
        LocatedBibleRemark(
            bookNumber = row.intAt(0),
            key = BibleWordKey(
                chapterNumber = row.intAt(1),
                verseNumber = row.intAt(2),
                wordNumber = row.intAt(3),
            ),
            remark = BibleVerseRemark(
                text = row.stringAt(4),
                dateCreatedIso = row.stringAt(5).ifEmpty { null },
                dateModifiedIso = row.stringAt(6).ifEmpty { null },
            ),
        )
    }
}

/**
 * Creates each missing table with its lookup index; existing tables are left unchanged, so older
 * remarks tables may still lack date columns.
 */
internal suspend fun WritableSqliteDatabase.ensureSchema() {
    if (!hasTable("highlights")) {
        execute("CREATE TABLE highlights (book_number NUMERIC, chapter_number NUMERIC, verse_number NUMERIC, word_number NUMERIC, color_index NUMERIC)")
        execute("CREATE INDEX highlights_index ON highlights (book_number, chapter_number, verse_number, word_number)")
    }
    if (!hasTable("remarks")) {
        execute("CREATE TABLE remarks (book_number NUMERIC, chapter_number NUMERIC, verse_number NUMERIC, word_number NUMERIC, remark TEXT, date_created TEXT, date_modified TEXT)")
        execute("CREATE INDEX remarks_index ON remarks (book_number, chapter_number, verse_number, word_number)")
    }
}

/**
 * Adds each missing remark date column separately, so a table that has only one of them gets just
 * the other.
 */
internal suspend fun WritableSqliteDatabase.ensureRemarkDateColumns() {
    val columns = tableColumns("remarks")
    if ("date_created" !in columns) {
        execute("ALTER TABLE remarks ADD date_created TEXT")
    }
    if ("date_modified" !in columns) {
        execute("ALTER TABLE remarks ADD date_modified TEXT")
    }
}

/**
 * Deletes the given keys' rows for one book; an empty key set returns before building an empty IN
 * list.
 */
internal suspend fun WritableSqliteDatabase.deleteKeys(
    table: String,
    bookNumber: Int,
    keys: Set<BibleWordKey>,
) {
    if (keys.isEmpty()) return
    // Rows are matched by their packed chapter/verse/word reading-order value.
    val packedValues = keys.joinToString(",") { it.readingOrderValue().toString() }
    // The SQL packs a row as chapter * 1000000 + verse * 1000 + word, so chapter 3, verse 16, word
    // 2 gives 3016002; a row is deleted only when readingOrderValue gives that same number for the
    // key.
    execute(
        sql = "DELETE FROM $table WHERE book_number = ? AND (chapter_number * 1000000 + verse_number * 1000 + word_number) IN ($packedValues)",
        bindArgs = listOf(bookNumber.toString()),
    )
}

/**
 * Table names are compared case-insensitively, so a table stored as Highlights counts as present.
 */
private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean {
    return query(
        sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        bindArgs = listOf(tableName),
    ).isNotEmpty()
}

private suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> {
    return query("PRAGMA table_info($tableName)")
        .map { it.stringAt(1).lowercase() }
        .filter { it.isNotBlank() }
        .toSet()
}
