/*
 * Moves the Bible scroll surface to a navigation target and then hands the rest of the work to
 * navigationFollowUp. First it drops any pending post-scroll reference sync and stops if layout is
 * not ready. Next it finds the target, records it as the previous target and decides whether the
 * surface must be wiped and reset. It then asks for the target chapter to be retrieved first and
 * suspends until the snapshot-observed positioning inputs produce a value that the follow-up
 * predicate accepts. All shared state lives in the Compose state holders passed in, which this
 * function, the reset and the follow-up read and write in turn; the small private helpers at the
 * end only read or write those holders' values.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Suspends until the follow-up predicate accepts a set of inputs, so a caller that cancels the
 * coroutine stops positioning at that wait; every state holder is passed through untouched to the
 * reset or the follow-up, which own their own writes.
 */
internal suspend fun positionNavigationTarget(
    layoutReady: Boolean,
    scrollLines: BibleScrollLines,
    scrollController: BibleScrollController,
    onEvent: (BibleWindowUiEvent) -> Unit,
    latestWorkspaceNavigationReference: State<BibleReference?>,
    latestState: State<BibleWindowState>,
    previousNavigationTarget: MutableState<BibleChapterVerse?>,
    insertedChapters: MutableState<Set<Int>>,
    navigationChapterPositioned: MutableState<Boolean>,
    smoothScroller: BibleSmoothScroller,
    lineFactory: BibleScrollLineFactory,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    measuredContentWidthPx: MutableIntState,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    deferEdgeOnDemandInsert: MutableState<Boolean>,
    insertDriverRetryNonce: MutableIntState,
    requestedRetrievalChapter: MutableIntState,
    latestIsWindowSyncDriver: State<Boolean>,
    latestLayoutReady: State<Boolean>,
    latestContentWidthPx: State<Int>,
    onUserScrollStarted: () -> Unit,
    onUserScroll: (Float) -> Float,
    commentaryScrollActivity: CommentaryScrollActivityCoalescer,
    latestNavigationSmoothScroll: State<Boolean>,
    textPrepareEngine: BibleTextPrepareEngine,
    density: Density,
    scrollExtent: BibleScrollExtent,
    latestInnerViewportHeightPx: State<Int>,
    latestReadingMaxScrollY: State<Int>,
    chapterInsertEpoch: MutableIntState,
    chaptersInsertSettled: MutableState<Boolean>,
    scrollPublishInProgress: MutableState<Boolean>,
    latestAppearance: State<BibleTextAppearance>,
    chapterRemarkSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    chapterContentSignatures: MutableState<Map<Int, String>>,
    lastRemeasuredAppearanceKey: MutableState<AppearanceRemeasureKey?>,
    latestSavedContentScalePercentage: State<Int>,
    latestAppearanceStyle: State<AppearanceStyle>,
    latestAppearanceMode: State<AppearanceMode>,
    latestHighlightWordsOfJesus: State<Boolean>,
    paintedAppearance: MutableState<BibleTextAppearance>,
    paintedContentScalePercentage: MutableIntState,
    latestIsWindowSyncFollower: State<Boolean>,
    latestSyncFollowReference: State<BibleReference?>,
    latestSyncFollowTick: State<Long>,
    lastAppliedFollowerSyncTick: MutableLongState,
    latestSnapshot: State<BibleScrollLinesSnapshot>,
    onLiveScrollReference: (BibleReference) -> Unit,
    latestAutoPositionCancelled: State<Boolean>,
    latestSmoothScrollDurationMs: State<Int>,
    suppressPostScrollReferenceSync: MutableState<Boolean>,
    awaitingPostScrollReferenceSync: MutableState<Boolean>,
    postScrollReferenceSyncNonce: MutableIntState,
    latestOnCommentaryScrollActivity: State<(BibleReference) -> Unit>,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
) {
    // Runs before the layout gate, so a pending post-scroll sync is dropped even when this call
    // returns early without positioning anything.
    cancelPostScrollReferenceSync(
        awaitingPostScrollReferenceSync = awaitingPostScrollReferenceSync,
        postScrollReferenceSyncNonce = postScrollReferenceSyncNonce,
    )
    // An early return here leaves previousNavigationTarget unchanged, so the next call still
    // compares against the last target that got past this gate.
    if (!layoutReady) return
    // A non-null workspace navigation reference takes precedence; only when it is null does the
    // window state's current reference become the target.
    val navUiReference = latestWorkspaceNavigationReference.readNavigationReference()
        ?: latestState.readLatestState().currentReference
    // The reference is converted with the latest current-to-native mapping before the chapter and
    // verse are taken, because the laid-out lines and their chapter numbers use native scroll
    // coordinates.
    val navTarget = BibleChapterVerse.fromReference(navUiReference.toNativeScrollCoords(latestCurrentToNative))
    // The old value must be read before the write below, otherwise the wipe check would compare
    // the target with itself.
    val previous = previousNavigationTarget.readPreviousNavigationTarget()
    // Recorded now, before any waiting, so a newer navigation that starts while this one is
    // suspended compares against this target.
    previousNavigationTarget.writePreviousNavigationTarget(navTarget)
    // Two facts feed the wipe decision. One is whether the requested book matches the book of the
    // window's current reference, compared on the displayed reference and not the native one. The
    // other is whether the target chapter is already on the surface, which needs it to be both
    // recorded as inserted and present in the scroll lines.
    if (
        navTarget.requiresScrollSurfaceWipe(
            previous = previous,
            targetBookOnSurface = navUiReference.bookNumber == latestState.readLatestState().currentReference.bookNumber,
            targetChapterOnSurface = insertedChapters.readInsertedChapters().contains(navTarget.chapterNumber) &&
                scrollLines.containsChapter(navTarget.chapterNumber),
        )
    ) {
        // Cleared before the reset so that nothing reading the flag treats the new target as
        // already positioned while the surface is rebuilt.
        navigationChapterPositioned.writeNavigationChapterPositioned(false)
        // Passes the driver flag as State rather than as a read value, so the reset sees the
        // latest driver role when it reads it.
        resetScrollSurfaceForNavigation(
            smoothScroller = smoothScroller,
            scrollLines = scrollLines,
            lineFactory = lineFactory,
            scrollController = scrollController,
            scrollSyncHub = scrollSyncHub,
            insertedChapters = insertedChapters,
            snapshot = snapshot,
            measuredContentWidthPx = measuredContentWidthPx,
            lastAutoScrolledNavigationTarget = lastAutoScrolledNavigationTarget,
            lastReportedScrollReference = lastReportedScrollReference,
            lastCommittedScrollReference = lastCommittedScrollReference,
            deferEdgeOnDemandInsert = deferEdgeOnDemandInsert,
            insertDriverRetryNonce = insertDriverRetryNonce,
            requestedRetrievalChapter = requestedRetrievalChapter,
            isWindowSyncDriver = latestIsWindowSyncDriver,
            awaitingPostScrollReferenceSync = awaitingPostScrollReferenceSync,
            postScrollReferenceSyncNonce = postScrollReferenceSyncNonce,
        )
    }
    // With no lines, whether after a wipe or because none were inserted yet, the offset is forced
    // to zero so later inserts start from the top of the surface.
    if (scrollLines.isEmpty) {
        // For example, an offset left at 5400 from a previous chapter would otherwise point past
        // an empty surface.
        scrollController.setOffset(0)
    }
    // Sent on every call that passes the layout gate, with or without a wipe, so the target
    // chapter is retrieved before other pending chapters.
    onEvent(BibleWindowUiEvent.PrioritizeChapterRetrieval(navTarget.chapterNumber))

    // Waits for the first set of positioning inputs accepted by the follow-up.
    snapshotFlow {
        // Reading the inserted-chapter set inside the snapshot block makes changes to it emit a
        // new inputs value, so a chapter inserted during the wait can satisfy the follow-up.
        val chapterOnSurface = insertedChapters.readInsertedChapters().contains(navTarget.chapterNumber) &&
            scrollLines.containsChapter(navTarget.chapterNumber)
        // The retry nonce is part of the value so that, after distinctUntilChanged, a nonce bump
        // still produces a new emission even when the other fields are unchanged. For example,
        // inputs of true, 1080, true and nonce 3 are re-offered to the follow-up once the nonce
        // becomes 4.
        NavigationPositioningInputs(
            layoutReady = latestLayoutReady.readLatestLayoutReady(),
            contentWidthPx = latestContentWidthPx.readLatestContentWidthPx(),
            targetRetrieved = isChapterAvailableForScrollPositioning(
                navTarget.chapterNumber,
                latestState.readLatestState().chapterContents,
                latestState.readLatestState().cachedChapterNumbers,
                chapterOnSurface,
            ),
            insertDriverRetryNonce = insertDriverRetryNonce.readInsertDriverRetryNonce(),
        )
    }
        .distinctUntilChanged()
        .first(
            navigationFollowUp(
                navUiReference = navUiReference,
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
            ),
        )
}

/**
 * Each read helper only returns the holder's current value; when called inside snapshotFlow, that
 * read makes the flow re-run when the holder changes.
 */
private fun State<BibleWindowState>.readLatestState(): BibleWindowState = value

private fun State<BibleReference?>.readNavigationReference(): BibleReference? = value

private fun MutableState<BibleChapterVerse?>.readPreviousNavigationTarget(): BibleChapterVerse? = value

/**
 * Plain write of the latest navigation target, which the next call reads as its previous target.
 */
private fun MutableState<BibleChapterVerse?>.writePreviousNavigationTarget(target: BibleChapterVerse?) {
    value = target
}

private fun MutableState<Set<Int>>.readInsertedChapters(): Set<Int> = value

/**
 * Plain write of the positioned flag; it is only called here to clear the flag before a surface
 * reset.
 */
private fun MutableState<Boolean>.writeNavigationChapterPositioned(positioned: Boolean) {
    value = positioned
}

private fun State<Boolean>.readLatestLayoutReady(): Boolean = value

private fun State<Int>.readLatestContentWidthPx(): Int = value

/**
 * Reads intValue from the int holder; inside snapshotFlow this read makes any nonce change trigger
 * a new positioning-input emission.
 */
private fun MutableIntState.readInsertDriverRetryNonce(): Int = intValue

// Displayed reference in the native scroll coordinates of the laid-out lines.
internal fun BibleReference.toNativeScrollCoords(
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
): BibleReference = latestCurrentToNative.value(this)
