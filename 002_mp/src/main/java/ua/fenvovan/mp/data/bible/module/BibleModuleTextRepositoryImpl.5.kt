/*
 * Loads one book of a Bible module as a cold flow of load events. First it reads the module info,
 * content features and book descriptor, and emits the book metadata. It then collects the chapter
 * stream from loadChaptersAround, builds a payload for each chapter and attaches any footnotes. At
 * set milestones it calls emitContent with everything loaded so far: when the requested chapter
 * arrives, at ForegroundReady once the requested chapter and its neighbours are in, and at
 * Complete once every listed chapter is loaded. The companion helpers decide which chapters count
 * as foreground and whether all chapters have arrived.
 */
package ua.fenvovan.mp.data.bible.module

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleBookNotInModuleException
import ua.fenvovan.mp.domain.bible.BibleModuleNotAvailableException
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadEvent
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadRequest
import ua.fenvovan.mp.domain.bible.loading.BibleBookMetadata
import ua.fenvovan.mp.domain.bible.loading.BibleChapterRetrievalPrioritizer
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext
import ua.fenvovan.mp.domain.commentary.BibleChapterCommentaryHyperlinksLoader
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.subheading.BibleChapterExternalSubheadingsLoader

/**
 * Opting in is required because every timing measurement uses Clock.System from kotlin.time.
 * footnotesDataSource and logger may be null; without the first no footnotes are ever attached,
 * and without the second nothing is logged.
 */
@OptIn(ExperimentalTime::class)
class BibleModuleTextRepositoryImpl(
    private val moduleDataSource: BibleModuleRepository,
    private val footnotesDataSource: BibleFootnotesModuleDataSource?,
    private val logger: Logger?,
) : BibleModuleTextRepository {

    /**
     * Nothing runs until the flow is collected. Metadata is always the first event. Missing module
     * info fails with the module-unavailable path. A missing descriptor, an empty chapter list, or
     * a requested chapter that never arrives all fail with the book-not-in-module path.
     */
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
            // bookStartedAt is the base for the ForegroundReady and Complete timings; each setup
            // phase below measures itself from its own start mark.
            val bookStartedAt = Clock.System.now().toEpochMilliseconds()
            val infoStartedAt = Clock.System.now().toEpochMilliseconds()
            val info = moduleDataSource.loadInfo(request.moduleAbbreviation)
                ?: throwModuleUnavailable(request)
            val infoMs = Clock.System.now().toEpochMilliseconds() - infoStartedAt
            val featuresStartedAt = Clock.System.now().toEpochMilliseconds()
            // Unlike info and the descriptor, missing content features fall back to defaults
            // rather than failing the load.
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

            // The previous chapter joins the foreground set only for a multi-chapter request that
            // starts at verse 1. For example, chapter 5 verse 1 gives {4, 5, 6}, while chapter 5
            // verse 3 gives {5, 6}.
            val enablePrefetch = !request.singleChapterOnly && request.reference.verseNumber == 1
            val chaptersStartedAt = Clock.System.now().toEpochMilliseconds()
            // The result gives chapterNumbers and maxVerseNumberInBook up front, while chapters is
            // a flow collected later. This timing therefore covers only obtaining the result, not
            // receiving the chapters.
            val chapterLoad = moduleDataSource.loadChaptersAround(
                request.moduleAbbreviation,
                request.reference.bookNumber,
                requestedChapterNumber,
                { },
                retrievalPrioritizer,
            )
            val chaptersMs = Clock.System.now().toEpochMilliseconds() - chaptersStartedAt
            // An empty chapter list means the book has no text in this module.
            if (chapterLoad.chapterNumbers.isEmpty()) {
                throwBookNotInModule(request)
            }
            // In single-chapter mode the set holds only the requested chapter, and only if the
            // module lists it. If chapter 7 is requested but not listed, the set is empty,
            // hasRequestedChapter never becomes true, and the load fails after collection.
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
            // The book is flagged as using Strong numbers if its per-book info has a prefix or the
            // module features report Strong numbers.
            emit(
                BibleBookLoadEvent.Metadata(
                    BibleBookMetadata(
                        bookShortName = bookDescriptor.shortName,
                        bookTitle = bookDescriptor.title,
                        chapterNumbers = chapterLoad.chapterNumbers,
                        bookUsesStrongNumbersPrefix = info.forBook(request.reference.bookNumber).strongNumbersPrefix != null ||
                            contentFeatures.containsStrongNumbers,
                        maxVerseNumberInBook = chapterLoad.maxVerseNumberInBook,
                    ),
                ),
            )
            // Insertion-ordered maps keep chapters in arrival order for every emitContent call;
            // they are only ever added to, so each emission includes all earlier chapters.
            val loadedBlocksByChapterNumber = LinkedHashMap<Int, BibleChapterSourcePayload>()
            val loadedFootnotesByChapterNumber = LinkedHashMap<Int, List<BibleFootnote>>()
            val footnotesStartedAt = Clock.System.now().toEpochMilliseconds()
            // The index is skipped entirely when footnotes are hidden, so no chapter gets
            // footnotes in that case.
            val footnotesIndex = if (!shownFeatures.showFootnotes) {
                null
            } else {
                footnotesDataSource?.loadFootnotesIndex(request.moduleAbbreviation, request.reference.bookNumber)
            }
            val footnotesMs = Clock.System.now().toEpochMilliseconds() - footnotesStartedAt
            logger?.log(
                "Bible chapter book-open: info=${infoMs}ms features=${featuresMs}ms descriptor=${descriptorMs}ms chapters=${chaptersMs}ms footnotes=${footnotesMs}ms",
            )

            // Each emitted flag guards a milestone so that it fires at most once, whether inside
            // the collect loop or in the checks after it.
            var hasRequestedChapter = false
            var emittedRequestedChapter = false
            var emittedForegroundReady = false
            var emittedNeighborhoodComplete = false
            var backgroundCacheWriteAllowed = false
            var foregroundReadyMs = 0L
            var neighborhoodCompleteMs = 0L
            // The set shrinks as chapters arrive. Once it is empty and the requested chapter has
            // arrived, ForegroundReady can fire.
            val pendingForegroundChapterNumbers = foregroundChapterNumbers.toMutableSet()

            // Direction, quote handling and language are resolved once per book and reused for
            // every chapter.
            val fetchDirection = if (info.isRightToLeft(request.reference.bookNumber)) {
                TextDirection.RIGHT_TO_LEFT
            } else {
                TextDirection.LEFT_TO_RIGHT
            }
            val leftDoubleQuoteIsClosing = BibleTextPunctuation.leftDoubleQuoteIsClosingForLanguage(info.language)
            val leftGuillemetOnTheRight = info.forBook(request.reference.bookNumber).leftGuillemetOnTheRight
            val bookLanguage = info.languageForBook(request.reference.bookNumber)

            val fetchingStartedAt = Clock.System.now().toEpochMilliseconds()
            // Set after the requested chapter in single-chapter mode. takeWhile checks it when the
            // next chapter arrives, drops that chapter and ends collection.
            var stopAfterRequestedChapter = false

            chapterLoad.chapters
                .takeWhile { !stopAfterRequestedChapter }
                .collect { received ->
                    val chapterNumber = received.chapterNumber
                    val isForegroundChapter = chapterNumber in foregroundChapterNumbers
                    // The first non-foreground chapter runs the caller's hook once before its
                    // payload is built; foreground chapters never wait on it.
                    if (!isForegroundChapter && !backgroundCacheWriteAllowed) {
                        // Background chapters are processed only after the caller's hook has run.
                        beforeBackgroundChapterLoad()
                        backgroundCacheWriteAllowed = true
                    }
                    loadedBlocksByChapterNumber[chapterNumber] = buildChapterSourcePayload(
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
                    )
                    // Footnotes are stored only when the index returns a list for this chapter.
                    footnotesIndex?.footnotesForChapter(chapterNumber)?.let {
                        loadedFootnotesByChapterNumber[chapterNumber] = it
                    }
                    // Removing a chapter that is not in the foreground set does nothing, so
                    // background chapters pass through harmlessly.
                    pendingForegroundChapterNumbers.remove(chapterNumber)
                    if (chapterNumber == requestedChapterNumber) {
                        hasRequestedChapter = true
                        logger?.log(
                            "Bible chapter fetch: chapter=$chapterNumber " +
                                "${Clock.System.now().toEpochMilliseconds() - fetchingStartedAt}ms",
                        )
                        // The requested chapter is emitted as soon as it arrives, even while its
                        // neighbours are still pending; the flag stops a repeated chapter number
                        // from emitting twice.
                        if (!emittedRequestedChapter) {
                            emitContent(
                                this,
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
                    // With foreground {4, 5, 6} arriving as 5, 6, 4: after 5 the content is
                    // emitted, after 6 chapter 4 is still pending, and after 4 the content is
                    // emitted again, followed by ForegroundReady.
                    if (!emittedForegroundReady && hasRequestedChapter && pendingForegroundChapterNumbers.isEmpty()) {
                        emitContent(
                            this,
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
                    // Complete fires as soon as every listed chapter has a payload, which can
                    // happen in the same step as ForegroundReady.
                    if (!emittedNeighborhoodComplete &&
                        allChaptersLoaded(loadedBlocksByChapterNumber, chapterLoad.chapterNumbers)
                    ) {
                        emitContent(
                            this,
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

            // This covers a stream that ended before every foreground neighbour arrived;
            // ForegroundReady is still sent as long as the requested chapter is present.
            if (!emittedForegroundReady && hasRequestedChapter) {
                emitContent(
                    this,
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
            // Reaching here without the requested chapter fails the whole load, even if other
            // chapters and events were already emitted.
            if (!hasRequestedChapter) {
                throwBookNotInModule(request)
            }
            // After collection ends, Complete is sent only if every listed chapter arrived and it
            // was not already sent inside the loop.
            if (allChaptersLoaded(loadedBlocksByChapterNumber, chapterLoad.chapterNumbers) && !emittedNeighborhoodComplete) {
                emitContent(
                    this,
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
            // A zero value means Complete was not recorded, so the log reports the total elapsed
            // time instead.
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
                    // The catch operator handles failures raised upstream in the flow block. The
                    // two known domain exceptions are logged and rethrown unchanged.
                    logger?.log("Module ${request.moduleAbbreviation} is unavailable.")
                    throwable
                }

                is BibleBookNotInModuleException -> {
                    logger?.log("Module ${request.moduleAbbreviation} has no book ${request.reference.bookNumber}.")
                    throwable
                }

                else -> {
                    // Any other failure is logged and wrapped as module-unavailable, with the
                    // original kept as the cause.
                    logger?.log("Unable to load module ${request.moduleAbbreviation}. ${throwable.message.orEmpty()}")
                    BibleModuleNotAvailableException(request.moduleAbbreviation, throwable)
                }
            }
        }

    internal companion object {
        /**
         * Candidate chapters are the optional previous one, the requested one and the next one,
         * filtered to those the module lists. For chapters [1, 2, 3] with carry enabled,
         * requesting 1 gives [1, 2] and requesting 3 gives [2, 3].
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
         * Returns true for an empty chapter list. Extra keys in the map do not matter; only listed
         * chapters are checked.
         */
        fun allChaptersLoaded(
            loadedBlocksByChapterNumber: Map<Int, BibleChapterSourcePayload>,
            chapterNumbers: List<Int>,
        ): Boolean =
            chapterNumbers.all(loadedBlocksByChapterNumber::containsKey)
    }
}
