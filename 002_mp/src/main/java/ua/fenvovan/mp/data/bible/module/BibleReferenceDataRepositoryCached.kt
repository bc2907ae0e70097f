package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.reference.BibleBookChapter
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceBookAbbreviation
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataSnapshot
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceModuleInfo

/**
 * Written into every cache DTO so that files saved with an older DTO shape can be told apart;
 * raise it when the shape changes.
 */
private const val BIBLE_REFERENCE_DATA_CACHE_SCHEMA_VERSION = 2

/**
 * Sets and maps are emitted in sorted order so equal snapshots always encode to the same JSON. For
 * example, chapters {3→5, 1→50} become book 1 then book 3, and verse entries sort by book and then
 * by chapter.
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

private fun List<BibleReferenceBookAbbreviation>.toCacheDtos(): List<BibleReferenceBookAbbreviationCacheDto> =
    map { abbreviation ->
        BibleReferenceBookAbbreviationCacheDto(
            abbreviation = abbreviation.abbreviation,
            language = abbreviation.language,
            bookNumber = abbreviation.bookNumber,
        )
    }

/**
 * Reverse of toCacheDto, but schemaVersion and knownBookAbbreviationsSourceCacheKey are not
 * carried into the domain snapshot. If a key repeats, associate keeps the last entry, so a book
 * listed twice ends up with the later maxChapterNumber. Duplicate module abbreviations collapse
 * into one set entry.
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

private fun List<BibleReferenceBookAbbreviationCacheDto>.toDomainBookAbbreviations(): List<BibleReferenceBookAbbreviation> =
    map { abbreviation ->
        BibleReferenceBookAbbreviation(
            abbreviation = abbreviation.abbreviation,
            language = abbreviation.language,
            bookNumber = abbreviation.bookNumber,
        )
    }
