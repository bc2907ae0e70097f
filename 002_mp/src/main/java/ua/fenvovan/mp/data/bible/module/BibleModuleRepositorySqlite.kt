/*
 * Reads installed Bible modules stored as SQLite database files. It lists module abbreviations
 * from the file names and answers queries for module info, content features, book descriptors,
 * chapters, verses, reference bounds, introductions and morphology data. Every database read goes
 * through withDatabase, which borrows the module's database from ModuleSqliteReadCache by its
 * storage path, and callers turn a null result into an empty default. Module info and content
 * features are remembered in two maps guarded by one mutex, and info is also backed by an optional
 * on-disk metadata cache. invalidateCachedModuleMetadata clears both layers. Modules differ in
 * schema, so tables and columns are probed before the queries are built, and top-level helpers
 * detect text features in verse strings.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.loading.BibleChapterRetrievalPrioritizer
import ua.fenvovan.mp.domain.bible.module.BibleModuleBookDescriptor
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapterLoad
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleReferenceBounds
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleVerse
import ua.fenvovan.mp.domain.bible.reference.BibleBookChapter
import ua.fenvovan.mp.domain.bible.structure.BibleBookChapterOrder
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.dictionary.MorphologyModuleData
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.bible.content.BibleModuleVerseTextTags
import ua.fenvovan.mp.domain.bible.content.containsParagraphBreakMarker

/**
 * When no read cache is passed in, the default one is built from the same database provider and
 * sync gate, so reads honour that gate.
 */
class BibleModuleRepositorySqlite(
    private val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val readCache: ModuleSqliteReadCache = ModuleSqliteReadCache(databaseProvider, syncApplyGate),
    private val modulesMetadataCache: InstalledModulesMetadataCache? = null,
    private val logger: Logger? = null,
) : BibleModuleRepository {
    /**
     * Guards both metadata maps below. Database reads happen outside this lock, so the lock is
     * held only for map access.
     */
    private val metadataMutex = Mutex()
    /**
     * A key mapped to null records that a lookup already found no info, so the database is not
     * reopened for that module until invalidation.
     */
    private val infoByAbbreviation = mutableMapOf<String, BibleModuleInfo?>()
    /**
     * Only non-null results are stored here, so a module without features is queried again on
     * every call.
     */
    private val contentFeaturesByAbbreviation = mutableMapOf<String, BibleModuleContentFeatures>()

    override suspend fun listModuleAbbreviations(): List<String> {
        // Paths that are not Bible database file names map to null and are dropped. The rest are
        // sorted ignoring case, so "kjv" and "ASV" come out as ASV, kjv.
        return databaseProvider.listDatabaseFilePaths("modules")
            .mapNotNull { it.moduleAbbreviationFromBibleDatabasePath() }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
    }

    override suspend fun loadInfo(moduleAbbreviation: String): BibleModuleInfo? {
        // Surrounding whitespace is trimmed so " KJV " and "KJV" share one cache entry; a blank
        // name returns null without touching any cache.
        val normalizedAbbreviation = moduleAbbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return null
        metadataMutex.withLock {
            // The key is tested with `in` rather than a null check on get, so a remembered null is
            // returned directly instead of triggering another lookup.
            if (normalizedAbbreviation in infoByAbbreviation) {
                return infoByAbbreviation[normalizedAbbreviation]
            }
        }
        // A hit in the on-disk cache is copied into memory and returned without opening the module
        // database.
        val diskCached = modulesMetadataCache?.findBible(normalizedAbbreviation)?.toBibleModuleInfo()
        if (diskCached != null) {
            metadataMutex.withLock { infoByAbbreviation[normalizedAbbreviation] = diskCached }
            return diskCached
        }
        // The lock is released during this read, so two concurrent first calls may both query the
        // database; the later store simply overwrites the earlier one.
        val info = withDatabase(normalizedAbbreviation) { database ->
            loadInfoLoaded(database)
        }
        // A null result is stored too, which makes later calls return null straight from memory.
        metadataMutex.withLock { infoByAbbreviation[normalizedAbbreviation] = info }
        // Only real info is written to the on-disk cache, and a failure there is logged rather
        // than thrown, so the caller still gets the loaded value.
        if (info != null) {
            runCatching {
                modulesMetadataCache?.putBibleInfo(normalizedAbbreviation, info)
            }.onFailure { error ->
                logger?.log("Failed to update modules cache for $normalizedAbbreviation: ${error.message.orEmpty()}")
            }
        }
        return info
    }

    override suspend fun loadContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures? {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return null
        metadataMutex.withLock {
            contentFeaturesByAbbreviation[normalizedAbbreviation]?.let { return it }
        }
        // When the database yields nothing, the method returns null before storing anything, which
        // leaves the cache without an entry.
        val features = withDatabase(normalizedAbbreviation) { database ->
            loadContentFeaturesFromDatabase(database)
        } ?: return null
        metadataMutex.withLock { contentFeaturesByAbbreviation[normalizedAbbreviation] = features }
        return features
    }

    /**
     * Answers only from memory and never opens a database; the result is null until
     * loadContentFeatures has stored features for this module.
     */
    override suspend fun peekCachedContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures? {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return null
        return metadataMutex.withLock { contentFeaturesByAbbreviation[normalizedAbbreviation] }
    }

    override suspend fun invalidateCachedModuleMetadata() {
        metadataMutex.withLock {
            infoByAbbreviation.clear()
            contentFeaturesByAbbreviation.clear()
        }
        // The in-memory maps are cleared first. A failure to clear the disk cache is only logged,
        // so the in-memory part of the invalidation still stands.
        runCatching { modulesMetadataCache?.clear() }
            .onFailure { error -> logger?.log("Failed to clear modules cache: ${error.message.orEmpty()}") }
    }

    override suspend fun loadMorphologyModuleData(moduleAbbreviation: String): MorphologyModuleData {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        // A blank name or a missing database both give MorphologyModuleData.EMPTY rather than
        // null.
        if (normalizedAbbreviation.isEmpty()) return MorphologyModuleData.EMPTY
        return withDatabase(normalizedAbbreviation) { database ->
            loadMorphologyModuleData(database)
        } ?: MorphologyModuleData.EMPTY
    }

    override suspend fun loadIntroduction(moduleAbbreviation: String, bookNumber: Int): String? {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return null
        // Blank text from either source ends up as null: the introduction is filtered before the
        // fallback is tried, and the outer takeIf filters the Scripture fallback.
        return withDatabase(normalizedAbbreviation) { database ->
            // The introductions table first; else the verse 0:0 text where the module has it.
            ua.fenvovan.mp.data.bible.module.loadIntroduction(database, bookNumber)?.takeIf { it.isNotBlank() }
                ?: database.takeIf { "scripture" in it.tableColumns("verses") }?.getStringOrNull(
                    "SELECT Scripture FROM verses WHERE book_number = ? AND chapter = 0 AND verse = 0",
                    bookNumber.toString(),
                )
        }?.takeIf { it.isNotBlank() }
    }

    /**
     * Unlike the other metadata loaders, the abbreviation is passed through untrimmed. The
     * books_all table is tried first, and the books table only when that gives no row.
     */
    override suspend fun loadBookDescriptor(moduleAbbreviation: String, bookNumber: Int): BibleModuleBookDescriptor? =
        withDatabase(moduleAbbreviation) { database ->
            database.loadBookDescriptorFromBooksAll(bookNumber)
                ?: database.loadBookDescriptorFromBooks(bookNumber)
        }

    override suspend fun listBookDescriptors(moduleAbbreviation: String): List<BibleModuleBookDescriptor> =
        withDatabase(moduleAbbreviation) { database ->
            database.listBookDescriptors()
        } ?: emptyList()

    override suspend fun loadChapterNumbers(moduleAbbreviation: String, bookNumber: Int): List<Int> =
        withDatabase(moduleAbbreviation) { database ->
            database.loadChapterNumbers(bookNumber)
        } ?: emptyList()

    override suspend fun loadVerseNumbers(moduleAbbreviation: String, bookNumber: Int, chapterNumber: Int): List<Int> =
        withDatabase(moduleAbbreviation) { database ->
            database.loadVerseNumbers(bookNumber, chapterNumber)
        } ?: emptyList()

    override suspend fun loadVersesByNativeRange(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumberStart: Int,
        verseNumberEnd: Int,
    ): List<BibleModuleVerse> {
        // A non-positive book, chapter or start verse returns an empty list without opening the
        // database.
        if (bookNumber <= 0 || chapterNumber <= 0 || verseNumberStart <= 0) return emptyList()
        // An end before the start is raised to the start, so a request for verses 5 to 2 becomes
        // 5..5 and returns at most one verse.
        val effectiveEnd = verseNumberEnd.coerceAtLeast(verseNumberStart)
        return withDatabase(moduleAbbreviation) { database ->
            database.loadVersesByNativeRange(bookNumber, chapterNumber, verseNumberStart, effectiveEnd)
        } ?: emptyList()
    }

    override suspend fun loadVerseTextsByNativeKeys(
        moduleAbbreviation: String,
        keys: Collection<NativeVerseKey>,
    ): Map<NativeVerseKey, String> {
        // Keys are deduplicated after the storage mapping, so inputs that map to the same storage
        // key are queried once. Keys with a non-positive part are dropped.
        val uniqueKeys = keys
            .map(NativeVerseKey::forStorageLookup)
            .filter { it.bookNumber > 0 && it.chapterNumber > 0 && it.verseNumber > 0 }
            .distinct()
        if (uniqueKeys.isEmpty()) return emptyMap()
        return withDatabase(moduleAbbreviation) { database ->
            if (!database.hasTable("verses")) return@withDatabase emptyMap<NativeVerseKey, String>()
            val result = mutableMapOf<NativeVerseKey, String>()
            // Each key binds three parameters, so a chunk holds at most 333 keys; for example, 700
            // keys run as three queries of 333, 333 and 34 keys.
            uniqueKeys.forEachChunkOfBoundedParameters(parametersPerKey = 3) { chunk ->
                val predicate = chunk.joinToString(separator = " OR ") {
                    "(book_number = ? AND chapter = ? AND verse = ?)"
                }
                // Parameters are flattened in the same book, chapter, verse order as the
                // placeholders in each OR group.
                val parameters = chunk.flatMap { nativeKey ->
                    listOf(
                        nativeKey.bookNumber.toString(),
                        nativeKey.chapterNumber.toString(),
                        nativeKey.verseNumber.toString(),
                    )
                }
                val sql = """
                    SELECT book_number, chapter, verse, text
                    FROM verses
                    WHERE $predicate
                """.trimIndent()
                // Result keys are rebuilt from the row values, so a requested key with no matching
                // row is simply absent from the map.
                database.query(sql, parameters).forEach { row ->
                    result[NativeVerseKey(
                        bookNumber = row.intAt(0),
                        chapterNumber = row.intAt(1),
                        verseNumber = row.intAt(2),
                    )] = row.stringAt(3)
                }
            }
            result
        } ?: emptyMap()
    }

    override suspend fun loadReferenceBounds(moduleAbbreviation: String): BibleModuleReferenceBounds =
        withDatabase(moduleAbbreviation) { database ->
            database.loadReferenceBounds()
        } ?: BibleModuleReferenceBounds(emptyMap(), emptyMap())

    override suspend fun loadChaptersAround(
        moduleAbbreviation: String,
        bookNumber: Int,
        currentChapterNumber: Int,
        beforeChapterLoad: suspend (Int) -> Unit,
        retrievalPrioritizer: BibleChapterRetrievalPrioritizer?,
    ): BibleModuleChapterLoad {
        // The chapter list and the book's highest verse number are read in one database session.
        // The maximum is queried only when the book has chapters.
        val (chapterNumbers, maxVerseNumberInBook) = withDatabase(moduleAbbreviation) { database ->
            val chapterNumbers = database.loadChapterNumbers(bookNumber)
            val maxVerse = if (chapterNumbers.isEmpty()) {
                0
            } else {
                database.loadMaxVerseNumberInBook(bookNumber)
            }
            chapterNumbers to maxVerse
        } ?: (emptyList<Int>() to 0)
        // A book with no chapters, or a module whose database gives no result, yields an empty
        // chapter list, an empty flow and a max verse of 0.
        if (chapterNumbers.isEmpty()) {
            return BibleModuleChapterLoad(emptyList(), emptyFlow(), 0)
        }
        // The order is computed from the chapter list once, before the flow is collected; each
        // collection copies it into its own mutable list.
        val loadOrder = BibleBookChapterOrder(chapterNumbers)
            .outwardOf(currentChapterNumber)
        return BibleModuleChapterLoad(
            chapterNumbers,
            flow {
                val remaining = loadOrder.toMutableList()
                while (remaining.isNotEmpty()) {
                    // A chapter requested through the prioritizer goes next; otherwise the load
                    // order is followed.
                    val chapterNumber = retrievalPrioritizer?.pollFrom(remaining) ?: remaining.removeAt(0)
                    // The callback runs before every read, even for a chapter that then returns no
                    // verses and is not emitted.
                    beforeChapterLoad(chapterNumber)
                    // Each chapter is read in its own withDatabase call, and a chapter with no
                    // verses, or with no database result, emits nothing.
                    withDatabase(moduleAbbreviation) { database ->
                        database.loadChapter(bookNumber, chapterNumber)
                    }?.let { emit(it) }
                }
            },
            maxVerseNumberInBook,
        )
    }

    override suspend fun loadChapters(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: Collection<Int>,
    ): List<BibleModuleChapter> {
        // Non-positive, duplicate and unordered input is normalised first, so [3, 0, 2, 3] loads
        // chapters 2 and 3 in that order.
        val chapterNumbersToLoad = chapterNumbers
            .filter { it > 0 }
            .distinct()
            .sorted()
        if (chapterNumbersToLoad.isEmpty()) return emptyList()
        // All requested chapters are read in one database session, and chapters without verses are
        // left out of the result.
        return withDatabase(moduleAbbreviation) { database ->
            chapterNumbersToLoad.mapNotNull { chapterNumber ->
                database.loadChapter(bookNumber, chapterNumber)
            }
        } ?: emptyList()
    }

    /**
     * Keeps this Bible module's database held in the read cache until [releaseReadSession] is called.
     */
    override suspend fun retainReadSession(moduleAbbreviation: String): Boolean {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return false
        // Returns the read cache's answer. Each successful retain is meant to be paired with
        // releaseReadSession for the same abbreviation, which derives the same path.
        return readCache.retain(ModuleStorageSchema.moduleDatabasePath(normalizedAbbreviation))
    }

    override suspend fun releaseReadSession(moduleAbbreviation: String) {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return
        readCache.release(ModuleStorageSchema.moduleDatabasePath(normalizedAbbreviation))
    }

    /**
     * Every database read in this class funnels through here. The path is derived from the
     * abbreviation exactly as given, and a null from the read cache passes straight through.
     */
    internal suspend fun <T> withDatabase(
        moduleAbbreviation: String,
        block: suspend (SqliteDatabase) -> T,
    ): T? = readCache.use(
        ModuleStorageSchema.moduleDatabasePath(moduleAbbreviation),
        block,
    )

    private suspend fun SqliteDatabase.listBookDescriptors(): List<BibleModuleBookDescriptor> {
        val schemaProbe = SqliteSchemaProbe(this)
        // books_all is preferred only when it yields at least one descriptor; an empty or unusable
        // books_all falls through to the books table.
        if (schemaProbe.hasTable("books_all")) {
            val fromBooksAll = listBookDescriptorsFromBooksAll(schemaProbe)
            if (fromBooksAll.isNotEmpty()) return fromBooksAll
        }
        if (!schemaProbe.hasTable("books")) return emptyList()
        return listBookDescriptorsFromBooks(schemaProbe)
    }

    /**
     * Verses come back in ascending verse order. An empty chapter gives null rather than a chapter
     * with no verses.
     */
    internal suspend fun SqliteDatabase.loadChapter(bookNumber: Int, chapterNumber: Int): BibleModuleChapter? {
        val verses = query(
            "SELECT verse, text FROM verses WHERE book_number = ? AND chapter = ? ORDER BY verse",
            listOf(bookNumber.toString(), chapterNumber.toString()),
        ).map { row ->
            BibleModuleVerse(
                verseNumber = row.intAt(0),
                text = row.stringAt(1),
            )
        }

        return if (verses.isEmpty()) null else BibleModuleChapter(chapterNumber, verses)
    }

    /**
     * Chapter numbers are distinct and ascending; a missing verses table gives an empty list.
     */
    private suspend fun SqliteDatabase.loadChapterNumbers(bookNumber: Int): List<Int> {
        if (!hasTable("verses")) return emptyList()
        return query(
            "SELECT DISTINCT chapter FROM verses WHERE book_number = ? ORDER BY chapter",
            listOf(bookNumber.toString()),
        ).map { it.intAt(0) }
    }

    private suspend fun SqliteDatabase.loadMaxVerseNumberInBook(bookNumber: Int): Int {
        if (!hasTable("verses")) return 0
        val sql = """
            SELECT MAX(verse)
            FROM verses
            WHERE book_number = ? AND verse IS NOT NULL
        """.trimIndent()
        val rows = query(sql, listOf(bookNumber.toString()))
        // When no row is returned the result is 0, which loadChaptersAround passes on as the
        // book's max verse.
        return rows.firstOrNull()?.intAt(0) ?: 0
    }

    private suspend fun SqliteDatabase.loadVerseNumbers(bookNumber: Int, chapterNumber: Int): List<Int> {
        if (!hasTable("verses")) return emptyList()
        return query(
            """
            SELECT DISTINCT verse
            FROM verses
            WHERE book_number = ? AND chapter = ?
            ORDER BY verse
            """.trimIndent(),
            listOf(bookNumber.toString(), chapterNumber.toString()),
        ).map { it.intAt(0) }
    }

    private suspend fun SqliteDatabase.loadVersesByNativeRange(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumberStart: Int,
        verseNumberEnd: Int,
    ): List<BibleModuleVerse> {
        if (!hasTable("verses")) return emptyList()
        return query(
            """
            SELECT verse, text
            FROM verses
            WHERE book_number = ? AND chapter = ? AND verse BETWEEN ? AND ?
            ORDER BY verse
            """.trimIndent(),
            listOf(
                bookNumber.toString(),
                chapterNumber.toString(),
                verseNumberStart.toString(),
                verseNumberEnd.toString(),
            ),
        ).map { row ->
            BibleModuleVerse(
                verseNumber = row.intAt(0),
                text = row.stringAt(1),
            )
        }
    }

    /**
     * A module without a verses table gets empty bounds instead of a query error.
     */
    private suspend fun SqliteDatabase.loadReferenceBounds(): BibleModuleReferenceBounds {
        if (!hasTable("verses")) {
            return BibleModuleReferenceBounds(
                maxChapterNumberByBook = emptyMap(),
                maxVerseNumberByBookAndChapter = emptyMap(),
            )
        }

        // Gives the highest chapter number per book, skipping rows where book or chapter is NULL.
        val chapterBounds = query(
            """
            SELECT book_number, MAX(chapter)
            FROM verses
            WHERE book_number IS NOT NULL AND chapter IS NOT NULL
            GROUP BY book_number
            """.trimIndent(),
        ).associate { row ->
            row.intAt(0) to row.intAt(1)
        }

        // Gives the highest verse per book and chapter, keyed by BibleBookChapter; rows with any
        // NULL part are excluded.
        val verseBounds = query(
            """
            SELECT book_number, chapter, MAX(verse)
            FROM verses
            WHERE book_number IS NOT NULL AND chapter IS NOT NULL AND verse IS NOT NULL
            GROUP BY book_number, chapter
            """.trimIndent(),
        ).associate { row ->
            BibleBookChapter(
                bookNumber = row.intAt(0),
                chapterNumber = row.intAt(1),
            ) to row.intAt(2)
        }

        return BibleModuleReferenceBounds(
            maxChapterNumberByBook = chapterBounds,
            maxVerseNumberByBookAndChapter = verseBounds,
        )
    }

    /**
     * Each selected expression is chosen from the columns that actually exist, with empty strings
     * or NULL filling in for missing ones. The query therefore keeps the same four result
     * positions across different books_all layouts.
     */
    private suspend fun SqliteDatabase.loadBookDescriptorFromBooksAll(bookNumber: Int): BibleModuleBookDescriptor? {
        val schemaProbe = SqliteSchemaProbe(this)
        if (!schemaProbe.hasTable("books_all")) return null
        val columns = schemaProbe.columns("books_all")
        if ("book_number" !in columns) return null

        val shortNameSelection = if ("short_name" in columns) "short_name" else "''"
        // The title prefers a title column, falls back to long_name, and otherwise selects an
        // empty string.
        val titleSelection = when {
            "title" in columns -> "title"
            "long_name" in columns -> "long_name"
            else -> "''"
        }
        // Without a long_name column the long name repeats whatever expression was chosen for the
        // title.
        val longNameSelection = if ("long_name" in columns) "long_name" else titleSelection
        val sortingOrderSelection = if ("sorting_order" in columns) "sorting_order" else "NULL"
        // When present, is_present is accepted either as the number 1 or as the text true in any
        // case; other values hide the book.
        val presentClause = if ("is_present" in columns) {
            "AND (is_present = 1 OR lower(CAST(is_present AS TEXT)) = 'true')"
        } else {
            ""
        }

        val sql = """
                SELECT $shortNameSelection, $titleSelection, $longNameSelection, $sortingOrderSelection
                FROM books_all
                WHERE book_number = ?
                $presentClause
            """.trimIndent()

        val row = query(sql, listOf(bookNumber.toString())).firstOrNull() ?: return null
        val shortName = row.stringAt(0)
        val title = row.stringAt(1)
        val longName = row.stringAt(2)
        // Blank names cascade: a blank short name takes the title, and then the long name. For
        // example, short "" and title "Genesis" give short name "Genesis". A non-numeric sorting
        // order becomes null.
        return BibleModuleBookDescriptor(
            bookNumber = bookNumber,
            shortName = shortName.ifBlank { title.ifBlank { longName } },
            title = title.ifBlank { longName },
            longName = longName,
            sortingOrder = row.stringAt(3).toIntOrNull(),
        )
    }

    /**
     * Uses the same column fallbacks and is_present rule as the single-book lookup, but adds
     * book_number as the first result column so each row can be mapped back to its book.
     */
    private suspend fun SqliteDatabase.listBookDescriptorsFromBooksAll(
        schemaProbe: SqliteSchemaProbe,
    ): List<BibleModuleBookDescriptor> {
        val columns = schemaProbe.columns("books_all")
        if ("book_number" !in columns) return emptyList()

        val shortNameSelection = if ("short_name" in columns) "short_name" else "''"
        val titleSelection = when {
            "title" in columns -> "title"
            "long_name" in columns -> "long_name"
            else -> "''"
        }
        val longNameSelection = if ("long_name" in columns) "long_name" else titleSelection
        val sortingOrderSelection = if ("sorting_order" in columns) "sorting_order" else "NULL"
        val whereClause = if ("is_present" in columns) {
            "WHERE is_present = 1 OR lower(CAST(is_present AS TEXT)) = 'true'"
        } else {
            ""
        }

        val sql = """
                SELECT book_number, $shortNameSelection, $titleSelection, $longNameSelection, $sortingOrderSelection
                FROM books_all
                $whereClause
            """.trimIndent()

        // Books sort by sorting order, or by book number where none is given. Both kinds of value
        // share one integer sort key.
        return query(sql).map { row ->
            val bookNumber = row.intAt(0)
            val shortName = row.stringAt(1)
            val title = row.stringAt(2)
            val longName = row.stringAt(3)
            BibleModuleBookDescriptor(
                bookNumber = bookNumber,
                shortName = shortName.ifBlank { title.ifBlank { longName } },
                title = title.ifBlank { longName },
                longName = longName,
                sortingOrder = row.stringAt(4).toIntOrNull(),
            )
        }.sortedBy { it.sortingOrder ?: it.bookNumber }
    }

    /**
     * This query names short_name and long_name directly without probing the columns. The title
     * always equals the long name, and the sorting order is left unset.
     */
    private suspend fun SqliteDatabase.loadBookDescriptorFromBooks(bookNumber: Int): BibleModuleBookDescriptor? {
        if (!hasTable("books")) return null
        val row = query(
            "SELECT short_name, long_name FROM books WHERE book_number = ?",
            listOf(bookNumber.toString()),
        ).firstOrNull() ?: return null
        val shortName = row.stringAt(0)
        val longName = row.stringAt(1)
        return BibleModuleBookDescriptor(
            bookNumber = bookNumber,
            shortName = shortName.ifBlank { longName },
            title = longName,
            longName = longName,
        )
    }

    /**
     * Missing short_name or long_name columns select empty strings, so a blank short name falls
     * back to the long name.
     */
    private suspend fun SqliteDatabase.listBookDescriptorsFromBooks(
        schemaProbe: SqliteSchemaProbe,
    ): List<BibleModuleBookDescriptor> {
        val columns = schemaProbe.columns("books")
        if ("book_number" !in columns) return emptyList()
        val shortNameSelection = if ("short_name" in columns) "short_name" else "''"
        val longNameSelection = if ("long_name" in columns) "long_name" else "''"
        val sortingOrderSelection = if ("sorting_order" in columns) "sorting_order" else "NULL"
        val sql = """
                SELECT book_number, $shortNameSelection, $longNameSelection, $sortingOrderSelection
                FROM books
            """.trimIndent()
        // Uses the same sort rule as the books_all list: the sorting order when present, otherwise
        // the book number.
        return query(sql).map { row ->
            val bookNumber = row.intAt(0)
            val shortName = row.stringAt(1)
            val longName = row.stringAt(2)
            BibleModuleBookDescriptor(
                bookNumber = bookNumber,
                shortName = shortName.ifBlank { longName },
                title = longName,
                longName = longName,
                sortingOrder = row.stringAt(3).toIntOrNull(),
            )
        }.sortedBy { it.sortingOrder ?: it.bookNumber }
    }

}

/**
 * Runs [block] on chunks of keys small enough that the bound parameters of one statement
 * ([parametersPerKey] per key) stay within SQLite's default limit of 999.
 */
private inline fun <T> List<T>.forEachChunkOfBoundedParameters(parametersPerKey: Int, block: (List<T>) -> Unit) {
    // The chunk size is 999 divided by the per-key count, never below 1. A per-key count above 999
    // would otherwise give size 0, which chunked rejects.
    chunked((999 / parametersPerKey).coerceAtLeast(1)).forEach(block)
}

/**
 * Returns whether SQLite table exists.
 */
internal suspend fun SqliteDatabase.hasTable(tableName: String): Boolean =
    query(
        sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        bindArgs = listOf(tableName),
    ).isNotEmpty()

/**
 * Returns lowercase column names for SQLite table.
 */
internal suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> =
    query("PRAGMA table_info(${tableName.sqliteIdentifier()})")
        .map { row -> row.stringAt(1).lowercase() }
        .filter { columnName -> columnName.isNotBlank() }
        .toSet()

/**
 * Extracts module abbreviation from a Bible SQLite database path.
 */
internal fun String.moduleAbbreviationFromBibleDatabasePath(): String? {
    // Both forward and back slashes are treated as separators, so "a/b\\KJV.SQLite3" yields the
    // file name "KJV.SQLite3".
    val fileName = substringAfterLast('/').substringAfterLast('\\')
    if (!ModuleStorageSchema.isBibleModuleDatabaseFileName(fileName)) {
        return null
    }

    // removeSuffix matches ".SQLite3" exactly, including case; a name that is only the suffix
    // leaves a blank string and gives null.
    return fileName.removeSuffix(".SQLite3").takeIf { abbreviation -> abbreviation.isNotBlank() }
}

/**
 * Validates table name for PRAGMA queries, which cannot take bound parameters.
 */
private fun String.sqliteIdentifier(): String {
    require(this.matches(SQLITE_IDENTIFIER)) { "Unsafe SQLite identifier: $this" }
    return this
}

/**
 * Scans verse texts once and sets six flags, each of which only ever turns from false to true. The
 * loop stops early once all six are true.
 */
internal fun List<String>.contentFeatures(language: String?): BibleModuleContentFeatures {
    var hasHighAsciiCharacter = false
    var hasSpaces = false
    // Accents start as true when the first space-separated word of the language is in the list;
    // for example, "pl extra" checks "pl", and a null language starts as false.
    var hasAccents = language?.substringBefore(' ') in LANGUAGES_WITH_ACCENTS
    var hasParagraphNumbers = false
    var hasPeriodsAtSentenceEnd = false
    var hasStrongNumbers = false

    for (verseText in this) {
        if (!hasStrongNumbers && verseText.contains("<S>", ignoreCase = true)) {
            hasStrongNumbers = true
        }

        // Any character above code 127 counts as a high character.
        if (!hasHighAsciiCharacter && verseText.any { it.code > 127 }) {
            hasHighAsciiCharacter = true
        }

        if (!hasAccents && verseText.containsAccent()) {
            hasAccents = true
        }

        if (!hasParagraphNumbers && verseText.containsParagraphBreakMarker()) {
            hasParagraphNumbers = true
        }

        // Spaces and final periods are judged on the text with markup stripped, so tags cannot
        // supply or hide them.
        val plainVerseText = verseText.withoutSpecialMarkers()

        if (!hasSpaces && plainVerseText.contains(" ")) {
            hasSpaces = true
        }

        if (!hasPeriodsAtSentenceEnd && plainVerseText.endsWith(".")) {
            hasPeriodsAtSentenceEnd = true
        }

        if (
            hasHighAsciiCharacter &&
            hasSpaces &&
            hasAccents &&
            hasParagraphNumbers &&
            hasPeriodsAtSentenceEnd &&
            hasStrongNumbers
        ) {
            break
        }
    }

    return BibleModuleContentFeatures(
        hasHighAsciiCharacter,
        hasSpaces,
        hasAccents,
        hasParagraphNumbers,
        hasPeriodsAtSentenceEnd,
        hasStrongNumbers,
    )
}

/**
 * Marked non-reading sections are removed together with their contents first, then line and
 * paragraph tags become spaces and all other tags vanish. For example, "In <t>the</t> beginning ."
 * becomes "In the beginning." after spaces collapse and the space before the period is dropped.
 */
private fun String.withoutSpecialMarkers(): String =
    MARKED_PLACES_TO_REMOVE
        .fold(this) { text, regex -> text.replace(regex, "") }
        .replace(TAGS_TO_SPACE, " ")
        .replace(TAGS_TO_REMOVE, "")
        .replace(SPACES, " ")
        .replace(SPACE_BEFORE_PUNCTUATION, "$1")
        .trim()

/**
 * Tests each character against four Unicode ranges: combining marks, accented Latin, extended
 * Latin and extended Greek.
 */
private fun String.containsAccent(): Boolean =
    any { character ->
        character.code in 0x0300..0x036F || // Combining Diacritical Marks.
            character.code in 0x00C0..0x024F || // Latin letters with accents.
            character.code in 0x1E00..0x1EFF || // Latin extended with accents.
            character.code in 0x1F00..0x1FFF // Greek extended with accents.
    }

private val MARKED_PLACES_TO_REMOVE = BibleModuleVerseTextTags.NON_READING_TEXT_TAGS
    .map { tag ->
        val tagName = Regex.escape(tag)
        // The tag name is escaped, and the lazy body stops at the first matching closing tag.
        // Because of this, two marked sections in one verse are removed separately instead of
        // swallowing the text between them.
        Regex("<$tagName>[\\s\\S]*?</$tagName>", RegexOption.IGNORE_CASE)
    }

/**
 * Matches the t tag opening or closing, a self-closing br, and a pb tag with optional spaces and
 * slash, ignoring case; each match becomes one space.
 */
private val TAGS_TO_SPACE =
    Regex("</?${Regex.escape("t")}>|<${Regex.escape("br")}\\s*/>|<\\s*${Regex.escape("pb")}\\s*/?\\s*>", RegexOption.IGNORE_CASE)

private val TAGS_TO_REMOVE = Regex("<[^>]+>")

private val SPACES = Regex("\\s+")

/**
 * Keeps the punctuation captured in group 1 and drops the whitespace before it.
 */
private val SPACE_BEFORE_PUNCTUATION = Regex("\\s+([.,;:!?])")

private val SQLITE_IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]*")

/**
 * Language codes compared against the first word of the module language to seed the accent flag.
 */
private val LANGUAGES_WITH_ACCENTS =
    setOf(
        "es",
        "el",
        "tr",
        "iw",
        "pt",
        "ro",
        "sk",
        "pl",
        "cs",
    )
