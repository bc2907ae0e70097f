/*
 * Serves the book list and the chapter and verse numbers of a Bible module, reading them from a
 * BibleModuleRepository and caching the results. Book descriptors are kept in a per-module map
 * guarded by their own mutex, and each entry is checked against the size of the module's database
 * file. Chapter and verse lists go to a numbers store backed by SQLite or by memory, depending on
 * which public constructor built the repository. Number lookups read the store first and ask the
 * module only on a miss, then write the answer back. Public calls run on the IO dispatcher, and
 * invalidateAllStructureNumberIndexes empties both caches.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrder
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * The private constructor takes an already built store, so the two public constructors differ only
 * in the store backend and in whether a module file system exists for size checks.
 */
class BibleModuleStructureRepositoryImpl private constructor(
    private val moduleDataSource: BibleModuleRepository,
    private val numbersStore: StructureNumbersStore,
    private val dispatcherProvider: DispatcherProvider,
    private val moduleFileSystem: FileSystem?,
    private val booksOrder: () -> BibleBooksOrder,
) : BibleModuleStructureRepository {

    /**
     * Serializes every chapter and verse miss, across all modules and books, so concurrent callers
     * for the same key query the module only once.
     */
    private val mutex = Mutex()
    /**
     * Guards only bookDescriptorsByModule, separately from mutex, so descriptor lookups never wait
     * behind a slow number load.
     */
    private val bookDescriptorsMutex = Mutex()
    private val bookDescriptorsByModule: MutableMap<String, BookDescriptorsCacheEntry> =
        mutableMapOf()

    /**
     * Builds a SQLite-backed numbers store and keeps moduleFileSystem, which makes cached book
     * descriptors depend on the module file size.
     */
    constructor(
        moduleDataSource: BibleModuleRepository,
        databaseProvider: SqliteDatabaseProvider,
        moduleFileSystem: FileSystem,
        numbersStoreFileSystem: FileSystem,
        dispatcherProvider: DispatcherProvider,
        logger: Logger? = null,
        booksOrder: () -> BibleBooksOrder = { BibleBooksOrder.DEFAULT },
    ) : this(
        moduleDataSource = moduleDataSource,
        numbersStore = StructureNumbersStore(
            BibleModuleStructureNumbersStoreSqlite(
                databaseProvider,
                moduleFileSystem,
                numbersStoreFileSystem,
                logger,
            ),
        ),
        dispatcherProvider = dispatcherProvider,
        moduleFileSystem = moduleFileSystem,
        booksOrder = booksOrder,
    )

    /**
     * Builds an in-memory store with no module file system, so cached book descriptors stay valid
     * until they are invalidated.
     */
    constructor(
        moduleDataSource: BibleModuleRepository,
        numbersStore: BibleModuleStructureNumbersStoreInMemory,
        dispatcherProvider: DispatcherProvider,
        booksOrder: () -> BibleBooksOrder = { BibleBooksOrder.DEFAULT },
    ) : this(
        moduleDataSource = moduleDataSource,
        numbersStore = StructureNumbersStore(numbersStore),
        dispatcherProvider = dispatcherProvider,
        moduleFileSystem = null,
        booksOrder = booksOrder,
    )

    /**
     * The cache holds the unsorted list and sorting happens on every return, so a booksOrder
     * lambda that gives a different order later takes effect without refetching.
     */
    override suspend fun listBookDescriptors(moduleAbbreviation: String): List<BiblePositionBookDescriptor> =
        withContext(dispatcherProvider.io) {
            cachedBookDescriptors(moduleAbbreviation)?.let { cached ->
                return@withContext booksOrder().sorted(cached)
            }
            // Copies each source descriptor field by field into the domain type before caching.
            val books = moduleDataSource.listBookDescriptors(moduleAbbreviation).map { descriptor ->
                BiblePositionBookDescriptor(
                    descriptor.bookNumber,
                    descriptor.shortName,
                    descriptor.title,
                    descriptor.longName,
                    descriptor.sortingOrder,
                )
            }
            cacheBookDescriptors(moduleAbbreviation, books)
            booksOrder().sorted(books)
        }

    // A cached entry stays valid only while the module file size is unchanged.
    private suspend fun cachedBookDescriptors(moduleAbbreviation: String): List<BiblePositionBookDescriptor>? =
        bookDescriptorsMutex.withLock {
            val cached = bookDescriptorsByModule[moduleAbbreviation] ?: return@withLock null
            when {
                moduleFileSystem == null -> cached.books
                else -> {
                    // A missing or non-positive size counts as a miss, so an entry stored with 0L
                    // never matches while a file system is present and the module is read again.
                    val sourceSizeBytes = moduleSourceSizeBytes(moduleAbbreviation) ?: return@withLock null
                    if (cached.sourceSizeBytes == sourceSizeBytes) cached.books else null
                }
            }
        }

    private suspend fun cacheBookDescriptors(
        moduleAbbreviation: String,
        books: List<BiblePositionBookDescriptor>,
    ) {
        bookDescriptorsMutex.withLock {
            bookDescriptorsByModule[moduleAbbreviation] = BookDescriptorsCacheEntry(
                sourceSizeBytes = moduleSourceSizeBytes(moduleAbbreviation) ?: 0L,
                books = books,
            )
        }
    }

    private suspend fun moduleSourceSizeBytes(moduleAbbreviation: String): Long? {
        val fileSystem = moduleFileSystem ?: return null
        // Sizes of zero or less become null, so an empty or absent file is treated as having no
        // size.
        return fileSystem.sizeBytes(ModuleStorageSchema.moduleDatabasePath(moduleAbbreviation))
            ?.takeIf { it > 0L }
    }

    override suspend fun listChapterNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
    ): List<Int> = withContext(dispatcherProvider.io) {
        // This read without the lock is the fast path; on a miss, the store is checked again under
        // the lock because another coroutine may have filled it while this one waited.
        numbersStore.loadChapterNumbers(moduleAbbreviation, bookNumber)?.let { return@withContext it }
        mutex.withLock {
            numbersStore.loadChapterNumbers(moduleAbbreviation, bookNumber)?.let { return@withLock it }
            // An empty list from the module is saved too, so a book with no chapters does not
            // trigger a new query next time, as long as the store returns the empty list as a hit.
            val chapters = moduleDataSource.loadChapterNumbers(moduleAbbreviation, bookNumber)
            numbersStore.saveChapterNumbers(moduleAbbreviation, bookNumber, chapters)
            chapters
        }
    }

    override suspend fun listVerseNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
    ): List<Int> = withContext(dispatcherProvider.io) {
        // Uses the same double-checked pattern as listChapterNumbers, keyed by module, book and
        // chapter.
        numbersStore.loadVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber)?.let { return@withContext it }
        mutex.withLock {
            numbersStore.loadVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber)?.let {
                return@withLock it
            }

            val verses = moduleDataSource.loadVerseNumbers(
                moduleAbbreviation,
                bookNumber,
                chapterNumber,
            )

            numbersStore.saveVerseNumbers(
                moduleAbbreviation = moduleAbbreviation,
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
                verseNumbers = verses,
            )
            verses
        }
    }

    /**
     * Clears the descriptor map under its lock before invalidating the numbers store; the two
     * steps do not happen as one atomic step, so a lookup running in between can still read old
     * numbers.
     */
    suspend fun invalidateAllStructureNumberIndexes() {
        bookDescriptorsMutex.withLock {
            bookDescriptorsByModule.clear()
        }
        numbersStore.invalidateAllModules()
    }

    /**
     * sourceSizeBytes is the module file size at caching time, or 0L when unknown.
     */
    private data class BookDescriptorsCacheEntry(
        val sourceSizeBytes: Long,
        val books: List<BiblePositionBookDescriptor>,
    )

    /**
     * Each secondary constructor sets exactly one backend, so every operation reaches only the
     * store that was configured.
     */
    private class StructureNumbersStore(
        private val sqlite: BibleModuleStructureNumbersStoreSqlite?,
        private val inMemory: BibleModuleStructureNumbersStoreInMemory?,
    ) {
        constructor(sqlite: BibleModuleStructureNumbersStoreSqlite) : this(sqlite, null)

        constructor(inMemory: BibleModuleStructureNumbersStoreInMemory) : this(null, inMemory)

        suspend fun loadChapterNumbers(
            moduleAbbreviation: String,
            bookNumber: Int,
        ): List<Int>? {
            // A null from SQLite means a miss and falls through to the in-memory store, which is
            // null here whenever SQLite is set.
            sqlite?.loadChapterNumbers(moduleAbbreviation, bookNumber)?.let { return it }
            return inMemory?.loadChapterNumbers(moduleAbbreviation, bookNumber)
        }

        suspend fun saveChapterNumbers(
            moduleAbbreviation: String,
            bookNumber: Int,
            chapterNumbers: List<Int>,
        ) {
            // The in-memory save runs only when the SQLite expression is null, as it is when no
            // SQLite store was configured.
            sqlite?.saveChapterNumbers(moduleAbbreviation, bookNumber, chapterNumbers)
                ?: inMemory?.saveChapterNumbers(moduleAbbreviation, bookNumber, chapterNumbers)
        }

        suspend fun loadVerseNumbers(
            moduleAbbreviation: String,
            bookNumber: Int,
            chapterNumber: Int,
        ): List<Int>? {
            sqlite?.loadVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber)?.let { return it }
            return inMemory?.loadVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber)
        }

        suspend fun saveVerseNumbers(
            moduleAbbreviation: String,
            bookNumber: Int,
            chapterNumber: Int,
            verseNumbers: List<Int>,
        ) {
            sqlite?.saveVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber, verseNumbers)
                ?: inMemory?.saveVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber, verseNumbers)
        }

        suspend fun invalidateAllModules() {
            // The same fallback rule as in the save methods: the in-memory store is invalidated
            // when SQLite is absent.
            sqlite?.invalidateAllModules() ?: inMemory?.invalidateAllModules()
        }
    }
}
