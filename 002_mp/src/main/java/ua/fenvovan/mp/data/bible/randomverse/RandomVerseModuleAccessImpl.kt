/*
 * Serves a random-verse feature with a module's books, chapter and verse numbers, language,
 * content features and verse texts. Module metadata and stored texts come from moduleDataSource.
 * Chapter and verse lists come through currentStructure, so they are in the current numbering.
 * Verse texts are fetched by translating each current verse to the module's native key and reading
 * all keys in one bulk call. The coordinator is shared by currentStructure and by the reference
 * conversions.
 */
package ua.fenvovan.mp.data.bible.randomverse

import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.randomverse.RandomVerseBookInfo
import ua.fenvovan.mp.domain.bible.randomverse.RandomVerseModuleAccess
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.CurrentVersificationStructure
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver

/**
 * Default [RandomVerseModuleAccess]: module metadata comes from [BibleModuleRepository],
 * verse numbering from the [BibleModuleStructureRepository] plus the
 * [VersificationCoordinator].
 */
class RandomVerseModuleAccessImpl(
    private val moduleDataSource: BibleModuleRepository,
    structureRepository: BibleModuleStructureRepository,
    private val coordinator: VersificationCoordinator,
    // Per-module book-abbreviation overrides, consulted by `listBooks`. Nullable;
    // without one the module's own abbreviations are used.
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) : RandomVerseModuleAccess {

    /**
     * Built once from the structure repository and the same coordinator, so chapter and verse
     * listings follow the versification the coordinator resolves for each module.
     */
    private val currentStructure = CurrentVersificationStructure(
        structureRepository = structureRepository,
        coordinator = coordinator,
    )

    // Runs the block inside one retained read session on the module.
    override suspend fun <T> withModuleRead(moduleAbbreviation: String, block: suspend () -> T): T =
        moduleDataSource.withRetainedReadSession(moduleAbbreviation, block)

    override suspend fun listBooks(moduleAbbreviation: String): List<RandomVerseBookInfo> {
        // Book numbers of zero or below are dropped. Abbreviation falls back shortName, then
        // title, then longName, and title falls back the other way. For example, a blank shortName
        // with title "Genesis" gives abbreviation "Genesis".
        val books = moduleDataSource.listBookDescriptors(moduleAbbreviation)
            .filter { it.bookNumber > 0 }
            .map { book ->
                RandomVerseBookInfo(
                    bookNumber = book.bookNumber,
                    abbreviation = book.shortName.ifBlank { book.title.ifBlank { book.longName } },
                    title = book.longName.ifBlank { book.title.ifBlank { book.shortName } },
                )
            }
        // With no resolver the fallback abbreviations are returned as they are.
        val resolver = bookAbbreviationResolver ?: return books
        // Overlay the resolved book abbreviations for exactly the books this
        // module reports, in one bulk read.
        val overlay = resolver.overlayForModule(
            moduleAbbreviation,
            books.associate { it.bookNumber to it.abbreviation },
        )
        // Books the overlay lacks keep their own abbreviation. A copy is made only when the
        // abbreviation changes, so unchanged books stay the same instances.
        return books.map { book ->
            val shortcut = overlay[book.bookNumber] ?: book.abbreviation
            if (shortcut == book.abbreviation) book else book.copy(abbreviation = shortcut)
        }
    }

    /**
     * Chapter and verse numbers are delegated to currentStructure, so they are current-numbering
     * values, not the module's stored ones.
     */
    override suspend fun listChapterNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
    ): List<Int> = currentStructure.listChapterNumbers(moduleAbbreviation, bookNumber)

    override suspend fun listVerseNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
    ): List<Int> = currentStructure.listVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber)

    /**
     * A module with no stored features gets a default BibleModuleContentFeatures instance rather
     * than null.
     */
    override suspend fun contentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures =
        moduleDataSource.loadContentFeatures(moduleAbbreviation) ?: BibleModuleContentFeatures()

    // An unknown module or a module without a language gives an empty string.
    override suspend fun moduleLanguage(moduleAbbreviation: String): String =
        moduleDataSource.loadInfo(moduleAbbreviation)?.language.orEmpty()

    override suspend fun verseTextsInCurrentNumbering(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
    ): Map<Int, String> {
        // With no verses in the chapter the method returns before any conversion or store read.
        val currentVerses = listVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber)
        if (currentVerses.isEmpty()) return emptyMap()
        // Each current verse is converted to the module's native reference; keys keep the order of
        // currentVerses.
        val nativeByCurrentVerse = currentVerses.associateWith { verse ->
            coordinator.toNativeForModule(
                BibleReference(
                    bookNumber = bookNumber,
                    chapterNumber = chapterNumber,
                    verseNumber = verse,
                    moduleAbbreviation = moduleAbbreviation,
                ),
                moduleAbbreviation,
            )
        }
        // One bulk read for all native keys. If two current verses map to one native key, both
        // later receive the same text.
        val stored = moduleDataSource.loadVerseTextsByNativeKeys(
            moduleAbbreviation,
            nativeByCurrentVerse.values.map {
                NativeVerseKey(it.bookNumber, it.chapterNumber, it.verseNumber)
            },
        )
        // The result is keyed by current verse numbers. A native key with no stored text yields an
        // empty string, so every listed verse has an entry.
        return currentVerses.associateWith { verse ->
            val native = nativeByCurrentVerse.getValue(verse)
            stored[NativeVerseKey(native.bookNumber, native.chapterNumber, native.verseNumber)] ?: ""
        }
    }

    /**
     * Verse 1 anchors the chapter, so the returned reference is where the stored chapter's first
     * verse falls in the current numbering. Without Russian numbering the versification id is null
     * and the choice is left to the coordinator.
     */
    override fun storedChapterToCurrent(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        russianNumbering: Boolean,
    ): BibleReference = coordinator.toCurrentForStoredNative(
        BibleReferenceNative(
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = 1,
            // Russian chapter numbering forces the stored reference into the "RST+" system.
            versificationId = if (russianNumbering) "RST+" else null,
        ),
        moduleAbbreviation,
    )

    /**
     * True only when the coordinator's effective versification id for the module is exactly
     * "RST+", the same id storedChapterToCurrent forces.
     */
    override fun isCurrentVersificationRussian(moduleAbbreviation: String): Boolean =
        coordinator.effectiveVersificationId(moduleAbbreviation) == "RST+"
}
