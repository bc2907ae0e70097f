/*
 * Keeps one in-memory BibleReferenceDataSnapshot, backed by a JSON file, that lists installed
 * Bible modules, book names and the largest chapter and verse numbers per book. loadReferenceData
 * tries memory first, then the file, then a full rebuild. refreshReferenceData rebuilds
 * unconditionally, and invalidateReferenceData clears both copies. All three take one Mutex, so
 * the cached field and the file are changed by one caller at a time. A file is reused only while
 * its schema version, book-name source key and installed module set still match, and the top-level
 * mappers convert snapshots to and from the serializable DTOs.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.reference.BibleBookChapter
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceBookAbbreviation
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataSnapshot
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceModuleInfo
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Written into every saved file; a loaded file whose schemaVersion differs is deleted and rebuilt,
 * so raise this whenever the DTO shape changes.
 */
private const val BIBLE_REFERENCE_DATA_CACHE_SCHEMA_VERSION = 2

/**
 * Sorts module abbreviations, chapter bounds and verse bounds before writing, so the output does
 * not depend on set or map iteration order; for example, verse bounds {(2,1)=5, (1,3)=9} are
 * written as (1,3) and then (2,1). The order of the module list and of the abbreviation lists is
 * kept as given.
 */
internal fun BibleReferenceDataSnapshot.toCacheDto(
    knownBookAbbreviationsSourceCacheKey: String,
): BibleReferenceDataSnapshotCacheDto =
    BibleReferenceDataSnapshotCacheDto(
        schemaVersion = BIBLE_REFERENCE_DATA_CACHE_SCHEMA_VERSION,
        modules =
            modules.map { module ->
                BibleReferenceModuleInfoCacheDto(
                    moduleAbbreviation = module.moduleAbbreviation,
                    language = module.language,
                    bookAbbreviations = module.bookAbbreviations.toCacheDtos(),
                )
            },
        knownModuleAbbreviations = knownModuleAbbreviations.sorted(),
        knownBookAbbreviations = knownBookAbbreviations.toCacheDtos(),
        knownBookAbbreviationsSourceCacheKey = knownBookAbbreviationsSourceCacheKey,
        maxChapterNumberByBook =
            maxChapterNumberByBook.toList()
                .sortedBy { (bookNumber, _) -> bookNumber }
                .map { (bookNumber, maxChapterNumber) ->
                    BibleBookMaxChapterCacheDto(
                        bookNumber = bookNumber,
                        maxChapterNumber = maxChapterNumber,
                    )
                },
        maxVerseNumberByBookAndChapter =
            maxVerseNumberByBookAndChapter.toList()
                .sortedWith(
                    compareBy<Pair<BibleBookChapter, Int>>(
                        { (bookChapter, _) -> bookChapter.bookNumber },
                        { (bookChapter, _) -> bookChapter.chapterNumber },
                    ),
                )
                .map { (bookChapter, maxVerseNumber) ->
                    BibleBookChapterMaxVerseCacheDto(
                        bookNumber = bookChapter.bookNumber,
                        chapterNumber = bookChapter.chapterNumber,
                        maxVerseNumber = maxVerseNumber,
                    )
                },
    )

/**
 * Field-for-field copy, shared by the per-module lists and the global list of book abbreviations.
 */
private fun List<BibleReferenceBookAbbreviation>.toCacheDtos(): List<BibleReferenceBookAbbreviationCacheDto> =
    map { abbreviation ->
        BibleReferenceBookAbbreviationCacheDto(
            abbreviation = abbreviation.abbreviation,
            language = abbreviation.language,
            bookNumber = abbreviation.bookNumber,
        )
    }

/**
 * Reverses toCacheDto but drops the schema version and source key; associate keeps the last value
 * when a book or book/chapter pair appears twice.
 */
private fun BibleReferenceDataSnapshotCacheDto.toDomain(): BibleReferenceDataSnapshot =
    BibleReferenceDataSnapshot(
        modules =
            modules.map { module ->
                BibleReferenceModuleInfo(
                    moduleAbbreviation = module.moduleAbbreviation,
                    language = module.language,
                    bookAbbreviations = module.bookAbbreviations.toDomainBookAbbreviations(),
                )
            },
        knownModuleAbbreviations = knownModuleAbbreviations.toSet(),
        knownBookAbbreviations = knownBookAbbreviations.toDomainBookAbbreviations(),
        maxChapterNumberByBook =
            maxChapterNumberByBook.associate { entry ->
                entry.bookNumber to entry.maxChapterNumber
            },
        maxVerseNumberByBookAndChapter =
            maxVerseNumberByBookAndChapter.associate { entry ->
                BibleBookChapter(entry.bookNumber, entry.chapterNumber) to entry.maxVerseNumber
            },
    )

/**
 * Field-for-field copy back to the domain type, used for both module and global abbreviation
 * lists.
 */
private fun List<BibleReferenceBookAbbreviationCacheDto>.toDomainBookAbbreviations(): List<BibleReferenceBookAbbreviation> =
    map { abbreviation ->
        BibleReferenceBookAbbreviation(
            abbreviation = abbreviation.abbreviation,
            language = abbreviation.language,
            bookNumber = abbreviation.bookNumber,
        )
    }

/**
 * A null cacheFileSystem turns off disk caching entirely, so every new instance rebuilds on its
 * first load. A non-empty referenceBookAbbreviations list takes precedence over
 * referenceBookAbbreviationsSource.
 */
class BibleReferenceDataRepositoryCached(
    private val moduleDataSource: BibleModuleRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val cacheFileSystem: FileSystem? = null,
    private val dispatcherProvider: DispatcherProvider,
    internal val logger: Logger? = null,
    internal val json: Json = Json {
        /**
         * Lets a file with extra fields still decode; the version and key checks then decide
         * whether it is reused.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
    private val referenceBookAbbreviations: List<BibleReferenceBookAbbreviation>? = null,
    private val referenceBookAbbreviationsSource: (suspend (languages: Set<String>) -> BibleReferenceBookAbbreviationsSourceData)? = null,
) : BibleReferenceDataRepository {

    // Guards cachedSnapshot and the cache file; Mutex is not reentrant, so the private helpers
    // must never call the public methods.
    private val mutex = Mutex()
    // Null until the first load, and again after invalidateReferenceData.
    private var cachedSnapshot: BibleReferenceDataSnapshot? = null

    // Whichever fallback produces the snapshot, it is stored in cachedSnapshot so later calls
    // return without disk access.
    override suspend fun loadReferenceData(): BibleReferenceDataSnapshot = mutex.withLock {
        cachedSnapshot?.let { return@withLock it }
        loadCachedReferenceData()?.let { snapshot ->
            cachedSnapshot = snapshot
            return@withLock snapshot
        }
        rebuildAndCacheReferenceData().also { snapshot ->
            cachedSnapshot = snapshot
        }
    }

    // Does not rebuild. Delete failures are only logged, so the next load finds no file unless the
    // delete failed.
    override suspend fun invalidateReferenceData() {
        mutex.withLock {
            cachedSnapshot = null
            deleteCachedReferenceData()
        }
    }

    // Ignores both memory and disk and overwrites the file with the fresh result.
    override suspend fun refreshReferenceData(): BibleReferenceDataSnapshot = mutex.withLock {
        rebuildAndCacheReferenceData().also { snapshot ->
            cachedSnapshot = snapshot
        }
    }

    // Languages are resolved first because the book-name source is queried by language. Its
    // cacheKey is saved with the snapshot so a later load can tell whether that source changed.
    private suspend fun rebuildAndCacheReferenceData(): BibleReferenceDataSnapshot {
        val bookAbbreviationsSourceData = loadReferenceBookAbbreviationData(resolveBookNameLanguages())
        return rebuildReferenceData(
            knownBookAbbreviations = bookAbbreviationsSourceData.abbreviations,
        ).also { snapshot ->
            saveCachedReferenceData(
                snapshot = snapshot,
                knownBookAbbreviationsSourceCacheKey = bookAbbreviationsSourceData.cacheKey,
            )
        }
    }

    // Returns the on-disk snapshot only if its schema, book-name source and module set are still current.
    private suspend fun loadCachedReferenceData(): BibleReferenceDataSnapshot? = withContext(dispatcherProvider.io) {
        // Without a file system there is no disk cache, so the caller falls back to a rebuild.
        val cacheFileSystem = cacheFileSystem ?: return@withContext null
        if (!cacheFileSystem.exists("bible-reference-data/reference-data.json")) {
            return@withContext null
        }
        // Computed before reading so the stored key can be compared with the source as it is now;
        // this queries the book-name source even when the file turns out to be reusable.
        val currentBookAbbreviationsSourceData = loadReferenceBookAbbreviationData(resolveBookNameLanguages())
        // A corrupt or unreadable file becomes null here instead of throwing.
        val dto = runCatching {
            json.decodeFromString(
                BibleReferenceDataSnapshotCacheDto.serializer(),
                cacheFileSystem.read("bible-reference-data/reference-data.json").decodeToString(),
            )
        }.onFailure { error ->
            logger?.log("Bible reference data cache could not be loaded: ${error.message}")
        }.getOrNull()
        // The literal 2 matches BIBLE_REFERENCE_DATA_CACHE_SCHEMA_VERSION. An undecodable file or
        // any other version is deleted so the rebuild's save starts from scratch.
        if (dto == null || dto.schemaVersion != 2) {
            deleteCachedReferenceData()
            return@withContext null
        }
        // When the source fails, its key is "unavailable", so a file written with a real key
        // mismatches and is rebuilt, and the reverse also holds.
        if (dto.knownBookAbbreviationsSourceCacheKey != currentBookAbbreviationsSourceData.cacheKey) {
            logger?.log("Bible reference data cache book-name source is stale; rebuilding.")
            deleteCachedReferenceData()
            return@withContext null
        }

        val snapshot = dto.toDomain()
        // If listing installed modules fails, this is null, the module-set check below is skipped,
        // and the file is returned as is.
        val currentInstalledModuleAbbreviations = runCatching {
            moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.BIBLE).toSet()
        }.onFailure { error ->
            logger?.log("Bible reference data cache could not be validated: ${error.message}")
        }.getOrNull()
        // Set comparison ignores order, so installing or removing any Bible module invalidates the
        // file; for example, {A,B} stored against {A,B,C} installed forces a rebuild.
        if (currentInstalledModuleAbbreviations != null &&
            snapshot.knownModuleAbbreviations != currentInstalledModuleAbbreviations
        ) {
            logger?.log("Bible reference data cache module set is stale; rebuilding.")
            deleteCachedReferenceData()
            return@withContext null
        }

        snapshot
    }

    private suspend fun saveCachedReferenceData(
        snapshot: BibleReferenceDataSnapshot,
        knownBookAbbreviationsSourceCacheKey: String,
    ) {
        // Encoding and write errors are logged and swallowed; the caller still keeps the snapshot
        // in memory.
        val cacheFileSystem = cacheFileSystem ?: return
        withContext(dispatcherProvider.io) {
            runCatching {
                cacheFileSystem.write(
                    "bible-reference-data/reference-data.json",
                    json.encodeToString(
                        BibleReferenceDataSnapshotCacheDto.serializer(),
                        snapshot.toCacheDto(knownBookAbbreviationsSourceCacheKey),
                    ).encodeToByteArray(),
                )
            }.onFailure { error ->
                logger?.log("Bible reference data cache could not be saved: ${error.message}")
            }
        }
    }

    private suspend fun deleteCachedReferenceData() {
        // Failures are logged only, and callers carry on as if the file were gone.
        val cacheFileSystem = cacheFileSystem ?: return
        withContext(dispatcherProvider.io) {
            runCatching {
                cacheFileSystem.delete("bible-reference-data/reference-data.json")
            }.onFailure { error ->
                logger?.log("Bible reference data cache could not be deleted: ${error.message}")
            }
        }
    }

    private suspend fun loadReferenceBookAbbreviationData(
        languages: Set<String>,
    ): BibleReferenceBookAbbreviationsSourceData {
        // A null or empty explicit list falls through to the suspend source; a non-empty one
        // ignores the languages argument.
        referenceBookAbbreviations
            ?.takeIf { it.isNotEmpty() }
            ?.let { return explicitBibleReferenceBookAbbreviationsSourceData(it) }
        // Any failure, including an unconfigured source, yields an empty list with key
        // "unavailable", so the rebuild still proceeds.
        return runCatching {
            val source = referenceBookAbbreviationsSource
                ?: error("Reference book abbreviations source is not configured")
            source(languages)
        }
            .onFailure { error ->
                logger?.log("Bible reference book-name resource could not be loaded: ${error.message}")
            }
            .getOrElse { BibleReferenceBookAbbreviationsSourceData(emptyList(), "unavailable") }
    }

    private suspend fun resolveBookNameLanguages(): Set<String> {
        // English is always present and first. Each installed module adds its language trimmed and
        // lowercased, blanks are skipped and the set drops duplicates; modules in " UK " and "en"
        // give {en, uk}.
        val languages = linkedSetOf("en")
        // If the catalog fails, the result is just {en}.
        runCatching { moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE) }
            .onFailure { error ->
                logger?.log("Bible reference book-name languages could not be resolved: ${error.message}")
            }
            .getOrDefault(emptyList())
            .forEach { module ->
                module.language.trim().takeIf(String::isNotEmpty)?.lowercase()?.let(languages::add)
            }
        return languages
    }

    private suspend fun rebuildReferenceData(
        knownBookAbbreviations: List<BibleReferenceBookAbbreviation>,
    ): BibleReferenceDataSnapshot = withContext(dispatcherProvider.io) {
        // Not wrapped in runCatching, so a failure here propagates out of the rebuild and through
        // loadReferenceData or refreshReferenceData.
        val moduleAbbreviations = moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.BIBLE)

        val moduleInfos = mutableListOf<BibleReferenceModuleInfo>()
        val maxChapterNumberByBook = linkedMapOf<Int, Int>()
        val maxVerseNumberByBookAndChapter = linkedMapOf<BibleBookChapter, Int>()

        // Each module is handled on its own. A failure in its info or book list drops only its
        // module entry, and a failure in its bounds drops only its bounds.
        for (moduleAbbreviation in moduleAbbreviations) {
            runCatching {
                val moduleInfo = moduleDataSource.loadInfo(moduleAbbreviation)
                // Each book gives up to three trimmed names, with blanks removed and exact
                // duplicates merged; shortName "Gen", title "Genesis" and longName "Genesis" give
                // "Gen" and "Genesis". Missing module info gives an empty language.
                val moduleBookAbbreviations = moduleDataSource.listBookDescriptors(moduleAbbreviation)
                    .flatMap { descriptor ->
                        listOf(
                            descriptor.shortName.trim(),
                            descriptor.title.trim(),
                            descriptor.longName.trim(),
                        )
                            .filter(String::isNotBlank)
                            .distinct()
                            .map { abbreviation ->
                                BibleReferenceBookAbbreviation(
                                    abbreviation = abbreviation,
                                    language = moduleInfo?.language.orEmpty(),
                                    bookNumber = descriptor.bookNumber,
                                )
                            }
                    }
                BibleReferenceModuleInfo(
                    moduleAbbreviation = moduleAbbreviation,
                    language = moduleInfo?.language.orEmpty(),
                    bookAbbreviations = moduleBookAbbreviations,
                )
            }.onSuccess { moduleInfos += it }
                .onFailure { error ->
                    logger?.log("Bible reference module info cache skipped $moduleAbbreviation: ${error.message}")
                }

            // Merge bounds across modules, keeping the largest chapter and verse numbers seen.
            runCatching {
                // A book absent so far starts from 0; 50 chapters in one module and 48 in another
                // leaves 50.
                moduleDataSource.loadReferenceBounds(moduleAbbreviation)
            }.onSuccess { bounds ->
                bounds.maxChapterNumberByBook.forEach { (bookNumber, maxChapterNumber) ->
                    maxChapterNumberByBook[bookNumber] = maxOf(
                        maxChapterNumberByBook[bookNumber] ?: 0,
                        maxChapterNumber,
                    )
                }
                // Uses the same per-key maximum for verses, so a book/chapter pair reported by a
                // single module keeps that module's value.
                bounds.maxVerseNumberByBookAndChapter.forEach { (bookChapter, maxVerseNumber) ->
                    maxVerseNumberByBookAndChapter[bookChapter] = maxOf(
                        maxVerseNumberByBookAndChapter[bookChapter] ?: 0,
                        maxVerseNumber,
                    )
                }
            }.onFailure { error ->
                logger?.log("Bible reference bounds cache skipped $moduleAbbreviation: ${error.message}")
            }
        }

        // knownModuleAbbreviations holds every installed module, including ones skipped above, so
        // the next load's module-set check still matches. Book abbreviations come from the
        // book-name source, not from the per-module names.
        BibleReferenceDataSnapshot(
            modules = moduleInfos,
            knownModuleAbbreviations = moduleAbbreviations.toSet(),
            knownBookAbbreviations = knownBookAbbreviations,
            maxChapterNumberByBook = maxChapterNumberByBook,
            maxVerseNumberByBookAndChapter = maxVerseNumberByBookAndChapter,
        )
    }
}
