/*
 * Gates navigation positioning behind a readiness check and, once it passes, forwards a large
 * fixed set of collaborators and state holders to positionToNavigationTarget. The outer function
 * runs once to capture everything; the caller then invokes the returned lambda with
 * NavigationPositioningInputs, possibly repeatedly. On each invocation, data flows from those
 * inputs into a guard, and then control passes to the delegate, whose Boolean becomes the lambda's
 * result. Plain parameters such as navUiReference, scrollLines and density are fixed for the
 * lambda's lifetime, so a new lambda must be built for them to change. The State and MutableState
 * holders are shared with whoever else holds them, so the delegate reads their current values and
 * writes through to them on every call.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Returns the runner's positioning strategy as a suspend function. All state the strategy
 * reads and writes is injected explicitly (plain values for render-pass locals,
 * [State]/[MutableState] for changing state it reads through or mutates).
 * The strategy reports false without positioning until the layout is ready, the content
 * has a width and the navigation target has been retrieved.
 */
internal fun navigationPositioningCheck(
    navUiReference: BibleReference?,
    scrollLines: BibleScrollLines,
    onEvent: (BibleWindowUiEvent) -> Unit,
    scrollController: BibleScrollController,
    smoothScroller: BibleSmoothScroller,
    onUserScrollStarted: () -> Unit,
    onUserScroll: (Float) -> Float,
    commentaryScrollActivity: CommentaryScrollActivityCoalescer,
    latestWorkspaceNavigationReference: State<BibleReference?>,
    latestState: State<BibleWindowState?>,
    insertedChapters: MutableState<Set<Int>?>,
    latestNavigationSmoothScroll: State<Boolean>,
    navigationChapterPositioned: MutableState<Boolean>,
    lineFactory: BibleScrollLineFactory,
    textPrepareEngine: BibleTextPrepareEngine,
    density: Density,
    scrollExtent: BibleScrollExtent,
    latestInnerViewportHeightPx: State<Int>,
    latestReadingMaxScrollY: State<Int>,
    chapterInsertEpoch: MutableIntState,
    chaptersInsertSettled: MutableState<Boolean>,
    requestedRetrievalChapter: MutableIntState,
    scrollPublishInProgress: MutableState<Boolean>,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    snapshot: MutableState<BibleScrollLinesSnapshot?>,
    latestAppearance: State<BibleTextAppearance>,
    latestContentWidthPx: State<Int>,
    insertDriverRetryNonce: MutableIntState,
    chapterRemarkSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    chapterContentSignatures: MutableState<Map<Int, String>>,
    measuredContentWidthPx: MutableIntState,
    lastRemeasuredAppearanceKey: MutableState<AppearanceRemeasureKey?>,
    latestSavedContentScalePercentage: State<Int>,
    latestAppearanceStyle: State<AppearanceStyle>,
    latestAppearanceMode: State<AppearanceMode>,
    latestHighlightWordsOfJesus: State<Boolean>,
    paintedAppearance: MutableState<BibleTextAppearance?>,
    paintedContentScalePercentage: MutableIntState,
    latestIsWindowSyncFollower: State<Boolean>,
    latestSyncFollowReference: State<BibleReference?>,
    latestSyncFollowTick: State<Long>,
    lastAppliedFollowerSyncTick: MutableLongState,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    latestSnapshot: State<BibleScrollLinesSnapshot?>,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    onLiveScrollReference: (BibleReference) -> Unit,
    latestIsWindowSyncDriver: State<Boolean>,
    latestAutoPositionCancelled: State<Boolean>,
    latestSmoothScrollDurationMs: State<Int>,
    suppressPostScrollReferenceSync: MutableState<Boolean>,
    awaitingPostScrollReferenceSync: MutableState<Boolean>,
    postScrollReferenceSyncNonce: MutableIntState,
    latestOnCommentaryScrollActivity: State<(BibleReference) -> Unit>,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    latestNativeToCurrent: State<(BibleReference) -> BibleReference?>,
): suspend (NavigationPositioningInputs) -> Boolean {
    // Each call of this suspend lambda evaluates the guard afresh against the inputs it is given,
    // so an earlier false result does not affect a later call. The lambda holds the outer
    // parameters as captured vals, so every invocation sees the same holder objects while reading
    // whatever those holders currently contain. The inputs object is consulted only for the three
    // guard fields and is not forwarded to the delegate.
    return { inputs ->
        if (!inputs.layoutReady || inputs.contentWidthPx <= 0 || !inputs.targetRetrieved) {
            // Returns false when any one of the three conditions fails, and on this path no
            // injected state is read or written. For example, layoutReady = true, targetRetrieved
            // = true and contentWidthPx = 0 gives false because the width test is <= 0, and a
            // negative width is rejected the same way. With layoutReady = true, contentWidthPx =
            // 720 and targetRetrieved = false, the result is also false. Only layoutReady = true,
            // contentWidthPx > 0 and targetRetrieved = true reach the delegate.
            false
        } else {
            // Forwards every captured parameter by name, one to one, with navUiReference passed
            // last, and returns the delegate's Boolean unchanged as the lambda's result. Because
            // the call is inside a suspend lambda, positionToNavigationTarget may suspend, for
            // example while scrolling. Any writes it makes to the mutable holders, such as
            // navigationChapterPositioned, snapshot or the nonce counters, land in the shared
            // state objects themselves and not in copies.
            positionToNavigationTarget(
                scrollLines = scrollLines,
                onEvent = onEvent,
                scrollController = scrollController,
                smoothScroller = smoothScroller,
                onUserScrollStarted = onUserScrollStarted,
                onUserScroll = onUserScroll,
                commentaryScrollActivity = commentaryScrollActivity,
                latestWorkspaceNavigationReference = latestWorkspaceNavigationReference,
                latestState = latestState,
                insertedChapters = insertedChapters,
                latestNavigationSmoothScroll = latestNavigationSmoothScroll,
                navigationChapterPositioned = navigationChapterPositioned,
                lineFactory = lineFactory,
                textPrepareEngine = textPrepareEngine,
                density = density,
                scrollExtent = scrollExtent,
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
                lastReportedScrollReference = lastReportedScrollReference,
                lastCommittedScrollReference = lastCommittedScrollReference,
                latestSnapshot = latestSnapshot,
                scrollSyncHub = scrollSyncHub,
                onLiveScrollReference = onLiveScrollReference,
                latestIsWindowSyncDriver = latestIsWindowSyncDriver,
                latestAutoPositionCancelled = latestAutoPositionCancelled,
                latestSmoothScrollDurationMs = latestSmoothScrollDurationMs,
                suppressPostScrollReferenceSync = suppressPostScrollReferenceSync,
                awaitingPostScrollReferenceSync = awaitingPostScrollReferenceSync,
                postScrollReferenceSyncNonce = postScrollReferenceSyncNonce,
                latestOnCommentaryScrollActivity = latestOnCommentaryScrollActivity,
                latestCurrentToNative = latestCurrentToNative,
                latestNativeToCurrent = latestNativeToCurrent,
                navUiReference = navUiReference,
            )
        }
    }
}
