/*
 * Finds the verses of Bible module SQLite databases that match a set of Strong number topics and
 * returns them as rows with book short names. A composite module is split into its physical source
 * modules, and each source is queried only for its own books. Each physical query gets its WHERE
 * clause from StrongNumberUsageQuery and reads the database under a SyncApplyGate hold. A null
 * result means the search was cancelled or a database could not be opened, while an empty list
 * means nothing could match.
 */
package ua.fenvovan.mp.data.bible.strong

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageRepository
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageVerseRow
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

class StrongNumberUsageRepositorySqlite(
    private val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val compositeBibleModules: CompositeBibleModules = CompositeBibleModules(),
) : StrongNumberUsageRepository {
    /**
     * A blank abbreviation gives an empty list; any null from a source stops the whole search with
     * null.
     */
    override suspend fun fetchHits(
        moduleAbbreviation: String,
        topics: List<String>,
        bookSetNumbers: Set<Int>?,
        moduleInfo: BibleModuleInfo?,
        combineWithAnd: Boolean,
        isCancelled: () -> Boolean,
    ): List<StrongNumberUsageVerseRow>? {
        val normalizedModuleAbbreviation = moduleAbbreviation.trim()
        if (normalizedModuleAbbreviation.isBlank()) return emptyList()
        val composite = compositeBibleModules.find(normalizedModuleAbbreviation)
        if (composite != null) {
            // A composite module is searched source by source, limited to the books each source covers.
            val customBookSets = compositeBibleModules.customBookSets()
            val rows = mutableListOf<StrongNumberUsageVerseRow>()
            composite.sourceAssignments(customBookSets).forEach { assignment ->
                if (isCancelled()) return null
                // With requested books {1, 40} and a source covering 1..39, only {1} is searched;
                // a null request searches all of the source's books.
                val sourceBookNumbers = bookSetNumbers?.let { requestedBooks ->
                    assignment.bookNumbers.intersect(requestedBooks)
                } ?: assignment.bookNumbers
                if (sourceBookNumbers.isEmpty()) return@forEach
                // The prefix comes from the first book the source covers, not from the filtered
                // set, so one prefix applies to the whole source.
                val prefix = moduleInfo
                    ?.forBook(assignment.bookNumbers.first())
                    ?.strongNumbersPrefix
                fetchHitsInPhysicalModule(
                    moduleAbbreviation = assignment.moduleAbbreviation,
                    topics = topics,
                    bookSetNumbers = sourceBookNumbers,
                    strongNumbersPrefix = prefix,
                    combineWithAnd = combineWithAnd,
                    isCancelled = isCancelled,
                )?.let(rows::addAll) ?: return null
            }
            // Rows keep source order, and each source's rows are sorted by book, chapter and
            // verse, but the combined list is only sorted if the sources cover books in ascending
            // order.
            return rows
        }
        return fetchHitsInPhysicalModule(
            moduleAbbreviation = normalizedModuleAbbreviation,
            topics = topics,
            bookSetNumbers = bookSetNumbers,
            strongNumbersPrefix = moduleInfo?.strongNumbersPrefix,
            combineWithAnd = combineWithAnd,
            isCancelled = isCancelled,
        )
    }

    private suspend fun fetchHitsInPhysicalModule(
        moduleAbbreviation: String,
        topics: List<String>,
        bookSetNumbers: Set<Int>?,
        strongNumbersPrefix: String?,
        combineWithAnd: Boolean,
        isCancelled: () -> Boolean,
    ): List<StrongNumberUsageVerseRow>? {
        val normalizedModuleAbbreviation = moduleAbbreviation.trim()
        if (normalizedModuleAbbreviation.isBlank()) return emptyList()

        val whereClause = StrongNumberUsageQuery.buildWhereClause(
            topics = topics,
            bookSetNumbers = bookSetNumbers,
            strongNumbersPrefix = strongNumbersPrefix,
            combineWithAnd = combineWithAnd,
        ) ?: return emptyList()
        if (isCancelled()) return null

        val databasePath = ModuleStorageSchema.moduleDatabasePath(normalizedModuleAbbreviation)
        // The hold covers opening, reading and closing, so the "module_read" label spans the whole
        // database access for this path.
        return syncApplyGate.withSyncApplyHold(databasePath, "module_read") {
            // A database that cannot be opened returns null, the same result as cancellation.
            val database = databaseProvider.openReadOnlyDatabase(databasePath) ?: return@withSyncApplyHold null
            try {
                if (isCancelled()) {
                    return@withSyncApplyHold null
                }
                // A database with no verses table is treated as having no hits rather than as a
                // failure.
                if (!database.hasTable("verses")) return@withSyncApplyHold emptyList()

                val bookShortNames = database.loadBookShortNames()
                val sql = """
                    SELECT book_number, chapter, verse, text
                    FROM verses
                    WHERE $whereClause
                    ORDER BY book_number, chapter, verse
                """.trimIndent()

                var cancelled = false
                val rows = mutableListOf<StrongNumberUsageVerseRow>()
                // Returning false from the callback stops the row loop; the flag records that the
                // stop came from cancellation.
                database.forEachRow(sql) { row ->
                    if (isCancelled()) {
                        cancelled = true
                        return@forEachRow false
                    }
                    val bookNumber = row.intAt(0)
                    val chapter = row.intAt(1)
                    val verse = row.intAt(2)
                    // Books missing from the books table fall back to their number, so book 40
                    // with no name shows as "40".
                    val shortName = bookShortNames[bookNumber] ?: bookNumber.toString()
                    rows += StrongNumberUsageVerseRow(
                        bookNumber = bookNumber,
                        chapterNumber = chapter,
                        verseNumber = verse,
                        bookShortName = shortName,
                        verseText = row.stringAt(3),
                    )
                    true
                }
                // Rows already read are dropped on cancellation so callers never get a partial
                // result.
                if (cancelled) null else rows
            } finally {
                // Closing in finally runs on every exit, including the early returns inside the
                // try.
                database.close()
            }
        }
    }
}

internal suspend fun SqliteDatabase.hasTable(tableName: String): Boolean {
    // Single quotes are doubled for the SQL literal, so a name such as a'b becomes 'a''b'.
    val escapedTableName = tableName.replace("'", "''")
    var found = false
    forEachRow("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = '$escapedTableName' LIMIT 1") {
        found = true
        // Returning false stops after the first row, because one row is enough to prove the table
        // exists.
        false
    }
    return found
}

internal suspend fun SqliteDatabase.loadBookShortNames(): Map<Int, String> {
    if (!hasTable("books")) return emptyMap()
    val shortNames = mutableMapOf<Int, String>()
    forEachRow(
        """
        SELECT book_number, short_name, long_name
        FROM books
        ORDER BY book_number
        """.trimIndent(),
    ) { row ->
        val bookNumber = row.intAt(0)
        // A blank short name falls back to the long name, and a blank long name falls back to the
        // book number.
        val shortName = row.stringAt(1).orEmpty().ifBlank { row.stringAt(2).orEmpty() }
        shortNames[bookNumber] = shortName.ifBlank { bookNumber.toString() }
        true
    }
    return shortNames
}
