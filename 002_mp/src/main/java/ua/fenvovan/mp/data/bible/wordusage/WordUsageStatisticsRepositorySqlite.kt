/*
 * Reads verse text and word-form rows from per-module SQLite files to feed word usage statistics.
 * physicalReads turns the selected abbreviation into physical module and book-filter pairs,
 * splitting a composite module into its sources. All database access goes through
 * withModuleDatabase, which holds the sync-apply gate for the path, opens the file read-only, runs
 * the block and closes it. The streaming methods return false when cancelled or when a database
 * cannot be opened, and true once every read finishes, including when a table is absent.
 */
package ua.fenvovan.mp.data.bible.wordusage

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageStatisticsRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * SQLite-backed Word Usage statistics data source.
 */
class WordUsageStatisticsRepositorySqlite(
    private val databaseProvider: SqliteDatabaseProvider,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dictionaryRepository: DictionaryRepository,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val compositeBibleModules: CompositeBibleModules = CompositeBibleModules(),
) : WordUsageStatisticsRepository {

    /**
     * Sums COUNT(*) over each physical module. A module whose database fails to open or lacks the
     * verses table adds 0, so a blank abbreviation gives 0.
     */
    override suspend fun countVerses(moduleAbbreviation: String, bookNumbers: Set<Int>?): Int {
        var total = 0
        for ((physicalModule, physicalBooks) in physicalReads(moduleAbbreviation, bookNumbers)) {
            total += withModuleDatabase(ModuleStorageSchema.moduleDatabasePath(physicalModule)) { db ->
                if (!db.hasTable(TABLE_VERSES)) return@withModuleDatabase 0
                db.query("SELECT COUNT(*) FROM $TABLE_VERSES${physicalBooks.booksWhere()}")
                    .singleOrNull()
                    ?.intAt(0)
                    ?: 0
            } ?: 0
        }
        return total
    }

    /**
     * Visits modules in the order physicalReads returns them, with rows sorted by book, chapter
     * and verse inside each module. Cancellation is checked before each module and before each
     * row.
     */
    override suspend fun forEachVerse(
        moduleAbbreviation: String,
        bookNumbers: Set<Int>?,
        isCancelled: () -> Boolean,
        onVerse: (bookNumber: Int, text: String) -> Unit,
    ): Boolean {
        physicalReads(moduleAbbreviation, bookNumbers).forEach { (physicalModule, physicalBooks) ->
            if (isCancelled()) return false
            // A null from withModuleDatabase means the database could not be opened, and that
            // counts as an incomplete read rather than an empty one.
            val completed = withModuleDatabase(ModuleStorageSchema.moduleDatabasePath(physicalModule)) { db ->
                if (!db.hasTable(TABLE_VERSES)) return@withModuleDatabase true
                var cancelled = false
                db.forEachRow(
                    "SELECT book_number, text FROM $TABLE_VERSES${physicalBooks.booksWhere()} " +
                        "ORDER BY book_number, chapter, verse",
                ) { row ->
                    if (isCancelled()) {
                        cancelled = true
                        // Returning false makes forEachRow stop early, and the flag carries the
                        // cancellation out of the row callback.
                        false
                    } else {
                        onVerse(row.intAt(0), row.stringAt(1))
                        true
                    }
                }
                !cancelled
            } ?: false
            if (!completed) return false
        }
        return true
    }

    /**
     * Returns (module, books) pairs, where a null set means all books; a non-composite name passes
     * through with the caller's filter unchanged. Example: a composite with source A covering
     * {1,2,3} and B covering {40}, asked for {2,40,41}, yields [(A,{2}), (B,{40})].
     */
    private fun physicalReads(
        moduleAbbreviation: String,
        bookNumbers: Set<Int>?,
    ): List<Pair<String, Set<Int>?>> {
        val selected = moduleAbbreviation.trim()
        if (selected.isEmpty()) return emptyList()
        val composite = compositeBibleModules.find(selected) ?: return listOf(selected to bookNumbers)
        return composite.sourceAssignments(compositeBibleModules.customBookSets())
            .mapNotNull { assignment ->
                val books = bookNumbers
                    ?.let { selectedBooks -> assignment.bookNumbers.intersect(selectedBooks) }
                    ?: assignment.bookNumbers
                // A source whose intersection with the requested books is empty is dropped, so its
                // database is never opened.
                if (books.isEmpty()) null else assignment.moduleAbbreviation to books
            }
    }

    /**
     * Picks the first installed dictionary that provides word forms for a whole language and whose
     * language matches case-insensitively. A failing catalog listing is treated as no
     * dictionaries, giving null.
     */
    override suspend fun findWordFormsDictionary(language: String): String? {
        val normalizedLanguage = language.trim()
        if (normalizedLanguage.isEmpty()) return null
        val installedDictionaries = runCatching {
            DictionaryModuleCatalog
                .listInstalledDictionaries(moduleCatalogRepository, dictionaryRepository)
        }.getOrDefault(emptyList())
        return installedDictionaries.firstOrNull { dictionary ->
            dictionary.providesWordFormsForWholeLanguage &&
                dictionary.language.equals(normalizedLanguage, ignoreCase = true)
        }?.abbreviation
    }

    override suspend fun countWordForms(dictionaryAbbreviation: String): Int {
        return withModuleDatabase(ModuleStorageSchema.dictionaryDatabasePath(dictionaryAbbreviation)) { db ->
            if (!db.hasTable(TABLE_WORDS)) return@withModuleDatabase 0
            db.query("SELECT COUNT(*) FROM $TABLE_WORDS").singleOrNull()?.intAt(0) ?: 0
        } ?: 0
    }

    override suspend fun forEachWordForm(
        dictionaryAbbreviation: String,
        isCancelled: () -> Boolean,
        onWordForm: (variation: String, standardForm: String, generic: Boolean) -> Unit,
    ): Boolean {
        return withModuleDatabase(ModuleStorageSchema.dictionaryDatabasePath(dictionaryAbbreviation)) { db ->
            if (!db.hasTable(TABLE_WORDS)) return@withModuleDatabase true
            val hasBookNumber = db.query("PRAGMA table_info($TABLE_WORDS)")
                .any { it.stringAt(1).lowercase() == "book_number" }
            val sql = if (hasBookNumber) {
                "SELECT variation, standard_form, book_number FROM $TABLE_WORDS"
            } else {
                "SELECT variation, standard_form, 0 FROM $TABLE_WORDS"
            }
            var cancelled = false
            db.forEachRow(sql) { row ->
                if (isCancelled()) {
                    cancelled = true
                    false
                } else {
                    // A book number of 0 or below marks the form as generic rather than tied to
                    // one book.
                    onWordForm(
                        row.stringAt(0),
                        row.stringAt(1),
                        row.intAt(2) <= 0,
                    )
                    true
                }
            }
            !cancelled
        } ?: false
    }

    private suspend fun <T> withModuleDatabase(
        path: String,
        block: suspend (SqliteDatabase) -> T,
    ): T? {
        // The hold, tagged "module_read", spans open, block and close. The result is null when the
        // provider returns no database.
        return syncApplyGate.withSyncApplyHold(path, "module_read") {
            val db = databaseProvider.openReadOnlyDatabase(path) ?: return@withSyncApplyHold null
            try {
                block(db)
            } finally {
                db.close()
            }
        }
    }

    /**
     * Matches the table name case-insensitively through sqlite_master, passing it as a bound
     * parameter.
     */
    private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean {
        return query(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
            listOf(tableName),
        ).isNotEmpty()
    }

    private fun Set<Int>?.booksWhere(): String {
        if (this == null) return ""
        // Inlines the sorted ints after a leading space so the clause can follow the table name
        // directly. For example, {3,1} gives " WHERE book_number IN (1,3)".
        return " WHERE book_number IN (${sorted().joinToString(",")})"
    }

    private companion object {
        const val TABLE_VERSES = "verses"
        const val TABLE_WORDS = "words"
    }
}
