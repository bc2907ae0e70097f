/*
 * Builds per-verse cross-reference lists for one Bible chapter. loadChapter narrows the installed
 * cross-reference modules through the filter and loads one chapter from each in concurrent tasks.
 * Each requested verse is mapped from the Bible module's numbering through the current
 * versification into each module's numbering, and the matches are merged into per-verse buckets
 * under a mutex. After all tasks finish, each bucket is pruned, sorted and turned into labelled
 * items. Book abbreviations come through a one-module cache held in two fields that persist
 * between calls.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.BibleReferenceRange
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.crossreference.CrossReference
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.crossreference.addIfMissingOrMoreVoted
import ua.fenvovan.mp.domain.crossreference.filterCrossReferencesForVerse
import ua.fenvovan.mp.domain.crossreference.removeRedundantCrossReferences
import ua.fenvovan.mp.domain.crossreference.sortCrossReferences
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Loads the cross references shown in the Bible text for the requested verses of a chapter,
 * collected from all applicable installed cross-reference modules.
 *
 * Pipeline edge cases: items without a resolvable book abbreviation are dropped; duplicates
 * from different modules merge via add-if-missing-or-more-voted; cross-reference modules load
 * in parallel on the IO dispatcher, a limited number at a time.
 */
class CrossReferencesInBibleTextLoader(
    private val crossReferencesRepository: CrossReferencesRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    private val bibleModuleStructureRepository: BibleModuleStructureRepository? = null,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * Names the Bible module whose map is held in bookAbbreviations; only one module is cached, so
     * asking for a different module replaces both fields.
     */
    private var bookAbbreviationsModule: String? = null
    private var bookAbbreviations: Map<Int, String> = emptyMap()

    /**
     * Verses that end up with no items are left out of the result, and EMPTY is returned early
     * when no positive verse numbers or no applicable modules remain.
     */
    suspend fun loadChapter(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int,
        nativeVerseNumbers: Collection<Int>,
        filter: CrossReferenceInBibleTextFilter,
        sortedByRelevance: Boolean = true,
    ): CrossReferencesInBibleTextChapter? = withContext(dispatcherProvider.io) {
        // Drops non-positive and repeated numbers and sorts the rest, e.g. [3, 0, 2, 3] becomes
        // [2, 3]; verses.first() below is therefore the smallest requested verse.
        val verses = nativeVerseNumbers.filter { it > 0 }.distinct().sorted()
        if (verses.isEmpty()) return@withContext CrossReferencesInBibleTextChapter.EMPTY
        // The filter picks, from all installed cross-reference modules, the ones to use for this
        // Bible module and book.
        val installed = filter.moduleAbbreviationsFor(
            bibleModuleAbbreviation,
            nativeBookNumber,
            moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.CROSS_REFERENCES),
        )
        if (installed.isEmpty()) return@withContext CrossReferencesInBibleTextChapter.EMPTY

        // Prepares the Bible module's versification data before toCurrentForModule is called on
        // its references below.
        versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbreviation))
        val bookAbbreviationByNumber = loadBookAbbreviationByNumber(bibleModuleAbbreviation)
        val currentVersification = versificationCoordinator.currentVersification
        // A bucket exists for every verse before the tasks start, so getValue cannot throw and the
        // tasks only change the lists, never the map itself.
        val mergedByNativeVerse = verses.associateWith { mutableListOf<CrossReference>() }
        // Filled only for modules that returned references; a missing versification id is stored
        // as an empty string, and later steps read it back by source module.
        val versificationIdByAbbreviation = mutableMapOf<String, String>()
        val mergeMutex = Mutex()
        // All async tasks start at once, but the permits let only PARALLEL_CR_MODULE_LOADS of them
        // load a module at the same time.
        val parallelism = Semaphore(PARALLEL_CR_MODULE_LOADS)
        coroutineScope {
            installed.map { abbreviation ->
                async {
                    parallelism.withPermit {
                        // Lets a cancelled load stop before it reads the next module.
                        coroutineContext.ensureActive()
                        // A module without info is skipped; return@async ends only this module's
                        // task.
                        val info = crossReferencesRepository.readModuleInfo(abbreviation) ?: return@async
                        // Only the chapter that the first verse maps to is loaded from the module,
                        // so a verse that the mapping places in another chapter finds no matches.
                        val sampleNative = BibleReferenceNative(
                            bookNumber = nativeBookNumber,
                            chapterNumber = nativeChapterNumber,
                            verseNumber = verses.first(),
                            moduleAbbreviation = bibleModuleAbbreviation,
                        )
                        // Two-step mapping: Bible module numbering to the current versification,
                        // then to the cross-reference module's own numbering using its
                        // versificationId.
                        val sampleCurrent = versificationCoordinator.toCurrentForModule(sampleNative)
                        val crChapter = currentVersification.toNative(
                            sampleCurrent.copy(moduleAbbreviation = abbreviation),
                            info.versificationId,
                        )
                        val refs = crossReferencesRepository.loadCrossReferencesForChapter(
                            abbreviation,
                            crChapter.bookNumber,
                            crChapter.chapterNumber,
                        )
                        // A module with no references for the chapter returns here, before its
                        // versification id is recorded.
                        if (refs.isEmpty()) return@async
                        // Several tasks can write this shared map at once, so the write is locked.
                        mergeMutex.withLock { versificationIdByAbbreviation[abbreviation] = info.versificationId.orEmpty() }
                        for (nativeVerse in verses) {
                            coroutineContext.ensureActive()
                            // Each verse is mapped on its own, because a versification can shift
                            // verse numbers differently within a chapter.
                            val brn = sampleNative.copy(verseNumber = nativeVerse)
                            val currentVerse = versificationCoordinator.toCurrentForModule(brn)
                            val crVerse = currentVersification.toNative(
                                currentVerse.copy(moduleAbbreviation = abbreviation),
                                info.versificationId,
                            )
                            val matches = filterCrossReferencesForVerse(refs, crVerse, forAllVersesInSourceRange = false)
                            if (matches.isEmpty()) continue
                            // Buckets are shared by all modules, so merging is locked; a reference
                            // found in two modules ends up as one entry.
                            mergeMutex.withLock {
                                val bucket = mergedByNativeVerse.getValue(nativeVerse)
                                matches.forEach { ref -> addIfMissingOrMoreVoted(bucket, ref) }
                            }
                        }
                    }
                }
            }.awaitAll()
        }

        // awaitAll has returned, so no task still touches the buckets and no lock is needed from
        // here on.
        val verseCrossReferences = mutableMapOf<Int, List<CrossReferenceInBibleTextItem>>()
        for (nativeVerse in verses) {
            val merged = mergedByNativeVerse.getValue(nativeVerse)
            if (merged.isEmpty()) continue
            // Redundancy is judged on target ranges converted to the Bible module's displayed
            // verses, so references from modules with different versifications are compared in one
            // numbering.
            removeRedundantCrossReferences(merged) { ref ->
                currentRangeFor(ref, bibleModuleAbbreviation, versificationIdByAbbreviation)
            }
            sortCrossReferences(merged, sortedByRelevance)
            val items = merged.mapNotNull { ref ->
                prepareItem(ref, bibleModuleAbbreviation, bookAbbreviationByNumber, versificationIdByAbbreviation)
            }
            // A verse whose references all lacked a book abbreviation gets no entry.
            if (items.isNotEmpty()) verseCrossReferences[nativeVerse] = items
        }
        CrossReferencesInBibleTextChapter(verseCrossReferences)
    }

    /**
     * Prefers the structure repository's abbreviation, falling back to the title when it is blank;
     * without that repository, moduleDataSource's short name is used the same way. The resolver
     * overlay is applied on every call on top of the cached map and is not stored.
     */
    private suspend fun loadBookAbbreviationByNumber(bibleModule: String): Map<Int, String> {
        val baseMap = if (bookAbbreviationsModule == bibleModule) {
            bookAbbreviations
        } else {
            val loaded = bibleModuleStructureRepository?.listBookDescriptors(bibleModule)
                ?.associate { it.bookNumber to it.abbreviation.ifBlank { it.title } }
                ?: moduleDataSource.listBookDescriptors(bibleModule)
                    .associate { it.bookNumber to it.shortName.ifBlank { it.title } }
            bookAbbreviationsModule = bibleModule
            bookAbbreviations = loaded
            loaded
        }
        val resolver = bookAbbreviationResolver ?: return baseMap
        return resolver.overlayForModule(bibleModule, baseMap)
    }

    /**
     * Returns the target of a reference in the Bible module's displayed numbering; a
     * verseNumberEnd of 0 means a single verse and stays 0 in the result.
     */
    private fun currentRangeFor(
        reference: CrossReference,
        bibleModule: String,
        versificationIdByAbbreviation: Map<String, String>,
    ): BibleReferenceRange {
        val sourceModule = reference.sourceModuleAbbreviation
        val startNative = versificationCoordinator.alignNativeToModule(
            sourceModule,
            bibleModule,
            reference.to.start,
        )
        // No end verse means the target is one verse, so the start alignment is reused instead of
        // aligning a second time.
        val endNative = if (reference.to.verseNumberEnd == 0) {
            startNative
        } else {
            versificationCoordinator.alignNativeToModule(
                sourceModule,
                bibleModule,
                reference.to.start.copy(verseNumber = reference.to.verseNumberEnd),
            )
        }
        val startVerse = moduleDisplayVerseForNative(startNative)
        val endVerse = moduleDisplayVerseForNative(endNative)
        return BibleReferenceRange(
            start = BibleReference(
                bookNumber = startNative.bookNumber,
                chapterNumber = startNative.chapterNumber,
                verseNumber = startVerse,
                moduleAbbreviation = bibleModule,
            ),
            verseNumberEnd = if (reference.to.verseNumberEnd == 0) 0 else endVerse,
        )
    }

    /**
     * Aligns the target like currentRangeFor and then builds the label, e.g. a source range of
     * verses 5-7 pointing to book abbreviation "Rom", chapter 8, verses 28-30 gives "(5-7) Rom
     * 8:28-30". Returns null when the target book has no abbreviation.
     */
    private fun prepareItem(
        reference: CrossReference,
        bibleModule: String,
        bookAbbreviationByNumber: Map<Int, String>,
        versificationIdByAbbreviation: Map<String, String>,
    ): CrossReferenceInBibleTextItem? {
        val sourceModule = reference.sourceModuleAbbreviation
        val startNative = versificationCoordinator.alignNativeToModule(sourceModule, bibleModule, reference.to.start)
        val endNative = if (reference.to.verseNumberEnd == 0) {
            startNative
        } else {
            versificationCoordinator.alignNativeToModule(
                sourceModule,
                bibleModule,
                reference.to.start.copy(verseNumber = reference.to.verseNumberEnd),
            )
        }
        val startVerse = moduleDisplayVerseForNative(startNative)
        val endVerse = moduleDisplayVerseForNative(endNative)
        val verseNumberEnd = if (reference.to.verseNumberEnd == 0) 0 else endVerse
        val bookAbbreviation = bookAbbreviationByNumber[startNative.bookNumber] ?: return null
        // The source references are in the cross-reference module's numbering, so this id is
        // needed to convert them to the current versification.
        val moduleVersification = versificationIdByAbbreviation[sourceModule]
        val currentVersification = versificationCoordinator.currentVersification

        val fromStartCurrent = currentVersification.toCurrent(
            native = reference.from.start,
            moduleVersificationId = moduleVersification,
        )
        // With no source end verse, the end equals the start, so the range prefix below stays
        // empty; if the end verse cannot be converted, the module's own end number is used.
        val fromEndVerse = if (reference.from.verseNumberEnd == 0) {
            fromStartCurrent.verseNumber ?: 0
        } else {
            currentVersification.toCurrent(
                native = BibleReferenceNative(
                    bookNumber = reference.from.start.bookNumber,
                    chapterNumber = reference.from.start.chapterNumber,
                    verseNumber = reference.from.verseNumberEnd,
                    versificationId = reference.from.start.versificationId,
                    moduleAbbreviation = reference.from.start.moduleAbbreviation,
                ),
                moduleVersificationId = moduleVersification,
            ).verseNumber ?: reference.from.verseNumberEnd
        }
        val fromStartVerse = fromStartCurrent.verseNumber ?: 0
        // The prefix appears only for a source range of several verses: start 4 and end 4 give "",
        // start 4 and end 6 give "(4-6) ".
        val fromLabel = if (fromEndVerse == 0 || fromEndVerse == fromStartVerse) {
            ""
        } else {
            "($fromStartVerse-$fromEndVerse) "
        }
        val toLabel = formatChapterAndVerses(
            chapterNumber = startNative.chapterNumber,
            verseNumberStart = startVerse,
            verseNumberEnd = verseNumberEnd,
        )
        return CrossReferenceInBibleTextItem(
            crossReference = reference,
            targetReference = BibleReference(
                bookNumber = startNative.bookNumber,
                chapterNumber = startNative.chapterNumber,
                verseNumber = startVerse,
                moduleAbbreviation = bibleModule,
            ),
            targetVerseNumberEnd = verseNumberEnd,
            label = "$fromLabel$bookAbbreviation $toLabel",
        )
    }

    /**
     * Examples: (3, 5, 0) and (3, 5, 5) both give "3:5", while (3, 5, 7) gives "3:5-7".
     */
    private fun formatChapterAndVerses(
        chapterNumber: Int,
        verseNumberStart: Int,
        verseNumberEnd: Int,
    ): String {
        if (verseNumberEnd == 0) return "$chapterNumber:$verseNumberStart"
        if (verseNumberEnd == verseNumberStart) return "$chapterNumber:$verseNumberStart"
        return "$chapterNumber:$verseNumberStart-$verseNumberEnd"
    }

    // A segment past the first shifts the displayed verse number forward.
    private fun moduleDisplayVerseForNative(brn: BibleReferenceNative): Int = brn.segmentNumber?.let { segment ->
        if (segment <= 1) brn.verseNumber else brn.verseNumber + segment - 1
    } ?: brn.verseNumber

    private companion object {
        /**
         * Caps how many cross-reference modules loadChapter reads at the same time.
         */
        const val PARALLEL_CR_MODULE_LOADS = 2
    }
}
