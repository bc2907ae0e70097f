/*
 * Picks, on each emission of scroll-driver inputs, at most one chapter to publish into the
 * scrolling text, and then inserts it. The collector shares many Compose states with the rest of
 * the renderer: it reads the latest viewport, layout and appearance values, and writes the scroll
 * direction, the edge-deferral flag and retrieval requests. It first checks a series of gates. It
 * then chooses a chapter in priority order: a memory-pressure chapter approaching the viewport,
 * then the general next-insert rule, then a cached chapter above the viewport. A chapter whose
 * text is not yet available triggers a retrieval request instead of an insert; otherwise all
 * shared state is handed to insertChapter together with the chapter number.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.common.ui.gesture.yieldForUserInteraction
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Flow collector for on-demand chapter insertion while scrolling.
 */
internal class BibleScrollDriverCollector(
    private val scrollLines: BibleScrollLines,
    private val scrollController: BibleScrollController,
    private val launchedEffectScope: CoroutineScope,
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val scrollPublishInProgress: MutableState<Boolean>,
    private val navigationChapterPositioned: MutableState<Boolean>,
    private val deferEdgeOnDemandInsert: MutableState<Boolean>,
    private val previousSettledScrollY: MutableIntState,
    private val scrollingDown: MutableState<Boolean>,
    private val latestInnerViewportHeightPx: State<Int>,
    private val latestState: State<BibleWindowState>,
    private val requestedRetrievalChapter: MutableIntState,
    private val chaptersInsertSettled: MutableState<Boolean>,
    private val lineFactory: BibleScrollLineFactory,
    private val textPrepareEngine: BibleTextPrepareEngine,
    private val density: Density,
    private val scrollExtent: BibleScrollExtent,
    private val latestReadingMaxScrollY: State<Int>,
    private val insertedChapters: MutableState<Set<Int>>,
    private val chapterInsertEpoch: MutableIntState,
    private val lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    private val snapshot: MutableState<BibleScrollLinesSnapshot>,
    private val latestAppearance: State<BibleTextAppearance>,
    private val latestContentWidthPx: State<Int>,
    private val insertDriverRetryNonce: MutableIntState,
    private val chapterRemarkSignatures: MutableState<Map<Int, String>>,
    private val chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    private val chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    private val chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    private val chapterContentSignatures: MutableState<Map<Int, String>>,
    private val measuredContentWidthPx: MutableIntState,
    private val lastRemeasuredAppearanceKey: MutableState<AppearanceRemeasureKey?>,
    private val latestSavedContentScalePercentage: State<Int>,
    private val latestAppearanceStyle: State<AppearanceStyle>,
    private val latestAppearanceMode: State<AppearanceMode>,
    private val latestHighlightWordsOfJesus: State<Boolean>,
    private val paintedAppearance: MutableState<BibleTextAppearance>,
    private val paintedContentScalePercentage: MutableIntState,
    private val latestIsWindowSyncFollower: State<Boolean>,
    private val latestSyncFollowReference: State<BibleReference?>,
    private val latestSyncFollowTick: State<Long>,
    private val lastAppliedFollowerSyncTick: MutableLongState,
    private val lastReportedScrollReference: MutableState<BibleReference?>,
    private val lastCommittedScrollReference: MutableState<BibleReference?>,
    private val latestSnapshot: State<BibleScrollLinesSnapshot?>,
    private val scrollSyncHub: BibleWindowScrollSyncHub?,
    private val onLiveScrollReference: (BibleReference) -> Unit,
    private val latestIsWindowSyncDriver: State<Boolean>,
    private val latestAutoPositionCancelled: State<Boolean>,
    private val smoothScroller: BibleSmoothScroller,
    private val latestCurrentToNative: State<((BibleReference) -> BibleReference?)?>,
    private val latestNativeToCurrent: State<((BibleReference) -> BibleReference?)?>,
) : FlowCollector<BibleScrollDriverInputs> {

    // Handles one input emission and inserts at most one chapter. Every early return leaves the
    // published chapters unchanged, so a later emission re-evaluates from scratch.
    override suspend fun emit(inputs: BibleScrollDriverInputs) {
        // No insert is attempted while layout is not ready, the workspace is inactive, or
        // scrollPublishInProgress is set; insertChapter also receives that flag.
        if (!inputs.layoutReady || !inputs.workspaceActive || scrollPublishInProgress.value) {
            return
        }
        // With no content blocks and nothing inserted yet, there is no chapter list to choose
        // from.
        if (inputs.contentBlockChapterCount == 0 && inputs.insertedChapters.isEmpty()) {
            return
        }
        // On-demand insertion waits until navigationChapterPositioned is true, so it never runs
        // ahead of placing the navigation target chapter.
        if (!navigationChapterPositioned.value) {
            return
        }
        if (scrollLines.shouldDeferChapterInsertWhileScrolling(inputs.scrolling)) {
            return
        }
        // Leaving both edges clears the deferral set after an edge-driven insert, so the next
        // arrival at an edge can insert again.
        if (!inputs.atTopEdge && !inputs.atBottomEdge) {
            deferEdgeOnDemandInsert.value = false
        }
        val viewportScrollY = scrollController.value
        // Track scroll direction only once the scroll position has settled.
        if (!inputs.scrolling && viewportScrollY != previousSettledScrollY.intValue) {
            // Example: settled at 1200, now 900, gives scrollingDown false. Equal values never
            // reach this line because of the guard above, so >= behaves like >.
            scrollingDown.value = viewportScrollY >= previousSettledScrollY.intValue
            previousSettledScrollY.intValue = viewportScrollY
        }
        // Under memory pressure, and only while idle, the chapter nearest the viewport in the
        // current direction takes priority over every other rule.
        val pressureChapter = if (inputs.memoryPressure && !inputs.scrolling) {
            scrollLines.chapterApproachingViewport(
                chapterNumbers = inputs.chapterNumbers,
                insertedChapterNumbers = inputs.insertedChapters,
                viewportScrollY = viewportScrollY,
                viewportHeightPx = latestInnerViewportHeightPx.value,
                readingMaxScrollY = insetReadingMaxScrollY(scrollController, latestReadingMaxScrollY),
                scrollingDown = scrollingDown.value,
            )
        } else {
            null
        }
        // This value is never inserted directly. It is kept to recognise afterwards whether
        // nextChapter came from the edge rule; it is null while the edge deferral is armed.
        val edgeOnDemandChapter = if (deferEdgeOnDemandInsert.value) {
            null
        } else {
            scrollLines.edgeOnDemandChapterToInsert(
                chapterNumbers = inputs.chapterNumbers,
                insertedChapterNumbers = inputs.insertedChapters,
                atTopEdge = inputs.atTopEdge,
                atBottomEdge = inputs.atBottomEdge,
            )
        }
        // Priority order is the pressure chapter, then nextChapterToInsert, then a cached chapter
        // above the viewport. Outward fill is allowed only when idle and not under memory
        // pressure.
        val nextChapter = pressureChapter ?: scrollLines.nextChapterToInsert(
            chapterNumbers = inputs.chapterNumbers,
            currentChapterNumber = inputs.currentChapterNumber,
            insertedChapterNumbers = inputs.insertedChapters,
            atTopEdge = inputs.atTopEdge,
            atBottomEdge = inputs.atBottomEdge,
            allowOutwardFill = !inputs.scrolling
                && navigationChapterPositioned.value
                && !inputs.memoryPressure,
            deferEdgeOnDemand = deferEdgeOnDemandInsert.value,
        ) ?: if (inputs.memoryPressure) {
            // Under memory pressure the cached above-viewport advance is skipped, so only the
            // first two rules can produce a chapter.
            null
        } else {
            scrollLines.advanceInsertChapterAboveViewportIfCached(
                chapterNumbers = inputs.chapterNumbers,
                insertedChapterNumbers = inputs.insertedChapters,
                currentChapterNumber = inputs.currentChapterNumber,
                viewportScrollY = viewportScrollY,
                viewportHeightPx = latestInnerViewportHeightPx.value,
                readingMaxScrollY = insetReadingMaxScrollY(scrollController, latestReadingMaxScrollY),
                cachedChapterNumbers = inputs.cachedChapterNumbers,
            )
        }
        // When nothing qualifies but chapters are still unpublished, an idle viewport clears the
        // edge deferral. Otherwise those chapters could stay blocked while the viewport rests at
        // an edge.
        if (nextChapter == null) {
            if (
                !inputs.scrolling
                && deferEdgeOnDemandInsert.value
                && scrollLines.hasUnpublishedChapters(
                    chapterNumbers = inputs.chapterNumbers,
                    insertedChapterNumbers = inputs.insertedChapters,
                )
            ) {
                deferEdgeOnDemandInsert.value = false
            }
            return
        }
        // Whether the chosen chapter is already cached feeds the above-viewport deferral rule
        // below.
        val chapterCached = nextChapter in inputs.cachedChapterNumbers
        // A chapter above the viewport may be held back until the top edge is reached. The
        // decision uses the scroll position, the reading extent, the cache state and whether
        // scrolling is in progress.
        if (
            scrollLines.shouldDeferAboveViewportUntilTopEdge(
                chapterNumber = nextChapter,
                currentChapterNumber = inputs.currentChapterNumber,
                viewportScrollY = viewportScrollY,
                readingMaxScrollY = insetReadingMaxScrollY(scrollController, latestReadingMaxScrollY),
                atTopEdge = inputs.atTopEdge,
                viewportHeightPx = latestInnerViewportHeightPx.value,
                chapterCached = chapterCached,
                scrolling = inputs.scrolling,
            )
        ) {
            return
        }
        // Availability is checked against the latest window state rather than the emitted inputs,
        // so content that arrived after the inputs were built still counts.
        if (!isChapterAvailableForScrollPositioning(
                chapterNumber = nextChapter,
                chapterContents = latestState.value.chapterContents,
                cachedChapterNumbers = latestState.value.cachedChapterNumbers,
                reserveWindow = false,
            )
        ) {
            // Records the wanted chapter and marks insertion as unsettled before asking for
            // prioritized retrieval. A later emission can then choose the same chapter once its
            // content exists.
            requestedRetrievalChapter.intValue = nextChapter
            chaptersInsertSettled.value = false
            onEvent(BibleWindowUiEvent.PrioritizeChapterRetrieval(chapterNumber = nextChapter))
            // Called after the retrieval request on this path, and again at the end of the insert
            // path.
            yieldForUserInteraction()
            return
        }
        // Evaluated on the published set from the inputs, that is, before this chapter is
        // inserted.
        val bookFullySettled = BibleScrollBarState.areAllBookChaptersPublished(
            publishedChapterNumbers = inputs.insertedChapters,
            chapterNumbers = inputs.chapterNumbers,
        )
        // insertChapter gets the full shared state, including the sync, appearance and signature
        // maps. bookFullySettledAfterChapter is true only when the book check passed, the chapter
        // came from the edge rule and the viewport is at the bottom edge.
        insertChapter(
            scrollLines = scrollLines,
            scrollController = scrollController,
            lineFactory = lineFactory,
            textPrepareEngine = textPrepareEngine,
            density = density,
            scrollExtent = scrollExtent,
            latestState = latestState,
            insertedChapters = insertedChapters,
            latestInnerViewportHeightPx = latestInnerViewportHeightPx,
            latestReadingMaxScrollY = latestReadingMaxScrollY,
            chapterInsertEpoch = chapterInsertEpoch,
            chaptersInsertSettled = chaptersInsertSettled,
            requestedRetrievalChapter = requestedRetrievalChapter,
            scrollPublishInProgress = scrollPublishInProgress,
            lastAutoScrolledNavigationTarget = lastAutoScrolledNavigationTarget,
            snapshot = snapshot,
            latestAppearance = latestAppearance,
            latestContentWidthPx = latestContentWidthPx,
            insertDriverRetryNonce = insertDriverRetryNonce,
            chapterRemarkSignatures = chapterRemarkSignatures,
            chapterCrossReferenceSignatures = chapterCrossReferenceSignatures,
            chapterCrossReferenceRevisions = chapterCrossReferenceRevisions,
            chapterAnnotationSignatures = chapterAnnotationSignatures,
            chapterContentSignatures = chapterContentSignatures,
            measuredContentWidthPx = measuredContentWidthPx,
            lastRemeasuredAppearanceKey = lastRemeasuredAppearanceKey,
            latestSavedContentScalePercentage = latestSavedContentScalePercentage,
            latestAppearanceStyle = latestAppearanceStyle,
            latestAppearanceMode = latestAppearanceMode,
            latestHighlightWordsOfJesus = latestHighlightWordsOfJesus,
            paintedAppearance = paintedAppearance,
            paintedContentScalePercentage = paintedContentScalePercentage,
            latestIsWindowSyncFollower = latestIsWindowSyncFollower,
            latestSyncFollowReference = latestSyncFollowReference,
            latestSyncFollowTick = latestSyncFollowTick,
            lastAppliedFollowerSyncTick = lastAppliedFollowerSyncTick,
            onEvent = onEvent,
            lastReportedScrollReference = lastReportedScrollReference,
            lastCommittedScrollReference = lastCommittedScrollReference,
            latestSnapshot = latestSnapshot,
            scrollSyncHub = scrollSyncHub,
            onLiveScrollReference = onLiveScrollReference,
            latestIsWindowSyncDriver = latestIsWindowSyncDriver,
            latestAutoPositionCancelled = latestAutoPositionCancelled,
            smoothScroller = smoothScroller,
            latestCurrentToNative = latestCurrentToNative,
            latestNativeToCurrent = latestNativeToCurrent,
            chapterNumber = nextChapter,
            bookFullySettledAfterChapter = bookFullySettled
                && edgeOnDemandChapter != null
                && nextChapter == edgeOnDemandChapter
                && inputs.atBottomEdge,
        )
        // After an edge-driven insert the deferral is armed, which suppresses the edge rule until
        // the viewport leaves both edges or an idle emission finds nothing else to insert.
        if (edgeOnDemandChapter != null && nextChapter == edgeOnDemandChapter) {
            deferEdgeOnDemandInsert.value = true
        }
        // Called after every completed insert before the collector returns to the flow for the
        // next emission.
        yieldForUserInteraction()
    }
}
