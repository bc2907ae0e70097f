/*
 * Gathers the cross-references for one verse from each installed cross-reference module that the
 * profile does not exclude, and turns them into display rows with target verse text, plus the text
 * of the source verses. load runs on the IO dispatcher and reads modules two at a time. After each
 * batch it merges the results into a MergeSnapshot, which holds the accumulated references and
 * each module's versification id. It then filters and sorts them, rebuilds the whole result with
 * buildLoaded, and reports progress and the update. buildLoaded aligns each target range into the
 * Bible module and fetches all needed texts in one ensurePlainTexts call through the plainTexts
 * and htmlTexts maps shared across batches. Finally, sourceVerseEntries widens the selected verse
 * to cover merged source ranges that contain it.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.module.ModuleKind
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.BibleReferenceRange
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.crossreference.CrossReference
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan
import ua.fenvovan.mp.feature.bible.verselist.BibleVersePlainTextEntry

/**
 * Loads the cross-references for a verse and builds one [CrossReferencesForVerseItem] per merged row,
 * together with the text of the source verses.
 */
class CrossReferencesForVerseLoader(
    internal val crossReferencesRepository: CrossReferencesRepository,
    internal val moduleCatalogRepository: ModuleCatalogRepository,
    internal val moduleDataSource: BibleModuleRepository,
    internal val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    private val bibleModuleStructureRepository: BibleModuleStructureRepository? = null,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    internal val verseListPlainTextLoader: BibleVerseListPlainTextLoader = BibleVerseListPlainTextLoader(
        moduleDataSource = moduleDataSource,
        versificationCoordinator = versificationCoordinator,
        dispatcherProvider = dispatcherProvider,
    ),
) {
    /**
     * Returns the last result built. When no modules remain after exclusion, the loop never runs,
     * so it returns the initial result without calling onProgress or onUpdate.
     */
    suspend fun load(
        request: CrossReferencesForVerseRequest,
        profilePrefs: ProfilePrefs,
        allowedBookNumbers: Set<Int>? = null,
        sortedByRelevance: Boolean = true,
        onUpdate: suspend (CrossReferencesForVerseLoaded) -> Unit = {},
        onProgress: (Float) -> Unit = {},
    ): CrossReferencesForVerseLoaded =
        withContext(dispatcherProvider.io) {
            val current = request.reference
            val bibleModule = request.bibleModuleAbbreviation
            // Book abbreviations are resolved once per load and reused for every batch's labels.
            val bookAbbreviationByNumber = loadBookAbbreviationByNumber(bibleModule)
            // The same two maps are passed to every buildLoaded call in this load, so whatever
            // ensurePlainTexts stores in them stays visible to later batches.
            val plainTexts = mutableMapOf<NativeVerseKey, String>()
            val htmlTexts = mutableMapOf<NativeVerseKey, String>()
            // Installed cross-reference modules, less those excluded for this window.
            val excluded = profilePrefs.crossReference.abbreviationsExcludedInSeparateWindow.toSet()
            val crModules = moduleCatalogRepository.listInstalledModules(ModuleKind.CROSS_REFERENCES)
                .filterNot { it.abbreviation in excluded }
            // The initial build uses an empty merge. It still yields the selected source verse's
            // text, because sourceVerseEntries with no references returns just that verse.
            var snapshot = MergeSnapshot(references = emptyList(), versificationIds = emptyMap())
            var loaded = buildLoaded(
                merged = snapshot.references,
                bibleModule = bibleModule,
                current = current,
                bookAbbreviationByNumber = bookAbbreviationByNumber,
                versificationIdByAbbreviation = snapshot.versificationIds,
                plainTexts = plainTexts,
                htmlTexts = htmlTexts,
                sourceSpans = emptyList(),
            )
            var modulesDone = 0
            // Cross-reference modules are read a few at a time; the partial result is published after each batch.
            crModules.chunked(PARALLEL_CR_MODULE_LOADS).forEach { batch ->
                val batchReferences = batch.map { crModule ->
                    async { crossReferencesRepository.listForVerse(crModule.abbreviation, current) }
                }.awaitAll()
                // A null versification id is stored as an empty string. A later module with the
                // same abbreviation overwrites the earlier entry.
                val versificationIds =
                    snapshot.versificationIds + batch.associate { it.abbreviation to it.versificationId.orEmpty() }
                // The filter runs over the whole accumulated list each time and is keyed on the
                // target book after alignment into bibleModule. A null allowedBookNumbers keeps
                // everything.
                val references = (snapshot.references + batchReferences.flatten()).filter { reference ->
                    allowedBookNumbers == null ||
                        currentRangeFor(reference, bibleModule, versificationIds).start.bookNumber in allowedBookNumbers
                }
                // sortedByDescending is stable, so references with equal votes keep their module
                // and batch order.
                snapshot = MergeSnapshot(
                    references = if (sortedByRelevance) references.sortedByDescending { it.votes } else references,
                    versificationIds = versificationIds,
                )
                // The whole result is rebuilt from the full snapshot, not appended, so each
                // onUpdate receives a complete list.
                loaded = buildLoaded(
                    merged = snapshot.references,
                    bibleModule = bibleModule,
                    current = current,
                    bookAbbreviationByNumber = bookAbbreviationByNumber,
                    versificationIdByAbbreviation = snapshot.versificationIds,
                    plainTexts = plainTexts,
                    htmlTexts = htmlTexts,
                    sourceSpans = emptyList(),
                )
                modulesDone += batch.size
                // With five modules, progress reads 0.4, 0.8 and then 1.0. No division by zero can
                // occur, because this body only runs for a non-empty module list.
                onProgress(modulesDone.toFloat() / crModules.size)
                onUpdate(loaded)
            }
            loaded
        }

    /**
     * Descriptors from the structure repository are preferred, using the abbreviation or else the
     * title. The module data source, using shortName or else title, is read only when that
     * repository is absent or returns null. The resolver, when present, then overlays its own
     * values.
     */
    internal suspend fun loadBookAbbreviationByNumber(bibleModule: String): Map<Int, String> {
        val fromStructure = bibleModuleStructureRepository?.listBookDescriptors(bibleModule)
        val loaded = fromStructure?.associate { it.bookNumber to it.abbreviation.ifBlank { it.title } }
            ?: moduleDataSource.listBookDescriptors(bibleModule).associate { book ->
                book.bookNumber to book.shortName.ifBlank { book.title }
            }
        val resolver = bookAbbreviationResolver ?: return loaded
        return resolver.overlayForModule(moduleAbbreviation = bibleModule, bookAbbreviationByNumber = loaded)
    }

    /**
     * Maps a cross-reference target into a verse range of the given Bible module.
     */
    internal fun currentRangeFor(
        reference: CrossReference,
        bibleModule: String,
        versificationIdByAbbreviation: Map<String, String>,
    ): BibleReferenceRange {
        val crModule = reference.sourceModuleAbbreviation
        val mappedStartNative = versificationCoordinator.alignNativeToModule(
            sourceModuleAbbreviation = crModule,
            targetModuleAbbreviation = bibleModule,
            reference = reference.to.start,
        )
        // A verseNumberEnd of 0 marks a single verse. Otherwise the end is aligned on its own by
        // putting the end verse number into the start reference.
        val mappedEndNative =
            if (reference.to.verseNumberEnd == 0) {
                mappedStartNative
            } else {
                versificationCoordinator.alignNativeToModule(
                    sourceModuleAbbreviation = crModule,
                    targetModuleAbbreviation = bibleModule,
                    reference = reference.to.start.copy(verseNumber = reference.to.verseNumberEnd),
                )
            }
        val startCurrent = moduleDisplayVerseForNative(mappedStartNative)
        val endCurrent = moduleDisplayVerseForNative(mappedEndNative)
        // The book and chapter come only from the aligned start, so an end that aligns into
        // another chapter contributes just its verse number.
        val current = BibleReference(
            bookNumber = mappedStartNative.bookNumber,
            chapterNumber = mappedStartNative.chapterNumber,
            verseNumber = startCurrent,
            moduleAbbreviation = bibleModule,
        )
        // The 0 single-verse convention is kept for the returned range.
        val currentEnd = if (reference.to.verseNumberEnd == 0) 0 else endCurrent
        return BibleReferenceRange(start = current, verseNumberEnd = currentEnd)
    }

    /** Display verse for a native reference; each segment after the first moves the verse number one further. */
    private fun moduleDisplayVerseForNative(brn: BibleReferenceNative): Int {
        // For example, verse 7 with segment 3 displays as 9. A null segment or segment 1 leaves it
        // at 7.
        val seg = brn.segmentNumber
        if (seg != null && seg > 1) {
            return brn.verseNumber + seg - 1
        }
        return brn.verseNumber
    }

    private suspend fun buildLoaded(
        merged: List<CrossReference>,
        bibleModule: String,
        current: BibleReference,
        bookAbbreviationByNumber: Map<Int, String>,
        versificationIdByAbbreviation: Map<String, String>,
        plainTexts: MutableMap<NativeVerseKey, String>,
        htmlTexts: MutableMap<NativeVerseKey, String>,
        sourceSpans: List<BibleVerseListTextSpan>,
    ): CrossReferencesForVerseLoaded {
        // Cancellation is checked before the build and again for each row, so a cancelled load
        // stops between rows instead of finishing every alignment.
        coroutineContext.ensureActive()
        val preparedRows = merged.map { reference ->
            coroutineContext.ensureActive()
            val crModule = reference.sourceModuleAbbreviation
            val startCrVerse = reference.to.start.verseNumber
            // Taking the min and max handles an end of 0 or an end before the start. For example,
            // start 5 with end 3 gives 3..5. Because the range is never empty, first() and last()
            // below never throw.
            val endCrVerse = if (reference.to.verseNumberEnd == 0) startCrVerse else reference.to.verseNumberEnd
            val alignedStart = minOf(startCrVerse, endCrVerse)
            val alignedEnd = maxOf(startCrVerse, endCrVerse)
            // Each verse of the cross-reference module is aligned on its own, so the row gets one
            // entry per source verse even when the target versification numbers them differently.
            val verseEntries = (alignedStart..alignedEnd).map { crVerseNumber ->
                val bibleNative = versificationCoordinator.alignNativeToModule(
                    sourceModuleAbbreviation = crModule,
                    targetModuleAbbreviation = bibleModule,
                    reference = reference.to.start.copy(verseNumber = crVerseNumber),
                )
                verseListPlainTextLoader.entryForBibleNative(
                    bibleModule = bibleModule,
                    brn = bibleNative,
                )
            }
            val first = verseEntries.first()
            val last = verseEntries.last()
            val targetCurrent = BibleReference(
                bookNumber = first.nativeKey.bookNumber,
                chapterNumber = first.displayChapterNumber,
                verseNumber = first.displayVerseNumber,
                moduleAbbreviation = bibleModule,
            )
            // The end collapses to 0 for a single verse, or when the first and last entries show
            // the same verse number. The label and item then show only one verse.
            val currentEnd = if (reference.to.verseNumberEnd == 0 || last.displayVerseNumber == first.displayVerseNumber) {
                0
            } else {
                last.displayVerseNumber
            }
            // When a book has no known abbreviation, the label shows its number.
            val abbr = bookAbbreviationByNumber[targetCurrent.bookNumber] ?: targetCurrent.bookNumber.toString()
            val chapterAndVerses = formatChapterAndVerses(
                chapterNumber = targetCurrent.chapterNumber,
                startVerse = first.displayVerseNumber,
                endVerse = currentEnd,
            )
            PreparedItem(
                crossReference = reference,
                targetReference = targetCurrent,
                targetVerseNumberEnd = currentEnd,
                bookAbbreviation = abbr,
                chapterAndVersesLabel = chapterAndVerses,
                relevanceLabel = formatRelevance(reference),
                verseEntries = verseEntries,
            )
        }
        val sourceVerseEntries = sourceVerseEntries(
            merged = merged,
            current = current,
            bibleModule = bibleModule,
            versificationIdByAbbreviation = versificationIdByAbbreviation,
        )
        // Target keys from every row and the source keys are deduplicated so that ensurePlainTexts
        // is called once with each key once.
        val allRefs = (
            preparedRows.flatMap { row -> row.verseEntries.map { it.nativeKey } } +
                sourceVerseEntries.map { it.nativeKey }
        ).distinct()
        verseListPlainTextLoader.ensurePlainTexts(bibleModule, allRefs, plainTexts, htmlTexts)
        val items = preparedRows.map { row ->
            CrossReferencesForVerseItem(
                crossReference = row.crossReference,
                targetReference = row.targetReference,
                targetVerseNumberEnd = row.targetVerseNumberEnd,
                bookAbbreviation = row.bookAbbreviation,
                chapterAndVersesLabel = row.chapterAndVersesLabel,
                relevanceLabel = row.relevanceLabel,
                verseTextSpans = verseListPlainTextLoader.buildSpans(
                    row.verseEntries,
                    plainTexts,
                    BibleVerseListPlainTextLoader.InlineNumbering.MULTI_VERSE_ONLY,
                    htmlTexts,
                ),
            )
        }
        // With no source entries, the start falls back to the selected verse and then to 1.
        val sourceStartVerse = sourceVerseEntries.firstOrNull()?.displayVerseNumber ?: current.verseNumber ?: 1
        val sourceEndVerse = sourceVerseEntries.lastOrNull()?.displayVerseNumber ?: sourceStartVerse
        // An empty span list falls back to sourceSpans.
        val sourceDisplayText = verseListPlainTextLoader.buildSpans(
            sourceVerseEntries,
            plainTexts,
            BibleVerseListPlainTextLoader.InlineNumbering.MULTI_VERSE_ONLY,
        ).ifEmpty { sourceSpans }
        return CrossReferencesForVerseLoaded(
            sourceVerseTextSpans = sourceDisplayText,
            sourceVerseNumberStart = sourceStartVerse,
            sourceVerseNumberEnd = if (sourceEndVerse == sourceStartVerse) 0 else sourceEndVerse,
            items = items,
        )
    }

    /**
     * Starts from the selected verse (or 1) and widens to every source range in the same book and
     * chapter that contains it. For example, with verse 5 selected, a source of 4–6 widens the
     * range to 4..6, while a source of 7–8 is ignored. Each verse number in the final range
     * becomes one entry in bibleModule.
     */
    internal suspend fun sourceVerseEntries(
        merged: List<CrossReference>,
        current: BibleReference,
        bibleModule: String,
        versificationIdByAbbreviation: Map<String, String>,
    ): List<BibleVersePlainTextEntry> {
        val selectedVerse = current.verseNumber ?: 1
        var rangeStart = selectedVerse
        var rangeEnd = selectedVerse
        merged.forEach { reference ->
            val versificationId = versificationIdByAbbreviation[reference.sourceModuleAbbreviation]
            // The source start is converted with the versification id of the reference's own
            // module, taken from the snapshot map.
            val fromStart = versificationCoordinator.currentVersification.toCurrent(
                native = reference.from.start,
                moduleVersificationId = versificationId,
            )
            if (fromStart.bookNumber != current.bookNumber || fromStart.chapterNumber != current.chapterNumber) {
                return@forEach
            }
            // A reference whose converted start has no verse number cannot be placed and is
            // skipped.
            val startVerse = fromStart.verseNumber ?: return@forEach
            val endVerse = if (reference.from.verseNumberEnd == 0) {
                startVerse
            } else {
                // The end is converted the same way. If the conversion yields no verse, the
                // unconverted end number is used instead.
                versificationCoordinator.currentVersification.toCurrent(
                    native = BibleReferenceNative(
                        reference.from.start.bookNumber,
                        reference.from.start.chapterNumber,
                        reference.from.verseNumberEnd,
                        versificationId = reference.from.start.versificationId,
                        moduleAbbreviation = reference.from.start.moduleAbbreviation,
                    ),
                    moduleVersificationId = versificationId,
                ).verseNumber ?: reference.from.verseNumberEnd
            }
            // Only ranges that include the selected verse can widen the result, so unrelated
            // references elsewhere in the chapter do not add verses.
            if (selectedVerse >= startVerse && selectedVerse <= endVerse) {
                rangeStart = minOf(rangeStart, startVerse)
                rangeEnd = maxOf(rangeEnd, endVerse)
            }
        }
        // Every entry is tied to bibleModule, and each keeps its own number as its display verse
        // number.
        val sourceReference = current.copy(verseNumber = selectedVerse, moduleAbbreviation = bibleModule)
        return (rangeStart..rangeEnd).map { verseNumber ->
            verseEntryForCurrent(
                current = sourceReference.copy(verseNumber = verseNumber),
                bibleModule = bibleModule,
                displayVerseNumber = verseNumber,
            )
        }
    }

    private suspend fun verseEntryForCurrent(
        current: BibleReference,
        bibleModule: String,
        displayVerseNumber: Int,
    ): BibleVersePlainTextEntry =
        verseListPlainTextLoader.entryForCurrentReference(
            bibleModule = bibleModule,
            current = current,
            displayVerseNumber = displayVerseNumber,
        )

    private data class PreparedItem(
        val crossReference: CrossReference,
        val targetReference: BibleReference,
        val targetVerseNumberEnd: Int,
        val bookAbbreviation: String,
        val chapterAndVersesLabel: String,
        val relevanceLabel: String,
        val verseEntries: List<BibleVersePlainTextEntry>,
    )

    private fun formatChapterAndVerses(
        chapterNumber: Int,
        startVerse: Int,
        endVerse: Int,
    ): String {
        // For example, chapter 3 gives "3:16" for a single verse and "3:16-18" for a range.
        return if (endVerse == 0 || endVerse == startVerse) {
            "$chapterNumber:$startVerse"
        } else {
            "$chapterNumber:$startVerse-$endVerse"
        }
    }

    private fun formatRelevance(reference: CrossReference): String {
        val moduleLabel = "(${reference.sourceModuleAbbreviation})"
        // When votes equal 1000, only the module label, such as "(X)", is shown. Otherwise the
        // count comes first, separated by two spaces, as in "12  (X)".
        return if (reference.votes == 1000) moduleLabel else "${reference.votes}  $moduleLabel"
    }

    internal data class MergeSnapshot(
        val references: List<CrossReference>,
        /** Cross-reference module abbreviation → versification id. */
        val versificationIds: Map<String, String>,
    )

    private companion object {
        /**
         * This caps how many cross-reference modules are read concurrently. It also sets how many
         * modules each progress and update step covers.
         */
        const val PARALLEL_CR_MODULE_LOADS = 2
    }
}
