/*
 * Builds display-ready chapter content from a Bible module in three ways: a batch of whole
 * chapters, a set of single verses picked by native key, or a streamed load of one book that
 * reports its progress. Each way loads the module info, the content features (with defaults when
 * missing), the book descriptor and, when footnotes are shown, the footnotes index. It then passes
 * each chapter through segment splitting, chapter-title formatting, subheading and
 * commentary-hyperlink loading, and finally blocksBuilder. The constructor's function parameters
 * are called while each chapter is built, so versification and digit settings are read at that
 * moment. The streamed load emits Metadata first, then full Content snapshots, ForegroundReady and
 * Complete, and turns failures into the module's two exception types.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadEvent
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.VersificationVerseSplitPlan
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext
import ua.fenvovan.mp.domain.commentary.BibleChapterCommentaryHyperlinksLoader
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.subheading.BibleChapterExternalSubheadingsLoader
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter
import ua.fenvovan.mp.domain.bible.module.BibleModuleVerse
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile
import ua.fenvovan.mp.domain.bible.BibleBookNotInModuleException
import ua.fenvovan.mp.domain.bible.BibleModuleNotAvailableException
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadRequest
import ua.fenvovan.mp.domain.bible.loading.BibleBookMetadata
import ua.fenvovan.mp.domain.bible.loading.BibleChapterRetrievalPrioritizer
import ua.fenvovan.mp.domain.commentary.CommentariesInBibleTextChapter
import ua.fenvovan.mp.domain.subheading.BibleExternalSubheading
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleBookDescriptor
import ua.fenvovan.mp.domain.bible.structure.BibleBookChapterOrder
import ua.fenvovan.mp.domain.bible.versification.BibleChapterVersificationSplitter
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceDisplayFormatter
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative

/**
 * Turns the per-chapter maps into content objects sorted by chapter number, so keys inserted as 3,
 * 1, 2 come out as chapters 1, 2, 3. A chapter with no footnotes entry gets an empty map. The
 * punctuation flags and the language are the same for every chapter because they describe the
 * whole book.
 */
private fun chapterContents(
    loadedBlocks: Map<Int, List<BibleContentBlock>>,
    loadedFootnotes: Map<Int, Map<BibleWordKey, String>>,
    leftDoubleQuoteIsClosing: Boolean,
    leftGuillemetOnTheRight: Boolean,
    language: String,
): List<BibleChapterContent> = loadedBlocks
    .entries
    .sortedBy { it.key }
    .map { (number, blocks) ->
        BibleChapterContent(
            chapterNumber = number,
            blocks = blocks,
            footnotesByMarkerKey = loadedFootnotes[number].orEmpty(),
            leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
            leftGuillemetOnTheRight = leftGuillemetOnTheRight,
            language = language,
        )
    }

/**
 * Emits one Content event that covers every chapter loaded so far, not just the newest one. Each
 * call builds a new list from the maps' current entries, so every later snapshot also holds the
 * chapters from the earlier ones.
 */
internal suspend fun FlowCollector<BibleBookLoadEvent>.emitContent(
    loadedBlocks: Map<Int, List<BibleContentBlock>>,
    loadedFootnotes: Map<Int, Map<BibleWordKey, String>>,
    leftDoubleQuoteIsClosing: Boolean,
    leftGuillemetOnTheRight: Boolean,
    language: String,
) {
    emit(
        BibleBookLoadEvent.Content(
            chapterContents = chapterContents(
                loadedBlocks = loadedBlocks,
                loadedFootnotes = loadedFootnotes,
                leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                leftGuillemetOnTheRight = leftGuillemetOnTheRight,
                language = language,
            ),
        ),
    )
}

/**
 * Only moduleDataSource is required. With the other defaults there are no footnotes or logging, no
 * current versification, an empty module versification id, both display flags false, and no split
 * plans.
 */
@StabilityInferred(parameters = 0)
class BibleModuleTextRepositoryImpl(
    private val moduleDataSource: BibleModuleRepository,
    private val footnotesDataSource: BibleFootnotesModuleDataSource? = null,
    internal val blocksBuilder: BibleContentBlocksBuilder = BibleContentBlocksBuilder(),
    internal val logger: Logger? = null,
    /**
     * Provider for the current versification, or null if there is none.
     */
    private val currentVersification: () -> CurrentVersification? = { null },
    /**
     * Returns the default versification id of a given module.
     */
    private val moduleVersificationId: (String?, Int) -> String = { _, _ -> "" },
    private val showModuleVersificationWhereDiffers: () -> Boolean = { false },
    internal val usingNationalDigits: () -> Boolean = { false },
    private val segmentSplitPlanFor: suspend (
        moduleFileNameWithoutExtension: String?,
        chapterNumber: Int,
        chapterVerseCount: Int,
        cachedModuleVerseCount: Int?,
    ) -> VersificationVerseSplitPlan? = { _, _, _, _ -> null },
) : BibleModuleTextRepository {
    internal companion object {
        const val BACKGROUND_CACHE_EMIT_CHAPTER_INTERVAL = 2

        /**
         * Lists the chapters the reader needs before the book counts as ready to show: the
         * requested chapter, the one after it, and the one before it when hasCarryPredecessor is
         * true. Numbers the book lacks are filtered out. For example, with chapters 1..5,
         * requested 1 and carry true, listOfNotNull gives 0, 1, 2, and filtering leaves 1, 2. With
         * requested 5 and carry false it gives 5, 6, which filters to 5.
         */
        fun foregroundReadyChapterNumbers(
            chapterNumbers: List<Int>,
            requestedChapterNumber: Int,
            hasCarryPredecessor: Boolean,
        ): List<Int> =
            listOfNotNull(
                if (hasCarryPredecessor) requestedChapterNumber - 1 else null,
                requestedChapterNumber,
                requestedChapterNumber + 1,
            ).filter(chapterNumbers::contains)

        /**
         * True when every listed chapter has an entry in the map. Because all() is true on an
         * empty list, an empty chapterNumbers also gives true here, unlike the overload below.
         */
        fun allChaptersLoaded(
            loadedBlocksByChapterNumber: Map<Int, List<BibleContentBlock>>,
            chapterNumbers: List<Int>,
        ): Boolean =
            chapterNumbers.all(loadedBlocksByChapterNumber::containsKey)

        /** True when there is at least one chapter and every chapter has a loaded block. */
        @JvmName("allChaptersLoadedOfAny")
        fun allChaptersLoaded(loadedBlocks: Map<Int, *>, chapterNumbers: List<Int>): Boolean =
            chapterNumbers.isNotEmpty() && chapterNumbers.all { loadedBlocks.containsKey(it) }
}

    private data class VersificationDescriptor(
        val subParentBookId: Int? = null,
        val chapterNumber: Int? = null,
        val verseNumber: Int? = null,
    )

    // Groups the flag for showing the module's own numbering where it differs with the module's
    // and the current versification ids; either id may be null.
    data class VersificationModuleInfo(
        val showModuleVersificationWhereDiffers: Boolean,
        val moduleVersificationId: String?,
        val currentVersificationId: String?,
    )

    /**
     * Loads the contents of the given chapters of one book, loading the module info, book descriptor and
     * footnotes index once for all of them. Non-positive chapter numbers are ignored. Only the chapters
     * that exist are returned, sorted by chapter number.
     */
    override suspend fun loadChapterContents(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: Collection<Int>,
        shownFeatures: BibleShownFeatures,
        wordLinkingSettings: BibleWordActionSettings,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader?,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader?,
        bookAbbreviationByNumber: Map<Int, String>,
        strongNumberDisplay: BibleStrongNumberDisplayContext?,
    ): List<BibleChapterContent> {
        /**
         * Drops non-positive numbers and duplicates and sorts what is left, so the input 3, 0, 2,
         * 3, -1 becomes 2, 3.
         */
        val distinctChapters = chapterNumbers.filter { it > 0 }.toSet().sorted()
        if (distinctChapters.isEmpty()) return emptyList()

        /**
         * A missing module or book gives an empty result here instead of the exceptions that
         * loadBibleBook throws.
         */
        val moduleInfo = moduleDataSource.loadInfo(moduleAbbreviation) ?: return emptyList()
        val features = moduleDataSource.loadContentFeatures(moduleAbbreviation)
                ?: BibleModuleContentFeatures()
        val bookDescriptor = moduleDataSource.loadBookDescriptor(moduleAbbreviation, bookNumber) ?: return emptyList()
        /**
         * Only chapters the module actually has come back, so the result can be shorter than
         * distinctChapters. If none are found, the result is empty.
         */
        val chapters = moduleDataSource.loadChapters(moduleAbbreviation, bookNumber, distinctChapters)
        if (chapters.isEmpty()) return emptyList()

        /**
         * Loaded once for the whole book, and only when footnotes are shown and a footnotes source
         * was supplied; otherwise the builder gets null.
         */
        val footnoteIdToContent: BibleBookFootnotesIndex? =
            if (shownFeatures.showFootnotes) {
                footnotesDataSource?.loadFootnotesIndex(moduleAbbreviation, bookNumber)
            } else null
        val textDirection = if (moduleInfo.isRightToLeft(bookNumber)) TextDirection.RIGHT_TO_LEFT else TextDirection.LEFT_TO_RIGHT

        /**
         * Segment splits are applied first, so the chapter title, the subheadings and the
         * hyperlinks all see the split verse list rather than the stored one.
         */
        return chapters.map { loadedChapter ->
            val chapter = applySegmentSplits(moduleAbbreviation, bookNumber, loadedChapter)
            val result = blocksBuilder.buildChapterBlocks(
                moduleChapter = chapter,
                bookNumber = bookNumber,
                bookTitle = bookDescriptor.title,
                chapterTitle = formattedChapterTitle(moduleInfo, moduleAbbreviation, bookNumber, chapter),
                direction = textDirection,
                moduleAbbreviation = moduleAbbreviation,
                contentFeatures = features,
                shownFeatures = shownFeatures,
                info = moduleInfo,
                wordLinkingSettings = wordLinkingSettings,
                footnotesIndex = footnoteIdToContent,
                formatVerseNumberLabel = verseNumberLabelFormatter(moduleAbbreviation),
                useNationalDigits = usingNationalDigits(),
                externalSubheadingsByVerse = loadExternalSubheadingsForChapter(chapter, shownFeatures, externalSubheadingsLoader),
                commentaryHyperlinks = loadCommentaryHyperlinksForChapter(chapter, shownFeatures, commentaryHyperlinksLoader),
                bookAbbreviationByNumber = bookAbbreviationByNumber,
                strongNumberDisplay = strongNumberDisplay,
            )
            // The quote rule uses the module-wide language, while the guillemet flag and the
            // language field use the book-level overrides from forBook and languageForBook.
            BibleChapterContent(
                chapterNumber = loadedChapter.chapterNumber,
                blocks = result.blocks,
                footnotesByMarkerKey = result.footnotesByMarkerKey,
                leftDoubleQuoteIsClosing = BibleTextPunctuation.leftDoubleQuoteIsClosingForLanguage(moduleInfo.language),
                leftGuillemetOnTheRight = moduleInfo.forBook(bookNumber).leftGuillemetOnTheRight,
                language = moduleInfo.languageForBook(bookNumber),
            )
        }.sortedBy { it.chapterNumber }
    }

    // Builds chapter contents that hold only the requested verses of one book, grouped by chapter.
    // Keys for other books are ignored, and chapters whose keys found no text are left out.
    override suspend fun loadNativeVerseContents(
        moduleAbbreviation: String,
        bookNumber: Int,
        keys: Collection<NativeVerseKey>,
        shownFeatures: BibleShownFeatures,
        wordLinkingSettings: BibleWordActionSettings,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader?,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader?,
        bookAbbreviationByNumber: Map<Int, String>,
        strongNumberDisplay: BibleStrongNumberDisplayContext?,
    ): List<BibleChapterContent> {
        // Keeps only this book's keys, removes duplicates and sorts by chapter and then verse. For
        // example, keys (book 2, verse 5), (book 1, verse 3), (book 2, verse 5) again and a key
        // from another book give (1, 3), (2, 5).
        val wantedKeys =
            keys.asSequence()
                .filter { it.bookNumber == bookNumber }
                .distinct()
                .sortedWith(compareBy({ it.chapterNumber }, { it.verseNumber }))
                .toList()
        if (wantedKeys.isEmpty()) return emptyList()
        // Like loadChapterContents, a missing module info, book descriptor or verse text gives an
        // empty list rather than an exception.
        val info = moduleDataSource.loadInfo(moduleAbbreviation) ?: return emptyList()
        val contentFeatures =
            moduleDataSource.loadContentFeatures(moduleAbbreviation) ?: BibleModuleContentFeatures()
        val book = moduleDataSource.loadBookDescriptor(moduleAbbreviation, bookNumber) ?: return emptyList()
        val verseTexts = moduleDataSource.loadVerseTextsByNativeKeys(moduleAbbreviation, wantedKeys)
        if (verseTexts.isEmpty()) return emptyList()

        val footnotesIndex =
            if (shownFeatures.showFootnotes) footnotesDataSource?.loadFootnotesIndex(moduleAbbreviation, bookNumber) else null
        val direction = if (info.isRightToLeft(bookNumber)) TextDirection.RIGHT_TO_LEFT else TextDirection.LEFT_TO_RIGHT

        // groupBy keeps the sorted order of wantedKeys, so both the chapters and the verses inside
        // them arrive in ascending order.
        return wantedKeys
            .groupBy { it.chapterNumber }
            .mapNotNull { (chapterNumber, chapterKeys) ->
                val chapterVerses =
                    chapterKeys.mapNotNull { key ->
                        verseTexts[key]?.let { text ->
                            BibleModuleVerse(key.verseNumber, text)
                        }
                    }
                // Skips a chapter when none of its keys had stored text, so no empty chapter is
                // built.
                if (chapterVerses.isEmpty()) return@mapNotNull null
                // Builds a chapter from just the selected verses, so the title anchor and the
                // subheading lookup see only those verse numbers.
                val rawChapter =
                    applySegmentSplits(moduleAbbreviation, bookNumber, BibleModuleChapter(chapterNumber, chapterVerses))
                val blocks =
                    blocksBuilder.buildChapterBlocks(
                        moduleChapter = rawChapter,
                        bookNumber = bookNumber,
                        bookTitle = book.title,
                        chapterTitle =
                            formattedChapterTitle(
                                info = info,
                                moduleAbbreviation = moduleAbbreviation,
                                bookNumber = bookNumber,
                                chapter = rawChapter,
                            ),
                        direction = direction,
                        moduleAbbreviation = moduleAbbreviation,
                        contentFeatures = contentFeatures,
                        shownFeatures = shownFeatures,
                        info = info,
                        wordLinkingSettings = wordLinkingSettings,
                        footnotesIndex = footnotesIndex,
                        formatVerseNumberLabel = verseNumberLabelFormatter(moduleAbbreviation),
                        useNationalDigits = usingNationalDigits(),
                        externalSubheadingsByVerse =
                            loadExternalSubheadingsForChapter(
                                rawChapter,
                                shownFeatures,
                                externalSubheadingsLoader,
                            ),
                        commentaryHyperlinks =
                            loadCommentaryHyperlinksForChapter(
                                rawChapter,
                                shownFeatures,
                                commentaryHyperlinksLoader,
                            ),
                        bookAbbreviationByNumber = bookAbbreviationByNumber,
                        strongNumberDisplay = strongNumberDisplay,
                    )
                // The punctuation and language fields follow the same module-wide versus
                // book-level split as in loadChapterContents.
                BibleChapterContent(
                    chapterNumber = chapterNumber,
                    blocks = blocks.blocks,
                    footnotesByMarkerKey = blocks.footnotesByMarkerKey,
                    leftDoubleQuoteIsClosing =
                        BibleTextPunctuation.leftDoubleQuoteIsClosingForLanguage(info.language),
                    leftGuillemetOnTheRight = info.forBook(bookNumber).leftGuillemetOnTheRight,
                    language = info.languageForBook(bookNumber),
                )
            }.sortedBy { it.chapterNumber }
    }

    // Passes the stored features through unchanged; unlike the loaders above, it gives null when
    // the module has none.
    override suspend fun moduleContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures? =
        moduleDataSource.loadContentFeatures(moduleAbbreviation)

    // Cold flow: nothing loads until it is collected. The order of events is one Metadata, then
    // Content snapshots, with ForegroundReady and Complete each emitted at most once, each right
    // after a Content snapshot. A missing module throws BibleModuleNotAvailableException. A
    // missing book, or a requested chapter that never arrives, throws
    // BibleBookNotInModuleException. Any other upstream error is wrapped as module-unavailable.
    override fun loadBibleBook(
        request: BibleBookLoadRequest,
        shownFeatures: BibleShownFeatures,
        wordLinkingSettings: BibleWordActionSettings,
        beforeBackgroundChapterLoad: suspend () -> Unit,
        retrievalPrioritizer: BibleChapterRetrievalPrioritizer?,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader?,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader?,
        bookAbbreviationByNumber: Map<Int, String>,
        strongNumberDisplay: BibleStrongNumberDisplayContext?,
    ): Flow<BibleBookLoadEvent> =
        flow {
            // bookStartedAt is the base for the foregroundReady and complete times in the final
            // log; the other start times each measure one load step.
            val bookStartedAt = Clock.System.now().toEpochMilliseconds()
            val infoStartedAt = Clock.System.now().toEpochMilliseconds()
            val info = moduleDataSource.loadInfo(request.moduleAbbreviation)
                ?: throwModuleUnavailable(request)
            val infoMs = Clock.System.now().toEpochMilliseconds() - infoStartedAt
            val featuresStartedAt = Clock.System.now().toEpochMilliseconds()
            val contentFeatures = moduleDataSource.loadContentFeatures(request.moduleAbbreviation)
                ?: BibleModuleContentFeatures()
            val featuresMs = Clock.System.now().toEpochMilliseconds() - featuresStartedAt
            val descriptorStartedAt = Clock.System.now().toEpochMilliseconds()
            val bookDescriptor = moduleDataSource.loadBookDescriptor(
                request.moduleAbbreviation,
                request.reference.bookNumber,
            ) ?: throwBookNotInModule(request)
            val descriptorMs = Clock.System.now().toEpochMilliseconds() - descriptorStartedAt
            val requestedChapterNumber = request.reference.chapterNumber

            // The previous chapter is only treated as foreground when the whole book is streamed
            // and the reference starts at verse 1.
            val enablePrefetch = !request.singleChapterOnly && request.reference.verseNumber == 1
            val chaptersStartedAt = Clock.System.now().toEpochMilliseconds()
            // The result carries the book's full chapter list, the largest verse number and a flow
            // of chapters that arrive one by one; the chapter-load callback passed here does
            // nothing.
            val chapterLoad = moduleDataSource.loadChaptersAround(
                request.moduleAbbreviation,
                request.reference.bookNumber,
                requestedChapterNumber,
                { },
                retrievalPrioritizer,
            )
            val chaptersMs = Clock.System.now().toEpochMilliseconds() - chaptersStartedAt
            // No chapters means the module has nothing of this book, so the flow fails before it
            // emits anything.
            if (chapterLoad.chapterNumbers.isEmpty()) {
                throwBookNotInModule(request)
            }
            // Example: in a book of chapters 1..50, a request for 10:1 gives the set {9, 10, 11},
            // and 10:5 gives {10, 11}. In single-chapter mode the set is {10}, or empty if chapter
            // 10 does not exist.
            val foregroundChapterNumbers =
                if (request.singleChapterOnly) {
                    listOf(requestedChapterNumber).filter(chapterLoad.chapterNumbers::contains)
                } else {
                    foregroundReadyChapterNumbers(
                        chapterNumbers = chapterLoad.chapterNumbers,
                        requestedChapterNumber = requestedChapterNumber,
                        hasCarryPredecessor = enablePrefetch,
                    )
                }.toSet()
            // Metadata goes out before any chapter text, so a collector knows the chapter list and
            // the largest verse number first. Strong numbers count as present when the book has a
            // prefix or the features say so.
            emit(
                BibleBookLoadEvent.Metadata(
                    BibleBookMetadata(
                        bookAbbreviation = bookDescriptor.shortName,
                        bookTitle = bookDescriptor.title,
                        chapterNumbers = chapterLoad.chapterNumbers,
                        moduleContainsStrongNumbers = info.forBook(request.reference.bookNumber).strongNumbersPrefix != null ||
                            contentFeatures.containsStrongNumbers,
                        maxVerseNumberInBook = chapterLoad.maxVerseNumberInBook,
                    ),
                ),
            )
            // Both maps are filled as chapters arrive and are read for every Content snapshot;
            // chapterContents sorts them, so arrival order does not matter.
            val loadedBlocksByChapterNumber = LinkedHashMap<Int, List<BibleContentBlock>>()
            val loadedFootnotesByChapterNumber = LinkedHashMap<Int, Map<BibleWordKey, String>>()
            val footnotesStartedAt = Clock.System.now().toEpochMilliseconds()
            // The footnotes index is loaded after Metadata is emitted, so its cost does not delay
            // the metadata.
            val footnotesIndex = if (!shownFeatures.showFootnotes) {
                null
            } else {
                footnotesDataSource?.loadFootnotesIndex(request.moduleAbbreviation, request.reference.bookNumber)
            }
            val footnotesMs = Clock.System.now().toEpochMilliseconds() - footnotesStartedAt
            logger?.log(
                "Bible chapter book-open: info=${infoMs}ms features=${featuresMs}ms descriptor=${descriptorMs}ms chapters=${chaptersMs}ms footnotes=${footnotesMs}ms",
            )

            // These flags make sure the first-chapter Content, ForegroundReady and Complete each
            // fire at most once across both the collect loop and the checks after it.
            var hasRequestedChapter = false
            var emittedRequestedChapter = false
            var emittedForegroundReady = false
            var emittedNeighborhoodComplete = false
            var backgroundCacheWriteAllowed = false
            var foregroundReadyMs = 0L
            var neighborhoodCompleteMs = 0L
            // Shrinks as foreground chapters arrive; ForegroundReady waits until it is empty.
            val pendingForegroundChapterNumbers = foregroundChapterNumbers.toMutableSet()

            val fetchDirection = if (info.isRightToLeft(request.reference.bookNumber)) {
                TextDirection.RIGHT_TO_LEFT
            } else {
                TextDirection.LEFT_TO_RIGHT
            }
            val leftDoubleQuoteIsClosing = BibleTextPunctuation.leftDoubleQuoteIsClosingForLanguage(info.language)
            val leftGuillemetOnTheRight = info.forBook(request.reference.bookNumber).leftGuillemetOnTheRight
            // A null book language becomes empty text before it is passed into every snapshot.
            val bookLanguage = info.languageForBook(request.reference.bookNumber).orEmpty()

            val fetchingStartedAt = Clock.System.now().toEpochMilliseconds()
            // It is set inside collect and read by takeWhile on the next chapter, so in
            // single-chapter mode the flow stops at the first chapter that arrives after the
            // requested one, without processing it.
            var stopAfterRequestedChapter = false

            chapterLoad.chapters
                .takeWhile { !stopAfterRequestedChapter }
                .collect { received ->
                    val chapterNumber = received.chapterNumber
                    val isForegroundChapter = chapterNumber in foregroundChapterNumbers
                    // The caller's hook runs once, just before the first non-foreground chapter is
                    // built. No background chapter is built before it returns, and foreground
                    // chapters never trigger it.
                    if (!isForegroundChapter && !backgroundCacheWriteAllowed) {
                        // Background chapters are processed only after the caller's hook has run.
                        beforeBackgroundChapterLoad()
                        backgroundCacheWriteAllowed = true
                    }
                    val buildResult = buildChapterSourcePayload(
                        received,
                        request,
                        shownFeatures,
                        externalSubheadingsLoader,
                        commentaryHyperlinksLoader,
                        bookDescriptor,
                        info,
                        fetchDirection,
                        contentFeatures,
                        wordLinkingSettings,
                        bookAbbreviationByNumber,
                        strongNumberDisplay,
                        footnotesIndex,
                    )
                    // A chapter number that arrives twice replaces its earlier blocks and
                    // footnotes.
                    loadedBlocksByChapterNumber[chapterNumber] = buildResult.blocks
                    loadedFootnotesByChapterNumber[chapterNumber] = buildResult.footnotesByMarkerKey
                    pendingForegroundChapterNumbers.remove(chapterNumber)
                    if (chapterNumber == requestedChapterNumber) {
                        hasRequestedChapter = true
                        logger?.log(
                            "Bible chapter fetch: chapter=$chapterNumber " +
                                "${Clock.System.now().toEpochMilliseconds() - fetchingStartedAt}ms",
                        )
                        // The first Content goes out as soon as the requested chapter is built,
                        // even if other foreground chapters are still missing.
                        if (!emittedRequestedChapter) {
                            emitContent(
                                loadedBlocksByChapterNumber,
                                loadedFootnotesByChapterNumber,
                                leftDoubleQuoteIsClosing,
                                leftGuillemetOnTheRight,
                                bookLanguage,
                            )
                            emittedRequestedChapter = true
                        }
                        if (request.singleChapterOnly) {
                            stopAfterRequestedChapter = true
                        }
                    }
                    // Content is emitted before ForegroundReady, so the signal always follows a
                    // snapshot that includes every foreground chapter. Example: with foreground
                    // {9, 10, 11} arriving as 10, 11, 9, Content goes out at 10, and Content plus
                    // ForegroundReady go out at 9.
                    if (!emittedForegroundReady && hasRequestedChapter && pendingForegroundChapterNumbers.isEmpty()) {
                        emitContent(
                            loadedBlocksByChapterNumber,
                            loadedFootnotesByChapterNumber,
                            leftDoubleQuoteIsClosing,
                            leftGuillemetOnTheRight,
                            bookLanguage,
                        )
                        emittedForegroundReady = true
                        foregroundReadyMs = Clock.System.now().toEpochMilliseconds() - bookStartedAt
                        emit(BibleBookLoadEvent.ForegroundReady)
                    }
                    // Complete needs every chapter in the book's list, not just the foreground
                    // ones. Since the list is known to be non-empty, this cannot be true before
                    // any chapter has loaded.
                    if (!emittedNeighborhoodComplete &&
                        allChaptersLoaded(loadedBlocksByChapterNumber, chapterLoad.chapterNumbers)
                    ) {
                        emitContent(
                            loadedBlocksByChapterNumber,
                            loadedFootnotesByChapterNumber,
                            leftDoubleQuoteIsClosing,
                            leftGuillemetOnTheRight,
                            bookLanguage,
                        )
                        emittedNeighborhoodComplete = true
                        neighborhoodCompleteMs = Clock.System.now().toEpochMilliseconds() - bookStartedAt
                        emit(BibleBookLoadEvent.Complete)
                    }
                }

            // Reached after the chapter stream ends, for example when single-chapter mode stopped
            // early or some foreground chapter never arrived. The view is marked ready as long as
            // the requested chapter came.
            if (!emittedForegroundReady && hasRequestedChapter) {
                emitContent(
                    loadedBlocksByChapterNumber,
                    loadedFootnotesByChapterNumber,
                    leftDoubleQuoteIsClosing,
                    leftGuillemetOnTheRight,
                    bookLanguage,
                )
                emittedForegroundReady = true
                foregroundReadyMs = Clock.System.now().toEpochMilliseconds() - bookStartedAt
                emit(BibleBookLoadEvent.ForegroundReady)
            }
            // The requested chapter never arrived, so any Content already emitted is followed by a
            // failure instead of ForegroundReady.
            if (!hasRequestedChapter) {
                throwBookNotInModule(request)
            }
            if (allChaptersLoaded(loadedBlocksByChapterNumber, chapterLoad.chapterNumbers) && !emittedNeighborhoodComplete) {
                emitContent(
                    loadedBlocksByChapterNumber,
                    loadedFootnotesByChapterNumber,
                    leftDoubleQuoteIsClosing,
                    leftGuillemetOnTheRight,
                    bookLanguage,
                )
                emittedNeighborhoodComplete = true
                neighborhoodCompleteMs = Clock.System.now().toEpochMilliseconds() - bookStartedAt
                emit(BibleBookLoadEvent.Complete)
            }
            // When Complete was never emitted, the final log reports the time until the stream
            // ended instead of zero.
            if (neighborhoodCompleteMs == 0L) {
                neighborhoodCompleteMs = Clock.System.now().toEpochMilliseconds() - bookStartedAt
            }
            logger?.log(
                "Bible chapter book-done: loaded=${loadedBlocksByChapterNumber.size}/${chapterLoad.chapterNumbers.size} " +
                    "foregroundReady=${foregroundReadyMs}ms " +
                    "complete=${neighborhoodCompleteMs}ms",
            )
        }.catch { throwable ->
            throw when (throwable) {
                is BibleModuleNotAvailableException -> {
                    // The two known load failures are logged and rethrown unchanged.
                    logger?.log("Module ${request.moduleAbbreviation} is unavailable.")
                    throwable
                }

                is BibleBookNotInModuleException -> {
                    logger?.log("Module ${request.moduleAbbreviation} has no book ${request.reference.bookNumber}.")
                    throwable
                }

                else -> {
                    // Any other error is logged with its message, or empty text when there is
                    // none, and rethrown as module-unavailable with the original error as its
                    // cause.
                    logger?.log("Unable to load module ${request.moduleAbbreviation}. ${throwable.message.orEmpty()}")
                    BibleModuleNotAvailableException(request.moduleAbbreviation, throwable)
                }
            }
        }

    // Loads external subheadings for the chapter's verses; a failed load is logged and yields no subheadings.
    // Builds one received chapter the same way BibleBookChapterCollector does: segment splits,
    // external subheadings and commentary hyperlinks first, then the display blocks.
    private suspend fun buildChapterSourcePayload(
        chapter: BibleModuleChapter,
        request: BibleBookLoadRequest,
        shownFeatures: BibleShownFeatures,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader?,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader?,
        bookDescriptor: BibleModuleBookDescriptor,
        info: BibleModuleInfo,
        direction: TextDirection,
        contentFeatures: BibleModuleContentFeatures,
        wordLinkingSettings: BibleWordActionSettings,
        bookAbbreviationByNumber: Map<Int, String>,
        strongNumberDisplay: BibleStrongNumberDisplayContext?,
        footnotesIndex: BibleBookFootnotesIndex?,
    ): BibleChapterBuildResult {
        // Splitting comes first, so the title anchor, the verse list for subheadings and the built
        // blocks all use the displayed verse numbering.
        val displayChapter = applySegmentSplits(request.moduleAbbreviation, request.reference.bookNumber, chapter)
        return blocksBuilder.buildChapterBlocks(
            moduleChapter = displayChapter,
            bookNumber = request.reference.bookNumber,
            bookTitle = bookDescriptor.title,
            chapterTitle = formattedChapterTitle(
                info,
                request.moduleAbbreviation,
                request.reference.bookNumber,
                displayChapter,
            ),
            direction = direction,
            moduleAbbreviation = request.moduleAbbreviation,
            contentFeatures = contentFeatures,
            shownFeatures = shownFeatures,
            info = info,
            wordLinkingSettings = wordLinkingSettings,
            footnotesIndex = footnotesIndex,
            formatVerseNumberLabel = verseNumberLabelFormatter(request.moduleAbbreviation),
            externalSubheadingsByVerse = loadExternalSubheadingsForChapter(displayChapter, shownFeatures, externalSubheadingsLoader),
            commentaryHyperlinks = loadCommentaryHyperlinksForChapter(displayChapter, shownFeatures, commentaryHyperlinksLoader),
            bookAbbreviationByNumber = bookAbbreviationByNumber,
            strongNumberDisplay = strongNumberDisplay,
            useNationalDigits = usingNationalDigits(),
        )
    }

    // Returns an empty map when subheadings are hidden or no loader was supplied, without calling
    // the loader.
    internal suspend fun loadExternalSubheadingsForChapter(
        chapter: BibleModuleChapter,
        shownFeatures: BibleShownFeatures,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader?
    ): Map<Int, List<BibleExternalSubheading>> {
        if (!shownFeatures.showSubheadings || externalSubheadingsLoader == null) {
            return emptyMap()
        }

        // The verse numbers come from the chapter as passed in, which is the split chapter in
        // every caller shown here.
        val verseNumbers = chapter.verses.map { it.verseNumber }

        // Any exception from the loader other than cancellation is caught here and never reaches
        // the caller; a null error message is logged as empty text.
        return runCatching {
            // A null result from the loader becomes an empty map.
            externalSubheadingsLoader.load(
                chapter.chapterNumber,
                verseNumbers
            ).orEmpty()
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            logger?.log("External subheadings load failed for chapter ${chapter.chapterNumber}: ${error.message.orEmpty()}")
            emptyMap()
        }
    }

    // Loads in-text commentary hyperlinks for the chapter's verses; a failed load is logged and yields EMPTY.
    internal suspend fun loadCommentaryHyperlinksForChapter(
        chapter: BibleModuleChapter,
        shownFeatures: BibleShownFeatures,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader?
    ): CommentariesInBibleTextChapter {
        // Returns EMPTY when the hyperlinks are hidden or no loader was supplied, without calling
        // the loader.
        if (!shownFeatures.showCommentaryHyperlinks || commentaryHyperlinksLoader == null) {
            return CommentariesInBibleTextChapter.EMPTY
        }

        val verseNumbers = chapter.verses.map { it.verseNumber }

        // Handled like the subheadings load: any exception other than cancellation is logged and
        // replaced by EMPTY rather than thrown.
        return runCatching {
            commentaryHyperlinksLoader.load(
                chapter.chapterNumber,
                verseNumbers
            )
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            logger?.log("In-text commentary hyperlinks load failed for chapter ${chapter.chapterNumber}: ${error.message.orEmpty()}")
            CommentariesInBibleTextChapter.EMPTY
        }
    }

    /**
     * Chapter title with the chapter number mapped into the current versification; without a current
     * versification the module's own chapter number is used.
     */
    internal fun formattedChapterTitle(
        info: BibleModuleInfo,
        moduleAbbreviation: String,
        bookNumber: Int,
        chapter: BibleModuleChapter
    ): String {
        // Read on every call, so a change to the digit setting shows up in the next chapter built.
        val preferNationalDigits = usingNationalDigits()
        val originalChapterNumber = chapter.chapterNumber
        val versification = currentVersification()
            ?: return info.chapterTitle(bookNumber, originalChapterNumber, preferNationalDigits)
        // The first verse with a positive number anchors the mapping; verse 0 is skipped. For
        // example, verses 0, 1, 2 give 1, and a chapter with only verse 0, or no verses, falls
        // back to 1.
        val firstVerseNumber = chapter.verses.firstOrNull { it.verseNumber > 0 }?.verseNumber ?: 1
        val anchor = BibleReferenceNative(
            bookNumber = bookNumber,
            chapterNumber = originalChapterNumber,
            verseNumber = firstVerseNumber,
            moduleAbbreviation = moduleAbbreviation,
        )
        // The chapter is mapped from the module's versification, named by moduleVersificationId,
        // into the current one.
        val current = versification.toCurrent(anchor, moduleVersificationId(moduleAbbreviation, bookNumber))
        // The formatter gets both the current and the native chapter numbers along with the
        // show-where-differs flag, and it localizes digits through the module's number formatting.
        val chapterNumberLabel = BibleReferenceDisplayFormatter.formatChapterNumberLabel(
            currentChapterNumber = current.chapterNumber,
            nativeChapterNumber = originalChapterNumber,
            showModuleVersificationWhereDiffers = showModuleVersificationWhereDiffers(),
            formatNumber = { number: Int -> info.localizeNumber(bookNumber, number, preferNationalDigits) }
        )
        // With a current versification, chapterTitle gets a finished label; the fallback above
        // instead passes the raw number and the digit preference.
        return info.chapterTitle(bookNumber, chapterNumberLabel)
    }

    /**
     * Splits the chapter's verses according to the split plan looked up for each stored verse number.
     */
    internal suspend fun applySegmentSplits(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapter: BibleModuleChapter
    ): BibleModuleChapter =
        BibleChapterVersificationSplitter.apply(chapter) { storageVerseNumber ->
            segmentSplitPlanFor(
                moduleAbbreviation,
                bookNumber,
                chapter.chapterNumber,
                storageVerseNumber,
            )
        }

    /**
     * Formatter of verse number labels under the current versification; null when there is no
     * current versification.
     */
    internal fun verseNumberLabelFormatter(
        moduleAbbreviation: String
    ): ((BibleReferenceNative, (Int) -> String) -> String)? {
        // The versification and the show-where-differs flag are read once when the formatter is
        // made. Only moduleVersificationId is called again for each label.
        val versification = currentVersification() ?: return null
        val showDiff = showModuleVersificationWhereDiffers()
        // Each native reference is stamped with this module's abbreviation before mapping,
        // whatever abbreviation it carried before.
        return { native, localizeNumber ->
            val current = versification.toCurrent(
                native.copy(moduleAbbreviation = moduleAbbreviation),
                moduleVersificationId(moduleAbbreviation, native.bookNumber),
            )
            BibleReferenceDisplayFormatter.formatVerseNumberLabel(current, native, showDiff, localizeNumber)
        }
    }

    // Has the return type Nothing, so it can sit on the right of ?: and the value on the left is
    // treated as non-null.
    private fun throwModuleUnavailable(request: BibleBookLoadRequest): Nothing {
        throw BibleModuleNotAvailableException(request.moduleAbbreviation)
    }

    // Also returns Nothing, so calls after an empty-chapter check end the flow with this
    // exception.
    private fun throwBookNotInModule(request: BibleBookLoadRequest): Nothing {
        throw BibleBookNotInModuleException(request.moduleAbbreviation, request.reference.bookNumber)
    }
}
