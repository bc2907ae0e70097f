/*
 * Answers dictionary topic lookups from a read-only SQLite cache file and rebuilds that cache
 * through DictionaryLookupIndexBuilder. Each public query runs on the IO dispatcher. Queries first
 * check that the cache file exists, then share one lazily opened database handle guarded by
 * lookupMutex. ensureBuilt takes the same lock, closes that handle and rebuilds, so no query reads
 * a file while it is being rewritten, and the next query reopens it. Word searches go through
 * DictionaryLookupWordSearch, which calls back into queryWordsInternal and so uses the same locked
 * handle.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingOutcome
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingUpdate
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupSearchRequest
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupWordSearch
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryTopicLookupBatch
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryTopicSuffixIndex
import ua.fenvovan.mp.domain.dictionary.lookup.LookupBiblePlace
import ua.fenvovan.mp.domain.dictionary.lookup.LookupQueryRow
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

/**
 * The module provider and module file system are passed only to the index builder, while the cache
 * provider and cache file system are also used here to check for and open the lookup file.
 */
class DictionaryLookupRepositorySqlite(
    private val moduleDatabaseProvider: SqliteDatabaseProvider,
    private val cacheDatabaseProvider: SqliteDatabaseProvider,
    private val dictionaryRepository: DictionaryRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleFileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null,
) : DictionaryLookupRepository {
    /**
     * The builder receives every dependency and owns both rebuilding and the freshness check
     * behind isUpToDate.
     */
    private val indexBuilder = DictionaryLookupIndexBuilder(
        moduleDatabaseProvider = moduleDatabaseProvider,
        cacheDatabaseProvider = cacheDatabaseProvider,
        dictionaryRepository = dictionaryRepository,
        moduleCatalogRepository = moduleCatalogRepository,
        moduleFileSystem = moduleFileSystem,
        cacheFileSystem = cacheFileSystem,
        dispatcherProvider = dispatcherProvider,
        logger = logger,
    )
    /**
     * A function reference to queryWordsInternal is passed so the search goes through withLookupDb
     * and its lock rather than opening its own handle.
     */
    private val wordSearch = DictionaryLookupWordSearch(
        ::queryWordsInternal,
    )
    /**
     * Serializes every query and rebuild over lookupDb; kotlinx Mutex is not reentrant, so a block
     * running inside withLookupDb must not call withLookupDb or queryWordsInternal again.
     */
    private val lookupMutex = Mutex()
    /**
     * Null until the first query opens the cache, and set back to null by ensureBuilt before a
     * rebuild.
     */
    private var lookupDb: SqliteDatabase? = null

    /**
     * Only checks that the file is present, not that it is current.
     */
    override suspend fun isAvailable(): Boolean = withContext(dispatcherProvider.io) {
        cacheFileSystem.exists(DICTIONARY_LOOKUP_CACHE_RELATIVE_PATH)
    }

    override suspend fun isUpToDate(): Boolean = indexBuilder.isUpToDate()

    /**
     * Only a missing file is logged; a present but stale cache returns false without a log line.
     */
    override suspend fun isReady(): Boolean {
        if (!isAvailable()) {
            logger?.log("Dictionaries lookup: cache file missing ($DICTIONARY_LOOKUP_CACHE_RELATIVE_PATH)")
            return false
        }
        return isUpToDate()
    }

    override suspend fun ensureBuilt(
        isCancelled: () -> Boolean,
        onProgress: (DictionaryLookupIndexingUpdate) -> Unit,
    ): DictionaryLookupIndexingOutcome = withContext(dispatcherProvider.io) {
        // Holding the lock for the whole rebuild makes queries wait instead of reading a
        // half-built cache, and closing first releases the open handle before the builder works on
        // the file.
        lookupMutex.withLock {
            closeLookupLocked()
            indexBuilder.rebuild(
                isCancelled = isCancelled,
                onProgress = onProgress,
            )
        }
    }

    override suspend fun searchTopics(
        request: DictionaryLookupSearchRequest,
    ): List<DictionaryLookupTopicResult> = withContext(dispatcherProvider.io) {
        // A missing cache yields an empty result rather than an error.
        if (!isAvailable()) {
            emptyList()
        } else {
            wordSearch.search(request)
        }
    }

    override suspend fun searchVerseNarrowedCandidates(
        request: DictionaryLookupSearchRequest,
    ): List<DictionaryLookupTopicResult> = withContext(dispatcherProvider.io) {
        if (!isAvailable()) {
            emptyList()
        } else {
            wordSearch.searchVerseNarrowedCandidates(request)
        }
    }

    override suspend fun searchTopicsContaining(
        fragments: List<String>,
        dictionaryAbbreviations: List<String>,
        fromBeginning: Boolean,
        rowOffset: Int,
        maxHits: Int,
    ): DictionaryTopicLookupBatch? = withContext(dispatcherProvider.io) {
        // Returns null without touching the database when there is no cache, no dictionary to
        // search, or maxHits is zero or negative.
        if (!isAvailable() || dictionaryAbbreviations.isEmpty() || maxHits <= 0) {
            null
        } else {
            // withLookupDb gives null if the cache cannot be opened, so the batch is null in that
            // case as well.
            withLookupDb { db ->
                DictionaryTopicsContainingQuery(
                    repository = this@DictionaryLookupRepositorySqlite,
                    dictionaryAbbreviations = dictionaryAbbreviations,
                    rowOffset = rowOffset,
                    fragments = fragments,
                    maxHits = maxHits,
                    fromBeginning = fromBeginning,
                )(db)
            }
        }
    }

    override suspend fun listTopicFirstLetters(
        dictionaryAbbreviations: List<String>,
    ): List<String> = withContext(dispatcherProvider.io) {
        if (!isAvailable() || dictionaryAbbreviations.isEmpty()) {
            emptyList()
        } else {
            // The elvis operator turns a failed open into an empty list.
            withLookupDb { db ->
                queryTopicFirstLetters(
                    db = db,
                    dictionaryAbbreviations = dictionaryAbbreviations,
                )
            } ?: emptyList()
        }
    }

    override suspend fun queryWords(
        word: String,
        useNormalizedForm1: Boolean,
        tapPlace: LookupBiblePlace?,
        withBiblePositionFilter: Boolean,
        withLanguageFilter: Boolean,
        dictionaryLanguages: List<String>,
        bibleLanguage: String?,
        bibleHyperlinkLanguages: List<String>,
    ): List<LookupQueryRow> = withContext(dispatcherProvider.io) {
        // Switches to the IO dispatcher and then delegates; the internal variant does not switch
        // dispatchers itself.
        queryWordsInternal(
            word = word,
            useNormalizedForm1 = useNormalizedForm1,
            tapPlace = tapPlace,
            withBiblePositionFilter = withBiblePositionFilter,
            withLanguageFilter = withLanguageFilter,
            dictionaryLanguages = dictionaryLanguages,
            bibleLanguage = bibleLanguage,
            bibleHyperlinkLanguages = bibleHyperlinkLanguages,
        )
    }

    /**
     * Takes the lock itself, and a null bibleLanguage is passed on as an empty string; a failed
     * open returns an empty list.
     */
    internal suspend fun queryWordsInternal(
        word: String,
        useNormalizedForm1: Boolean,
        tapPlace: LookupBiblePlace?,
        withBiblePositionFilter: Boolean,
        withLanguageFilter: Boolean,
        dictionaryLanguages: List<String>,
        bibleLanguage: String?,
        bibleHyperlinkLanguages: List<String>,
    ): List<LookupQueryRow> = withLookupDb { db ->
        queryWordsInternal(
            db = db,
            word = word,
            useNormalizedForm1 = useNormalizedForm1,
            tapPlace = tapPlace,
            withBiblePositionFilter = withBiblePositionFilter,
            withLanguageFilter = withLanguageFilter,
            dictionaryLanguages = dictionaryLanguages,
            bibleLanguage = bibleLanguage.orEmpty(),
            bibleHyperlinkLanguages = bibleHyperlinkLanguages,
        )
    } ?: emptyList()

    /**
     * The block runs only while the lock is held, so a long query delays every other query and any
     * rebuild; if the cache cannot be opened, the block is skipped and the result is null.
     */
    private suspend fun <T> withLookupDb(
        block: suspend (SqliteDatabase) -> T,
    ): T? = lookupMutex.withLock {
        val db = ensureLookupOpenLocked() ?: return@withLock null
        block(db)
    }

    /**
     * Must be called with lookupMutex held. It reuses an open handle, and a failed open leaves
     * lookupDb null so the next call tries again.
     */
    private suspend fun ensureLookupOpenLocked(): SqliteDatabase? {
        lookupDb?.let { return it }
        if (!cacheFileSystem.exists(DICTIONARY_LOOKUP_CACHE_RELATIVE_PATH)) return null
        val db = cacheDatabaseProvider.openReadOnlyDatabase(DICTIONARY_LOOKUP_CACHE_RELATIVE_PATH)
            ?: return null
        lookupDb = db
        return db
    }

    /**
     * Must be called with lookupMutex held.
     */
    private fun closeLookupLocked() {
        lookupDb?.close()
        lookupDb = null
    }

    /**
     * Wraps the value in single quotes and doubles any embedded quote, so O'Neil becomes
     * 'O''Neil', for inlining into SQL text such as IN lists.
     */
    internal fun sqlQuote(value: String): String = "'" + value.replace("'", "''") + "'"

    /**
     * Looks the table up in sqlite_master so callers can handle caches that lack the suffix table.
     */
    internal suspend fun hasTopicSuffixTable(
        db: SqliteDatabase,
    ): Boolean =
        db.query(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
            listOf("lookup_topic_suffixes"),
        ).isNotEmpty()

    internal suspend fun resolveDictionaryIds(
        db: SqliteDatabase,
        abbreviations: List<String>,
    ): Map<Int, String> {
        // Returning early avoids building "IN ()", which SQLite rejects; names with no matching
        // row are simply absent from the map.
        if (abbreviations.isEmpty()) return emptyMap()
        val inList = abbreviations.joinToString(",") { sqlQuote(it) }
        val sql = "SELECT id, name FROM dictionaries WHERE name IN ($inList)"
        // Maps each dictionary id to its name.
        return db.query(sql).associate { row -> row.intAt(0) to row.stringAt(1) }
    }

    // Lower bound, upper bound and escaped LIKE pattern for a prefix match.
    internal fun prefixRangeArgs(prefix: String): List<String> {
        // Only the LIKE pattern is escaped, because wildcards matter only to LIKE; for prefix "ab"
        // the last element is "ab%".
        val escaped = DictionaryTopicSuffixIndex.escapeLikeLiteral(prefix)
        return listOf(
            prefix,
            DictionaryTopicSuffixIndex.prefixRangeUpperBound(prefix),
            "$escaped%",
        )
    }

}

/**
 * Relative to the cache file system, and used both for existence checks and for opening the
 * database.
 */
private const val DICTIONARY_LOOKUP_CACHE_RELATIVE_PATH = "module-indexes/dictionaries-lookup-cache.SQLite3"
