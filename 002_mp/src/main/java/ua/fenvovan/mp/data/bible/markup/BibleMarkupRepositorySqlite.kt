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
        // A module without a markup database reads as empty markup rather than as an error.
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
            // Closing in finally releases the handle whether reading succeeded or fell back to
            // EMPTY.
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
        // An empty change set returns before any hold is taken or file opened, so the markup
        // file's modification time is left untouched.
        if (upserts.isEmpty() && removals.isEmpty()) return
        withWritableDatabase(moduleAbbreviation) { database ->
            database.transaction {
                ensureSchema(database)
                // Deleting every touched key before inserting makes each upsert a replacement
                // rather than a duplicate row. A key that is both upserted and removed ends up
                // present, because the insert runs after the delete.
                val affected = upserts.keys + removals
                deleteKeys(database, TABLE_HIGHLIGHTS, bookNumber, affected)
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
        if (upserts.isEmpty() && removals.isEmpty()) return
        withWritableDatabase(moduleAbbreviation) { database ->
            // Create the schema first, then add the remark date columns.
            database.transaction {
                ensureSchema(database)
                ensureRemarkDateColumns(database)
                val affected = upserts.keys + removals
                // As with highlights, the affected keys are deleted first so that each upsert
                // replaces any existing row.
                deleteKeys(database, TABLE_REMARKS, bookNumber, affected)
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
        // The hold is keyed by the markup file path, so it covers the open, the transaction, the
        // stamp and the close.
        syncApplyGate.withSyncApplyHold(path, reason = "sqlite_write") {
            val database =
                databaseProvider.openWritableDatabase(path) ?: return@withSyncApplyHold
            try {
                block(database)
                // The stamp is reached only when the block returns normally, so a failed
                // transaction never advances the modification time.
                fileSystem?.setLastModifiedMillis(path, nowEpochMillis())
            } catch (error: Throwable) {
                // Write failures are logged and swallowed; callers get no signal that the change
                // was lost.
                logger?.log(
                    "Markup write failed for $moduleAbbreviation: " +
                        error.message.orEmpty(),
                )
            } finally {
                database.close()
            }
        }
    }

    // The book comes from the call, not the key, and the order matches the insert placeholders.
    // For example, book 40 with chapter 5, verse 3, word 2 gives ["40", "5", "3", "2"].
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
