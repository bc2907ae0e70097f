/*
 * Turns many Compose snapshot states into a stream of BibleScrollDriverInputs values and passes
 * each distinct one to a single BibleScrollDriverCollector. The class keeps no state of its own.
 * Every constructor parameter is a reference to a state holder or callback that is shared with the
 * composition and handed on to the collector, so both sides read and write the same objects. Some
 * of these holders are read to build the inputs and are also passed to the collector as mutable
 * state: insertedChapters, deferEdgeOnDemandInsert and insertDriverRetryNonce. Any write to them
 * yields a new input value and another pass through the collector.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Collect loop for the scroll driver: observes the driver inputs from snapshot state and
 * feeds each distinct change to the chapter insertion and trim collector.
 */
internal class BibleScrollDriverLoop(
    private val scrollController: BibleScrollController,
    private val smoothScroller: BibleSmoothScroller,
    private val latestLayoutReady: State<Boolean>,
    private val latestWorkspaceActive: State<Boolean>,
    private val latestState: State<BibleWindowState>,
    private val scrollLines: BibleScrollLines,
    private val insertedChapters: MutableState<Set<Int>>,
    private val deferEdgeOnDemandInsert: MutableState<Boolean>,
    private val insertDriverRetryNonce: MutableIntState,
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val scrollPublishInProgress: MutableState<Boolean>,
    private val navigationChapterPositioned: MutableState<Boolean>,
    private val previousSettledScrollY: MutableIntState,
    private val scrollingDown: MutableState<Boolean>,
    private val latestInnerViewportHeightPx: State<Int>,
    private val requestedRetrievalChapter: MutableIntState,
    private val chaptersInsertSettled: MutableState<Boolean>,
    private val lineFactory: BibleScrollLineFactory,
    private val textPrepareEngine: BibleTextPrepareEngine,
    private val density: Density,
    private val scrollExtent: BibleScrollExtent,
    private val latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    private val latestReadingMaxScrollY: State<Int>,
    private val chapterInsertEpoch: MutableIntState,
    private val lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    private val snapshot: MutableState<BibleScrollLinesSnapshot>,
    private val latestAppearance: State<BibleTextAppearance>,
    private val latestContentWidthPx: State<Int>,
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
    private val latestNativeToCurrent: State<(BibleReference) -> BibleReference>
) {
    // Suspends for as long as the collection runs. snapshotFlow never completes by itself, so this
    // returns only when the calling coroutine is cancelled or the collector throws. The scope is
    // not used for collecting here; it is passed to the collector as launchedEffectScope.
    suspend fun runDriver(scope: CoroutineScope) {
        // The block runs again whenever any snapshot state it read has changed, and it emits the
        // new inputs. distinctUntilChanged compares consecutive values with equals and drops
        // repeats, so a scroll that changes no derived field does not reach the collector. For
        // example, moving from y=300 to y=340 mid-chapter while already scrolling leaves every
        // flag the same. The collector object is built once, when collect is called, so anything
        // it keeps persists across emissions.
        snapshotFlow {
                // Read only so that the snapshot flow re-evaluates on each user scroll generation.
                scrollController.userScrollGeneration
                // The scroll offset is read once so that both edge flags are derived from the same
                // value. atTopEdge uses <= 0, so a negative offset also counts as the top.
                // atBottomEdge is true once the offset reaches the inset maximum. For example,
                // with an inset maximum of 1200, offset 1200 or more is at the bottom and 1199 is
                // not.
                val viewportScrollY = scrollController.value
                // The current chapter is found by passing the window's current reference through
                // latestCurrentToNative. This mapping is called twice, once for
                // currentChapterNumber and once as the argument to scrollSurfaceChapterNumbers,
                // and each call reads the state again. chapterNumbers is not the raw chapter list
                // but the set scrollLines puts on the scroll surface for that chapter, given
                // singleChapterOnly. scrolling is true while either a controller scroll or a
                // smooth-scroll animation is running. deferEdgeOnDemandInsert and
                // insertDriverRetryNonce carry no geometry. Including them lets a change of either
                // produce a distinct value even when nothing else moved: bumping the nonce from 3
                // to 4 with identical layout still passes distinctUntilChanged and runs the
                // collector again.
                BibleScrollDriverInputs(
                    layoutReady = latestLayoutReady.value,
                    workspaceActive = latestWorkspaceActive.value,
                    contentBlockChapterCount = latestState.value.chapterContents.size,
                    currentChapterNumber = latestCurrentToNative.value(latestState.value.currentReference).chapterNumber,
                    chapterNumbers = scrollLines.scrollSurfaceChapterNumbers(
                        chapterNumbers = latestState.value.chapterNumbers,
                        currentChapterNumber = latestCurrentToNative.value(latestState.value.currentReference).chapterNumber,
                        singleChapterOnly = latestState.value.singleChapterOnly,
                    ),
                    cachedChapterNumbers = latestState.value.cachedChapterNumbers,
                    insertedChapters = insertedChapters.value,
                    memoryPressure = latestState.value.memoryPressure,
                    atTopEdge = viewportScrollY <= 0,
                    atBottomEdge = viewportScrollY >= scrollController.insetReadingMaxScrollY(
                        latestReadingMaxScrollY.value
                    ),
                    scrolling = scrollController.scrollInProgress || smoothScroller.isAnimating,
                    deferEdgeOnDemandInsert = deferEdgeOnDemandInsert.value,
                    insertDriverRetryNonce = insertDriverRetryNonce.intValue
                )
            }.distinctUntilChanged().collect(
                BibleScrollDriverCollector(
                    scrollLines = scrollLines,
                    scrollController = scrollController,
                    launchedEffectScope = scope,
                    onEvent = onEvent,
                    scrollPublishInProgress = scrollPublishInProgress,
                    navigationChapterPositioned = navigationChapterPositioned,
                    deferEdgeOnDemandInsert = deferEdgeOnDemandInsert,
                    previousSettledScrollY = previousSettledScrollY,
                    scrollingDown = scrollingDown,
                    latestInnerViewportHeightPx = latestInnerViewportHeightPx,
                    latestState = latestState,
                    requestedRetrievalChapter = requestedRetrievalChapter,
                    chaptersInsertSettled = chaptersInsertSettled,
                    lineFactory = lineFactory,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    scrollExtent = scrollExtent,
                    latestReadingMaxScrollY = latestReadingMaxScrollY,
                    insertedChapters = insertedChapters,
                    chapterInsertEpoch = chapterInsertEpoch,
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
                    lastReportedScrollReference = lastReportedScrollReference,
                    lastCommittedScrollReference = lastCommittedScrollReference,
                    latestSnapshot = latestSnapshot,
                    scrollSyncHub = scrollSyncHub,
                    onLiveScrollReference = onLiveScrollReference,
                    latestIsWindowSyncDriver = latestIsWindowSyncDriver,
                    latestAutoPositionCancelled = latestAutoPositionCancelled,
                    smoothScroller = smoothScroller,
                    latestCurrentToNative = latestCurrentToNative,
                    latestNativeToCurrent = latestNativeToCurrent
                )
            )
    }
}
