/*
 * Picks which subheading sources apply to a Bible module from profile preferences, then reads
 * their subheadings through the repository, mapping verse references between the module's native
 * numbering and each source's versification. Chapter loading, nearest-subheading lookup and item
 * listing all depend on obtainSources for the list of sources. Chapter and item work is handed to
 * shared routines, and the item routine receives this loader so it can reach the internal
 * repositories. Book abbreviation maps come from the structure repository when one is given, else
 * from the module's descriptors, and are then optionally overlaid by the resolver.
 */
package ua.fenvovan.mp.feature.subheading

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.subheading.SubheadingsModuleInfo
import ua.fenvovan.mp.domain.subheading.SubheadingsRepository
import ua.fenvovan.mp.domain.subheading.isShowingSubheadingsSet

/**
 * Assembles the subheadings overlaid on Bible text from every selected source
 * (the built-in one plus installed subheading modules), in the current versification.
 */
class SubheadingsLoader(
    internal val subheadingsRepository: SubheadingsRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    internal val moduleDataSource: BibleModuleRepository,
    internal val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    internal val bibleModuleStructureRepository: BibleModuleStructureRepository? = null,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * Being a data class, two sources are equal exactly when their module infos are equal.
     */
    internal data class Source(
        val info: SubheadingsModuleInfo,
    )

    /**
     * Loads the subheadings of every selected source for the Bible text chapter,
     * on the I/O dispatcher.
     */
    suspend fun loadChapter(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int,
        nativeVerseNumbers: Collection<Int>,
        profilePrefs: ProfilePrefs,
    ): SubheadingsInBibleTextChapter = withContext(dispatcherProvider.io) {
        /**
         * The shared chapter routine takes the preferences and verse numbers before the book and
         * chapter, so the arguments are reordered here.
         */
        loadChapterSubheadings(profilePrefs, nativeVerseNumbers, bibleModuleAbbreviation, nativeBookNumber, nativeChapterNumber)
    }

    /**
     * Every selected source's nearest subheadings at or before the reading verse
     * (same verse counts), compared in the source's own versification, as plain texts.
     * The reference arrives in the Bible module's native numbering; subheadings sharing
     * the nearest verse are ordered by order, source and text.
     * Empty when no source is selected.
     */
    suspend fun nearestSubheadingPlainTexts(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int,
        nativeVerseNumber: Int,
        profilePrefs: ProfilePrefs,
    ): List<String> = withContext(dispatcherProvider.io) {
        val sources = obtainSources(bibleModuleAbbreviation, profilePrefs)
        if (sources.isEmpty()) {
            emptyList()
        } else {
            // The Bible module is prepared before currentVersification is read and before
            // references are converted for it.
            versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbreviation))
            val currentVersification = versificationCoordinator.currentVersification
            val result = mutableListOf<String>()
            sources.forEach { source ->
                val readingNative = BibleReferenceNative(
                    bookNumber = nativeBookNumber,
                    chapterNumber = nativeChapterNumber,
                    verseNumber = nativeVerseNumber,
                    moduleAbbreviation = bibleModuleAbbreviation,
                )
                // The reading verse goes from the Bible module's native numbering to the current
                // versification, then into the source's own numbering via its versificationId. The
                // copy relabels the reference with the source's abbreviation first.
                val readingCurrent = versificationCoordinator.toCurrentForModule(readingNative)
                val readingNativeForSource = currentVersification.toNative(
                    readingCurrent.copy(moduleAbbreviation = source.info.abbreviation),
                    source.info.versificationId,
                )
                val readingKey = ChapterVerseValue.of(
                    readingNativeForSource.chapterNumber,
                    readingNativeForSource.verseNumber,
                )
                // Built-in subheadings are fetched under the Bible module's abbreviation, not the
                // source's. A null result becomes empty, so that source adds nothing.
                val allForBook = if (source.info.builtIn) {
                    subheadingsRepository.loadBuiltInSubheadingsForBook(
                        bibleModuleAbbreviation,
                        readingNativeForSource.bookNumber,
                    )
                } else {
                    subheadingsRepository.loadSubheadingsForBook(
                        source.info.abbreviation,
                        readingNativeForSource.bookNumber,
                    )
                }.orEmpty()
                // Subheadings are compared with ChapterVerseValue ordering. If keys order by
                // chapter then verse, a reading at 3:5 with subheadings at 3:1, 3:5 and 3:7 keeps
                // 3:1 and 3:5.
                val atOrBelow = allForBook.filter {
                    ChapterVerseValue.of(it.reference.chapterNumber, it.reference.verseNumber) <= readingKey
                }
                // This is null when no subheading lies at or before the reading verse, for example
                // when reading comes before the book's first subheading. That source is then
                // skipped.
                val targetKey = atOrBelow.maxOfOrNull {
                    ChapterVerseValue.of(it.reference.chapterNumber, it.reference.verseNumber)
                }
                if (targetKey != null) {
                    // Only the subheadings at the nearest key are kept. A missing orderIfSeveral
                    // sorts as 0, so one with none comes before one with order 1.
                    atOrBelow
                        .filter {
                            ChapterVerseValue.of(it.reference.chapterNumber, it.reference.verseNumber) == targetKey
                        }
                        .sortedWith(
                            compareBy(
                                { it.orderIfSeveral ?: 0 },
                                { it.sourceAbbreviation },
                                { it.text },
                            ),
                        )
                        .forEach { result += it.text }
                }
            }
            // Texts are appended source by source in obtainSources order, so a selected built-in
            // source's texts come first.
            result
        }
    }

    /**
     * Every selected source's subheadings for the Bible module, or just one book's
     * when [currentBookNumber] is given.
     */
    suspend fun loadItems(
        bibleModuleAbbreviation: String,
        profilePrefs: ProfilePrefs,
        currentBookNumber: Int? = null,
    ): List<SubheadingItem> = withContext(dispatcherProvider.io) {
        // The loader passes itself so the shared routine can use its internal repositories.
        loadItemsForModule(this@SubheadingsLoader, bibleModuleAbbreviation, profilePrefs, currentBookNumber)
    }

    /**
     * True when at least one subheading source is selected for the module.
     */
    suspend fun hasAnySelectedSources(
        bibleModuleAbbreviation: String,
        profilePrefs: ProfilePrefs,
    ): Boolean = obtainSources(bibleModuleAbbreviation, profilePrefs).isNotEmpty()

    /**
     * Returns an empty list when the Bible module's info cannot be loaded. The built-in source, if
     * shown, is always first in the list.
     */
    internal suspend fun obtainSources(
        bibleModule: String,
        prefs: ProfilePrefs,
    ): List<Source> {
        val bibleModuleInfo = moduleDataSource.loadInfo(bibleModule) ?: return emptyList()
        val bibleLanguage = bibleModuleInfo.language.orEmpty()
        val sources = mutableListOf<Source>()

        val hasBuiltIn = subheadingsRepository.isBuiltInSubheadingsPresent(bibleModule)
        if (hasBuiltIn && prefs.isShowingSubheadingsSet(bibleLanguage, bibleModule)) {
            // If the built-in info cannot be read, a minimal info is used that is marked built-in
            // and carries the Bible module's abbreviation.
            val info = subheadingsRepository.readBuiltInModuleInfo(bibleModule)
                ?: SubheadingsModuleInfo(abbreviation = bibleModule, builtIn = true)
            sources += Source(info)
        }
        // Whenever built-in subheadings exist and replace the others, installed modules are
        // ignored. The result is then empty if the built-in source is not shown.
        if (hasBuiltIn && prefs.subheading.builtinReplacingOthers) {
            return sources
        }

        val installedSubheadingModules = moduleCatalogRepository.listInstalledModules(ModuleKind.SUBHEADINGS)
        for (module in installedSubheadingModules) {
            if (!prefs.isShowingSubheadingsSet(bibleLanguage, module.abbreviation)) continue
            // An installed module whose info cannot be read is skipped.
            val info = subheadingsRepository.readModuleInfo(module.abbreviation) ?: continue
            // The language filter applies only when the module declares a non-empty language. It
            // compares case-insensitively, so "UK" matches a Bible language of "uk", while "en" is
            // skipped.
            if (prefs.subheading.matchingLanguageOnly &&
                info.language.isNotEmpty() &&
                !info.language.equals(bibleLanguage, ignoreCase = true)
            ) {
                continue
            }
            sources += Source(info)
        }
        return sources
    }

    /** Book abbreviations keyed by book number, with the resolver's overlay applied. */
    internal suspend fun loadBookAbbreviationByNumber(bibleModule: String): Map<Int, String> {
        // This is null when no structure repository was supplied, in which case the Bible module
        // repository's descriptors are used instead.
        val descriptors = bibleModuleStructureRepository?.listBookDescriptors(bibleModule)
        val base = if (descriptors != null) {
            descriptors.associate {
                // A blank abbreviation falls back to the title. With associate, a repeated book
                // number keeps the last descriptor's value.
                it.bookNumber to if (it.abbreviation.isBlank()) it.title else it.abbreviation
            }
        } else {
            moduleDataSource.listBookDescriptors(bibleModule).associate {
                it.bookNumber to if (it.shortName.isBlank()) it.title else it.shortName
            }
        }
        return overlayAbbreviations(bibleModule, base)
    }

    private suspend fun overlayAbbreviations(
        bibleModule: String,
        loaded: Map<Int, String>,
    ): Map<Int, String> {
        // Without a resolver, the loaded map is returned unchanged.
        val resolver = bookAbbreviationResolver ?: return loaded
        return resolver.overlayForModule(bibleModule, loaded)
    }
}
