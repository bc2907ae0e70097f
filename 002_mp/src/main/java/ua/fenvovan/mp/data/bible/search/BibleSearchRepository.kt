/*
 * Runs one SQLite query per physical Bible module and turns the joined rows into one result per
 * verse. search resolves a composite name into its constituent modules and calls
 * searchInPhysicalModule for each one, or calls it once for a plain module. searchInPhysicalModule
 * gets a SQL text filter from the matcher; if the filter is non-blank, withSearchQuerySession
 * first prepares the words index. withSearchQuerySession then holds sync apply, opens the module
 * database, attaches the index and markup databases, runs the query block, and detaches and closes
 * in every case. buildSearchSql assembles the JOINs and WHERE clause, and collapseRows folds
 * consecutive rows of one verse into a single result carrying its highlighted words. Cancellation
 * produces empty results rather than an exception.
 */
package ua.fenvovan.mp.data.bible.search

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bible.markup.BibleWordHighlight
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.search.BibleSearchHighlightedWord
import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchMatcher
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * Matches the name case-insensitively and binds it as a parameter instead of splicing it into the
 * SQL, so asking for "Books" finds a table named books.
 */
private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean {
    val rows = query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        listOf(tableName),
    )
    return rows.isNotEmpty()
}

/**
 * Bible-side full-text search.
 *
 * Pipeline per module:
 *  1. [BibleSearchWordsIndex.ensureReady] prepares the words index when a text filter is used.
 *  2. Attach the index + markup DBs for the open session.
 *  3. Single JOIN query with optional WHERE filters (books / in-highlighted / text clause).
 *  4. Collapse rows into [BibleSearchFoundVerse] groups (one per Bible verse, with a list of
 *     highlighted words).
 */
class BibleSearchRepository(
    private val moduleDatabaseProvider: SqliteDatabaseProvider,
    private val moduleFileSystem: FileSystem,
    private val dispatcherProvider: DispatcherProvider,
    private val wordsIndex: BibleSearchWordsIndex,
    private val logger: Logger? = null,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    // Resolves a composite module name into its constituent physical modules, iterated in the
    // composite's declared order.
    private val compositeBibleModules: CompositeBibleModules = CompositeBibleModules(),
    // Optional read cache; awaited for eviction before a module database is opened writable.
    private val moduleReadCache: ModuleSqliteReadCache? = null,
) {
    /**
     * Search the Bible module identified by [moduleAbbreviation].
     *
     * @param bookNumbers optional restriction set; null = no restriction.
     * @param inHighlighted only return verses that have a markup highlight.
     * @param matcher segmented [BibleSearchMatcher]; supplies the SQL WHERE clause
     *   fragment via [BibleSearchMatcher.getSqlWhere].
     *   A blank fragment skips the words-index JOIN.
     * @param isCancelled checked before querying and between composite constituents.
     */
    suspend fun search(
        moduleAbbreviation: String,
        bookNumbers: Set<Int>?,
        inHighlighted: Boolean,
        matcher: BibleSearchMatcher,
        isCancelled: () -> Boolean = { false },
        isSpaceSeparated: Boolean = true,
        onBuildingWordsIndex: () -> Unit = {},
        onWordsIndexReady: () -> Unit = {},
    ): List<BibleSearchFoundVerse> = withContext(dispatcherProvider.io) {
        // Polled once here; a plain module is checked again inside withSearchQuerySession, and a
        // composite is checked between constituents.
        if (isCancelled() || matcher.isCancelled()) return@withContext emptyList()
        // A composite module name runs the same query over every constituent physical module
        // in the composite's declared order and merges the results into one list.
        val composite = compositeBibleModules.find(moduleAbbreviation)
        if (composite != null) {
            // The custom book sets are handed to sourceAssignments, which decides which book
            // numbers each constituent source covers.
            val context = compositeBibleModules.customBookSets()
            return@withContext buildList {
                for (source in composite.sourceAssignments(context)) {
                    // Breaking keeps the results already gathered from earlier constituents; it
                    // does not discard them.
                    if (isCancelled() || matcher.isCancelled()) break
                    // A caller restriction is intersected with the books this source covers.
                    val perSourceBooks: Set<Int> =
                        if (bookNumbers == null) source.bookNumbers else source.bookNumbers.intersect(bookNumbers)
                    if (perSourceBooks.isEmpty()) continue // restriction misses this source — skip
                    // Each constituent is queried by its own abbreviation, but the results are
                    // stamped with the composite name.
                    addAll(
                        searchInPhysicalModule(
                            moduleAbbreviation = source.moduleAbbreviation,
                            resultModuleAbbreviation = moduleAbbreviation,
                            bookNumbers = perSourceBooks,
                            inHighlighted = inHighlighted,
                            matcher = matcher,
                            isCancelled = isCancelled,
                            isSpaceSeparated = isSpaceSeparated,
                            onBuildingWordsIndex = onBuildingWordsIndex,
                            onWordsIndexReady = onWordsIndexReady,
                        ),
                    )
                }
            }
        }
        // Plain module: the same name is opened from disk and stamped on the results.
        searchInPhysicalModule(
            moduleAbbreviation = moduleAbbreviation,
            resultModuleAbbreviation = moduleAbbreviation,
            bookNumbers = bookNumbers,
            inHighlighted = inHighlighted,
            matcher = matcher,
            isCancelled = isCancelled,
            isSpaceSeparated = isSpaceSeparated,
            onBuildingWordsIndex = onBuildingWordsIndex,
            onWordsIndexReady = onWordsIndexReady,
        )
    }

    // One physical module's single search query → collapsed verse rows.
    // [moduleAbbreviation] names the module whose files are opened and indexed;
    // [resultModuleAbbreviation] is what each row's nativeReference carries (the composite
    // name when searching a composite, else the physical name itself).
    internal suspend fun searchInPhysicalModule(
        moduleAbbreviation: String,
        resultModuleAbbreviation: String,
        bookNumbers: Set<Int>?,
        inHighlighted: Boolean,
        matcher: BibleSearchMatcher,
        isCancelled: () -> Boolean,
        isSpaceSeparated: Boolean,
        onBuildingWordsIndex: () -> Unit,
        onWordsIndexReady: () -> Unit,
    ): List<BibleSearchFoundVerse> {
        // The filter is written against the words index column, so it is only valid in a query
        // that joins the index table. A blank filter means the query has no text condition, and
        // the index is neither prepared nor attached.
        val sqlTextFilter = matcher.getSqlWhere(BibleSearchWordsIndex.qualifiedColumn("bare_lowercase_words"))
        val needsWordsIndex = sqlTextFilter.isNotBlank()

        // A null session result, meaning cancellation, becomes an empty list through the elvis
        // operator at the end.
        return withSearchQuerySession(
            moduleAbbreviation = moduleAbbreviation,
            isCancelled = isCancelled,
            needsWordsIndex = needsWordsIndex,
            onBuildingWordsIndex = onBuildingWordsIndex,
            onWordsIndexReady = onWordsIndexReady,
        ) { database, markupPresent ->
            val sql = buildSearchSql(
                database = database,
                bookNumbers = bookNumbers,
                inHighlighted = inHighlighted,
                markupPresent = markupPresent,
                needsWordsIndex = needsWordsIndex,
                sqlTextFilter = sqlTextFilter,
            ) ?: return@withSearchQuerySession emptyList()

            // This point is reached only when the module has a books_all or books table; otherwise
            // the block has already returned an empty list without querying.
            val rows = database.query(sql)
            // Rows are stamped with resultModuleAbbreviation, not the module that was opened.
            collapseRows(
                moduleAbbreviation = resultModuleAbbreviation,
                rows = rows,
                markupPresent = markupPresent,
                isSpaceSeparated = isSpaceSeparated,
            )
        } ?: emptyList()
    }

    /**
     * The steps run in a fixed order: ensure the index, check cancellation, take the sync hold,
     * await cache eviction, open, attach, run the block, then detach and close. Returns null when
     * cancelled before the block runs. Any failure reaches the caller as BibleSearchException,
     * except coroutine cancellation.
     */
    private suspend fun <T> withSearchQuerySession(
        moduleAbbreviation: String,
        isCancelled: () -> Boolean,
        needsWordsIndex: Boolean,
        onBuildingWordsIndex: () -> Unit = {},
        onWordsIndexReady: () -> Unit = {},
        block: suspend (WritableSqliteDatabase, markupPresent: Boolean) -> T,
    ): T? {
        if (needsWordsIndex) {
            when (
                val ensured = wordsIndex.ensureReady(
                    moduleAbbreviation = moduleAbbreviation,
                    isCancelled = isCancelled,
                    onBuilding = onBuildingWordsIndex,
                )
            ) {
                // The module database has not been opened yet, so returning null here leaves
                // nothing to clean up.
                BibleSearchWordsIndexEnsureResult.Ready -> {
                    // Cancellation may have been requested while the index was being prepared.
                    if (isCancelled()) return null
                    onWordsIndexReady()
                }
                // Index preparation stopped on request, so the search ends quietly with no
                // database opened.
                BibleSearchWordsIndexEnsureResult.Cancelled -> return null
                is BibleSearchWordsIndexEnsureResult.Failed -> {
                    logger?.log(ensured.message)
                    // The failure is logged and rethrown; the runner records it and moves on to
                    // the next module.
                    throw BibleSearchException(ensured.message)
                }
            }
        }
        // This is the last cancellation check before the sync hold is taken and the database is
        // opened.
        if (isCancelled()) return null
        val modulePath = ModuleStorageSchema.moduleDatabasePath(moduleAbbreviation)
        // Hold off sync apply while the module database is open for the search query.
        return syncApplyGate.withSyncApplyHold(modulePath, "module_read") {
            // Wait for any pending cache eviction before opening the module for writing.
            moduleReadCache?.awaitEvictForWritableAccess(modulePath)
            // A null open is turned into an exception thrown before the try, so no database
            // reference is closed in that case.
            val database = moduleDatabaseProvider.openWritableDatabase(modulePath)
                ?: throw BibleSearchException("Could not open module database for $moduleAbbreviation")
            try {
                if (needsWordsIndex) {
                    // This runs only after ensureReady returned Ready, so the index exists when it
                    // is attached to this connection.
                    wordsIndex.attachTo(database, moduleAbbreviation = moduleAbbreviation)
                }
                val markupPath = ModuleStorageSchema.markupDatabasePath(moduleAbbreviation)
                // The same flag drives the ATTACH, the SQL shape and collapseRows, so all three
                // agree on whether columns 5 and 6 exist.
                val markupPresent = moduleFileSystem.exists(markupPath)
                if (markupPresent) {
                    // The markup database is attached under the alias markup, which buildSearchSql
                    // relies on. Its absolute path is passed as a bound parameter.
                    database.execute(
                        "ATTACH DATABASE ? AS markup",
                        listOf(moduleFileSystem.absolutePath(markupPath)),
                    )
                }
                block(database, markupPresent)
            } catch (cause: Throwable) {
                // Cancellation and already-wrapped search errors pass through unchanged. Anything
                // else, such as an SQL error, is logged and wrapped with the module name, so the
                // runner catches a single exception type for module failures.
                when (cause) {
                    is CancellationException, is BibleSearchException -> throw cause
                    else -> {
                        val message = "Search failed for $moduleAbbreviation: ${cause.message.orEmpty()}"
                        logger?.log(message)
                        throw BibleSearchException(message, cause)
                    }
                }
            } finally {
                // Cleanup runs after success, failure and cancellation alike. Detaching markup is
                // attempted even when it was never attached; SQLite rejects that, which is why
                // that call sits inside runCatching.
                if (needsWordsIndex) wordsIndex.detachFrom(database)
                runCatching { database.execute("DETACH DATABASE markup") }
                // The connection is closed only after both detaches.
                database.close()
            }
        }
    }

    private suspend fun buildSearchSql(
        database: WritableSqliteDatabase,
        bookNumbers: Set<Int>?,
        inHighlighted: Boolean,
        markupPresent: Boolean,
        needsWordsIndex: Boolean,
        sqlTextFilter: String,
    ): String? {
        // books_all is preferred over books. A module with neither table gets no query at all, and
        // its search yields an empty list.
        val booksTable = when {
            database.hasTable("books_all") -> "books_all"
            database.hasTable("books") -> "books"
            else -> return null
        }
        // Names the texts table in the schema called search, so the query resolves only while the
        // words index is attached under that name.
        val textsTable = "search.texts"
        val qBookNumber = BibleSearchWordsIndex.qualifiedColumn("book_number")
        val qChapter = BibleSearchWordsIndex.qualifiedColumn("chapter")
        val qVerse = BibleSearchWordsIndex.qualifiedColumn("verse")

        val select = buildString {
            append(
                "SELECT " +
                    "verses.book_number, verses.chapter, verses.verse, verses.text, " +
                    "b.short_name AS book",
            )
            // Adds columns 5 (word number) and 6 (colour index), which collapseRows reads by
            // position.
            if (markupPresent) append(", markup.highlights.word_number, markup.highlights.color_index")
            append(
                """
                 FROM verses
                 INNER JOIN $booksTable AS b ON verses.book_number = b.book_number
                """.trimIndent().let { " $it" },
            )
            // An inner join, so verses with no row in the index table drop out of the results.
            if (needsWordsIndex) append(
                """
                     INNER JOIN $textsTable
                       ON verses.book_number = $qBookNumber
                      AND verses.chapter = $qChapter
                      AND verses.verse = $qVerse
                    """.trimIndent().let { " $it" },
            )
            // A left join keeps verses that have no highlight. A verse with three highlighted
            // words produces three rows, one per highlight.
            if (markupPresent) append(
                """
LEFT JOIN markup.highlights
  ON verses.book_number = markup.highlights.book_number
 AND verses.chapter = markup.highlights.chapter_number
 AND verses.verse = markup.highlights.verse_number
                """.trimIndent().let { " $it" },
            )
        }

        val whereParts = mutableListOf<String>()
        if (bookNumbers != null && bookNumbers.isNotEmpty()) {
            // An empty set is treated like null, meaning no restriction. The numbers are inlined
            // in sorted order, so {40, 1} becomes IN (1,40).
            whereParts += "verses.book_number IN (${bookNumbers.sorted().joinToString(",")})"
        }
        if (sqlTextFilter.isNotBlank()) {
            // The matcher's fragment is wrapped in parentheses so an OR inside it cannot bind
            // across the other AND conditions.
            whereParts += "($sqlTextFilter)"
        }
        // In-highlighted with markup present keeps only rows that joined an actual highlight row.
        if (markupPresent && inHighlighted) {
            whereParts += "markup.highlights.word_number IS NOT NULL"
        } else if (!markupPresent && inHighlighted) {
            // No markup DB → impossible to be in-highlighted.
            whereParts += "verses.book_number < 0"
        }

        return buildString {
            append(select)
            if (whereParts.isNotEmpty()) {
                append(" WHERE ")
                append(whereParts.joinToString(" AND "))
            }
            // Sorting by reference puts all rows of one verse next to each other, which
            // collapseRows depends on. The extra word_number key lists each verse's highlighted
            // words in ascending order.
            append(" ORDER BY verses.book_number, verses.chapter, verses.verse")
            if (markupPresent) append(", markup.highlights.word_number")
        }
    }

    /**
     * Folds runs of rows that share a book, chapter and verse into one result. Example: rows
     * (1,1,1, word 3), (1,1,1, word 7) and (1,1,2, no highlight) yield two verses; the first
     * carries words 3 and 7 and the second none. Grouping relies on rows of one verse being
     * adjacent.
     */
    private fun collapseRows(
        moduleAbbreviation: String,
        rows: List<SqliteRow>,
        markupPresent: Boolean,
        isSpaceSeparated: Boolean,
    ): List<BibleSearchFoundVerse> {
        if (rows.isEmpty()) return emptyList()

        val out = mutableListOf<BibleSearchFoundVerse>()
        var currentKey: Triple<Int, Int, Int>? = null
        var verseText = ""
        var bookShortName = ""
        var highlighted = mutableListOf<BibleSearchHighlightedWord>()

        // Does nothing before the first row has set a key; otherwise it emits the verse
        // accumulated so far.
        fun flush() {
            val key = currentKey ?: return
            out += BibleSearchFoundVerse(
                reference = BibleReferenceNative(
                    bookNumber = key.first,
                    chapterNumber = key.second,
                    verseNumber = key.third,
                    moduleAbbreviation = moduleAbbreviation,
                ),
                bookShortName = bookShortName,
                verseText = verseText,
                highlightedWords = highlighted.toList(),
                isSpaceSeparated = isSpaceSeparated,
            )
            // The emitted verse keeps a copy of the list, and a fresh list then starts collecting
            // the next verse's highlights.
            highlighted = mutableListOf()
        }

        rows.forEach { row ->
            val book = row.intAt(0)
            val chapter = row.intAt(1)
            val verse = row.intAt(2)
            val key = Triple(book, chapter, verse)
            if (currentKey != key) {
                flush()
                currentKey = key
                // Text and book short name come from the first row of each group, and the text is
                // trimmed. Later rows of the same verse contribute only highlight columns.
                verseText = row.stringAt(3).trim()
                bookShortName = row.stringAt(4)
            }
            if (markupPresent) {
                // Only word numbers above zero become highlighted words; other values add nothing.
                val wordNumber = row.intAt(5)
                val colorIndex = row.intAt(6)
                if (wordNumber > 0) {
                    highlighted += BibleSearchHighlightedWord(
                        wordNumber = wordNumber,
                        highlight = BibleWordHighlight(colorIndexValue = colorIndex),
                    )
                }
            }
        }
        // Emits the last verse, which no key change would otherwise flush.
        flush()
        return out
    }
}
