/*
 * Turns each chapter read from a Bible module into display blocks and footnotes, and decides when
 * the accumulated book is published to a book-load event flow. Every incoming chapter goes through
 * segment splitting, external subheading and commentary-link lookup, and block building on the
 * repository, and is then stored in maps shared with the caller. Chapters read before the current
 * one are held silently. The current chapter triggers the first publication, the remaining
 * foreground chapters are then published one at a time until ForegroundReady, and later chapters
 * are published in pairs until Complete. Progress flags, counters and timings live in mutable
 * reference boxes owned by the caller, so they survive across emit calls and the caller can read
 * them afterwards.
 */
package ua.fenvovan.mp.data.bible.module

import kotlin.jvm.internal.Ref
import kotlin.time.Clock

import kotlinx.coroutines.flow.FlowCollector

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadEvent
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadRequest
import ua.fenvovan.mp.domain.bible.module.BibleModuleBookDescriptor
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapterLoad
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext
import ua.fenvovan.mp.domain.commentary.BibleChapterCommentaryHyperlinksLoader
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.subheading.BibleChapterExternalSubheadingsLoader

/**
 * Holds no state of its own: every flag, counter and timestamp is a box or mutable collection
 * passed in, and emit updates them in place, so the caller sees each change as soon as emit
 * returns.
 */
internal class BibleBookChapterCollector(
    private val fetchStartedAt: Ref.LongRef,
    private val emittedForegroundReady: Ref.BooleanRef,
    private val repository: BibleModuleTextRepositoryImpl,
    private val request: BibleBookLoadRequest,
    private val shownFeatures: BibleShownFeatures,
    private val externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader,
    private val commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader,
    private val bookDescriptor: BibleModuleBookDescriptor,
    private val info: BibleModuleInfo,
    private val direction: TextDirection,
    private val contentFeatures: BibleModuleContentFeatures,
    private val wordLinkingSettings: BibleWordActionSettings,
    private val footnotesIndex: BibleBookFootnotesIndex,
    private val bookAbbreviationByNumber: Map<Int, String>,
    private val strongNumberDisplay: BibleStrongNumberDisplayContext,
    private val currentChapterNumber: Int,
    private val foregroundChapterNumbers: Set<Int>,
    private val loadedBlocks: LinkedHashMap<Int, List<BibleContentBlock>>,
    private val loadedFootnotes: LinkedHashMap<Int, Map<BibleWordKey, String>>,
    private val hasCurrentChapter: Ref.BooleanRef,
    private val emittedCurrentChapter: Ref.BooleanRef,
    private val remainingForegroundChapters: MutableSet<Int>,
    private val flowCollector: FlowCollector<BibleBookLoadEvent>,
    private val leftDoubleQuoteIsClosing: Boolean,
    private val leftGuillemetOnTheRight: Boolean,
    private val bookLanguage: String,
    private val foregroundReadyMs: Ref.LongRef,
    private val bookStartedAt: Long,
    private val backgroundGateOpened: Ref.BooleanRef,
    private val beforeBackgroundChapterLoad: suspend () -> Unit,
    private val backgroundChaptersSinceLastCacheEmit: Ref.IntRef,
    private val chapterLoad: BibleModuleChapterLoad,
    private val emittedComplete: Ref.BooleanRef,
    private val completeMs: Ref.LongRef,
    private val stopAfterCurrentChapter: Ref.BooleanRef,
) : FlowCollector<BibleModuleChapter> {
    // Processes one chapter from start to finish. Example: the foreground set is {3,4,5}, the
    // current chapter is 4, remainingForegroundChapters starts as the same set, and chapters
    // arrive as 3,4,5,6,7. Chapter 3 is stored silently. Chapter 4 publishes chapters 3 and 4.
    // Chapter 5 publishes again and raises ForegroundReady. Chapter 6 is held, and chapter 7
    // publishes both background chapters.
    override suspend fun emit(chapter: BibleModuleChapter) {
                    // fetchStartedAt is reset at the end of every emit, including the early
                    // return, so this measures how long the upstream took to deliver this chapter
                    // after the previous one was handled, not the time spent here.
                    val chapterFetchMs = Clock.System.now().toEpochMilliseconds() - fetchStartedAt.element
                    // Captured before any state changes, so the chapter that completes the
                    // foreground set is still logged as foreground.
                    val chapterIsForeground = !emittedForegroundReady.element
                    val t1 = Clock.System.now().toEpochMilliseconds()
                    // The split chapter, not the raw one, feeds every later step, including the
                    // title; the raw chapter is only used for its number.
                    val displayChapter = repository.applySegmentSplits(
                        request.moduleAbbreviation, request.reference.bookNumber, chapter
                    )
                    val t2 = Clock.System.now().toEpochMilliseconds()
                    val externalSubheadings = repository.loadExternalSubheadingsForChapter(
                        displayChapter, shownFeatures, externalSubheadingsLoader
                    )
                    val t3 = Clock.System.now().toEpochMilliseconds()
                    val commentaryHyperlinks = repository.loadCommentaryHyperlinksForChapter(
                        displayChapter, shownFeatures, commentaryHyperlinksLoader
                    )
                    val t4 = Clock.System.now().toEpochMilliseconds()
                    val buildResult = repository.blocksBuilder.buildChapterBlocks(
                        moduleChapter = displayChapter,
                        bookNumber = request.reference.bookNumber,
                        bookTitle = bookDescriptor.title,
                        chapterTitle = repository.formattedChapterTitle(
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
                        formatVerseNumberLabel = repository.verseNumberLabelFormatter(request.moduleAbbreviation),
                        externalSubheadingsByVerse = externalSubheadings,
                        commentaryHyperlinks = commentaryHyperlinks,
                        bookAbbreviationByNumber = bookAbbreviationByNumber,
                        strongNumberDisplay = strongNumberDisplay,
                        useNationalDigits = repository.usingNationalDigits(),
                    )
                    val t5 = Clock.System.now().toEpochMilliseconds()
                    // Timing lines are written only until ForegroundReady has been emitted, so
                    // background loading does not log. The role is chosen by chapter number, and
                    // "current" takes precedence over "foreground".
                    if (chapterIsForeground) {
                        val role = when {
                            chapter.chapterNumber == currentChapterNumber -> "current"
                            chapter.chapterNumber in foregroundChapterNumbers -> "foreground"
                            else -> "background"
                        }
                        repository.logger?.log(
                            "Bible chapter ch=${chapter.chapterNumber} role=$role fetch=${chapterFetchMs}ms " +
                                "splits=${t2 - t1}ms subhead=${t3 - t2}ms commentary=${t4 - t3}ms " +
                                "blocks=${t5 - t4}ms",
                        )
                    }
                    // Stored before any publishing decision, so chapters that arrive ahead of the
                    // current one are kept and go out together with it.
                    loadedBlocks[chapter.chapterNumber] = buildResult.blocks
                    loadedFootnotes[chapter.chapterNumber] = buildResult.footnotesByMarkerKey

                    // Sticky: once the current chapter has been seen, the flag stays true for
                    // every later chapter.
                    hasCurrentChapter.element = hasCurrentChapter.element || chapter.chapterNumber == currentChapterNumber

                    // Nothing is published until the current chapter arrives. A foreground chapter
                    // read early is crossed off the remaining set here so it does not hold back
                    // ForegroundReady later. The timer is reset here because this path skips the
                    // normal reset at the end.
                    if (!hasCurrentChapter.element) {
                        remainingForegroundChapters -= chapter.chapterNumber
                        fetchStartedAt.element = Clock.System.now().toEpochMilliseconds()
                        return
                    }

                    // Only the first arrival of the current chapter takes this branch; a repeat
                    // falls through to the foreground or background branches.
                    if (chapter.chapterNumber == currentChapterNumber && !emittedCurrentChapter.element) {
                        emittedCurrentChapter.element = true
                        remainingForegroundChapters -= chapter.chapterNumber
                        // The whole accumulated maps are passed, so this first publication also
                        // carries every chapter that arrived before the current one.
                        flowCollector.emitContent(
                            loadedBlocks,
                            loadedFootnotes,
                            leftDoubleQuoteIsClosing,
                            leftGuillemetOnTheRight,
                            bookLanguage,
                        )
                        // ForegroundReady fires here only if every other foreground chapter was
                        // already seen, for example when all of them arrived before the current
                        // one. Its time is measured from bookStartedAt, the start of the whole
                        // book load.
                        if (remainingForegroundChapters.isEmpty() && !emittedForegroundReady.element) {
                            emittedForegroundReady.element = true
                            foregroundReadyMs.element = Clock.System.now().toEpochMilliseconds() - bookStartedAt
                            flowCollector.emit(BibleBookLoadEvent.ForegroundReady)
                        }
                    } else if (chapter.chapterNumber in foregroundChapterNumbers && !emittedForegroundReady.element) {
                        remainingForegroundChapters -= chapter.chapterNumber
                        flowCollector.emitContent(
                            loadedBlocks,
                            loadedFootnotes,
                            leftDoubleQuoteIsClosing,
                            leftGuillemetOnTheRight,
                            bookLanguage,
                        )
                        if (remainingForegroundChapters.isEmpty()) {
                            emittedForegroundReady.element = true
                            foregroundReadyMs.element = Clock.System.now().toEpochMilliseconds() - bookStartedAt
                            flowCollector.emit(BibleBookLoadEvent.ForegroundReady)
                        }
                    } else {
                        // Foreground chapters that arrive after ForegroundReady also end up here
                        // and are treated as background.
                        if (!backgroundGateOpened.element) {
                            backgroundGateOpened.element = true
                        }
                        // The hook runs after this chapter has already been fetched and built, but
                        // before it is counted or published. It is awaited, so it can delay the
                        // rest of this step.
                        beforeBackgroundChapterLoad()
                        backgroundChaptersSinceLastCacheEmit.element += 1
                        // Completeness is checked against chapterLoad.chapterNumbers, so the last
                        // expected chapter forces a publication even when the counter stands at
                        // one. Example: for background chapters 6 and 7, after 6 the counter is 1
                        // and nothing is sent; after 7 it reaches 2, the maps are published and
                        // the counter returns to 0.
                        val bookComplete = BibleModuleTextRepositoryImpl.allChaptersLoaded(
                            loadedBlocks, chapterLoad.chapterNumbers
                        )
                        // Background chapters are published in batches of two, or once the book is complete
                        if (bookComplete || backgroundChaptersSinceLastCacheEmit.element >= 2) {
                            backgroundChaptersSinceLastCacheEmit.element = 0
                            flowCollector.emitContent(
                                loadedBlocks,
                                loadedFootnotes,
                                leftDoubleQuoteIsClosing,
                                leftGuillemetOnTheRight,
                                bookLanguage,
                            )
                        }
                        // emittedComplete and completeMs are left for the caller to read once
                        // collection ends.
                        if (bookComplete) {
                            emittedComplete.element = true
                            completeMs.element = Clock.System.now().toEpochMilliseconds() - bookStartedAt
                            flowCollector.emit(BibleBookLoadEvent.Complete)
                        }
                    }

                    // In single-chapter mode, once the current chapter has been published, the
                    // load ends right away. ForegroundReady is emitted if it is still missing,
                    // then Complete, no matter how many foreground chapters are left.
                    if (request.singleChapterOnly && emittedCurrentChapter.element) {
                        if (!emittedForegroundReady.element) {
                            emittedForegroundReady.element = true
                            foregroundReadyMs.element = Clock.System.now().toEpochMilliseconds() - bookStartedAt
                            flowCollector.emit(BibleBookLoadEvent.ForegroundReady)
                        }
                        emittedComplete.element = true
                        completeMs.element = Clock.System.now().toEpochMilliseconds() - bookStartedAt
                        flowCollector.emit(BibleBookLoadEvent.Complete)
                        // Only a flag: this collector does not cancel the upstream flow, so
                        // stopping depends on whoever reads it.
                        stopAfterCurrentChapter.element = true
                    }

                    // Restarts the fetch timer for the next chapter, so the next chapterFetchMs
                    // excludes the processing done here.
                    fetchStartedAt.element = Clock.System.now().toEpochMilliseconds()
    }
}
