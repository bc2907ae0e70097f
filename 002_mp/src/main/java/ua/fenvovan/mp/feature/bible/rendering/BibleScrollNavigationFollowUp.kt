/*
 * Prepares the Bible scroll surface for a navigation and then positions it on the target.
 * cancelPostScrollReferenceSync clears the waiting flag and changes the nonce.
 * resetScrollSurfaceForNavigation stops scrolling, empties the lines and zeroes or clears every
 * per-surface record, ending with that same cancel. navigationFollowUp builds a suspend check that
 * is given NavigationPositioningInputs and returns true only once the target chapter is on the
 * surface and the offset is on the target verse. All of these work on Compose state holders owned
 * by the caller, so what one writes the others read directly.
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
 * Drops a pending post-scroll reference sync; the nonce bump lets a waiting sync see it was
 * superseded.
 */
internal fun cancelPostScrollReferenceSync(
    awaitingPostScrollReferenceSync: MutableState<Boolean>,
    postScrollReferenceSyncNonce: MutableIntState,
) {
    awaitingPostScrollReferenceSync.value = false
    // The increment happens even when nothing was waiting. For example, a nonce of 4 becomes 5,
    // and anything that captured 4 now holds a stale value.
    postScrollReferenceSyncNonce.intValue++
}

/**
 * Empties the scroll surface before a navigation to a place the laid-out lines cannot show: no
 * lines, offset 0 and every per-surface record cleared.
 */
@Suppress("UNUSED_PARAMETER")
internal fun resetScrollSurfaceForNavigation(
    smoothScroller: BibleSmoothScroller,
    scrollLines: BibleScrollLines,
    lineFactory: BibleScrollLineFactory,
    scrollController: BibleScrollController,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    insertedChapters: MutableState<Set<Int>>,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    measuredContentWidthPx: MutableIntState,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    deferEdgeOnDemandInsert: MutableState<Boolean>,
    insertDriverRetryNonce: MutableIntState,
    requestedRetrievalChapter: MutableIntState,
    isWindowSyncDriver: State<Boolean>,
    awaitingPostScrollReferenceSync: MutableState<Boolean>,
    postScrollReferenceSyncNonce: MutableIntState,
) {
    // Stops any running animation before the lines and the offset change underneath it.
    smoothScroller.cancel()
    // The surface is emptied through the same replaceAll path that normal insertion uses, not by
    // swapping in a new lines object.
    scrollLines.replaceAll(lineFactory, emptyList())
    // Zero is the only offset that fits an empty surface.
    scrollController.setOffset(0)
    // With no chapter marked as inserted, processChapterContents returns null until a chapter is
    // inserted again.
    insertedChapters.value = emptySet()
    // The published snapshot is reset to match the empty lines, so no frame shows lines from the
    // old surface.
    snapshot.value = BibleScrollLinesSnapshot.EMPTY
    // A width of 0 counts as not measured yet. It is the same value that processChapterContents
    // treats as "no width known".
    measuredContentWidthPx.intValue = 0
    // These three references were recorded against the old lines. They are cleared so none of them
    // is compared with positions on the new surface.
    lastAutoScrolledNavigationTarget.value = null
    lastReportedScrollReference.value = null
    lastCommittedScrollReference.value = null
    deferEdgeOnDemandInsert.value = false
    requestedRetrievalChapter.intValue = 0
    // The nonce is bumped rather than reset, so anything keyed on it sees a new value even if the
    // previous one would repeat.
    insertDriverRetryNonce.intValue++
    cancelPostScrollReferenceSync(awaitingPostScrollReferenceSync, postScrollReferenceSyncNonce)
}

/**
 * Accepts the first positioning inputs under which the navigation target can be shown: inserts the
 * target chapter when it is not on the surface yet, scrolls to the target verse and marks the
 * navigation chapter positioned, which lets the chapter driver fill in the chapters around it.
 */
@Suppress("UNUSED_PARAMETER")
internal fun navigationFollowUp(
    navUiReference: BibleReference,
    scrollLines: BibleScrollLines,
    onEvent: (BibleWindowUiEvent) -> Unit,
    scrollController: BibleScrollController,
    smoothScroller: BibleSmoothScroller,
    onUserScrollStarted: () -> Unit,
    onUserScroll: (Float) -> Float,
    commentaryScrollActivity: CommentaryScrollActivityCoalescer,
    latestWorkspaceNavigationReference: State<BibleReference?>,
    latestState: State<BibleWindowState>,
    insertedChapters: MutableState<Set<Int>>,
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
    snapshot: MutableState<BibleScrollLinesSnapshot>,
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
    paintedAppearance: MutableState<BibleTextAppearance>,
    paintedContentScalePercentage: MutableIntState,
    latestIsWindowSyncFollower: State<Boolean>,
    latestSyncFollowReference: State<BibleReference?>,
    latestSyncFollowTick: State<Long>,
    lastAppliedFollowerSyncTick: MutableLongState,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    latestSnapshot: State<BibleScrollLinesSnapshot>,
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
    latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
): suspend (NavigationPositioningInputs) -> Boolean = { inputs ->
    if (!inputs.layoutReady || inputs.contentWidthPx <= 0 || !inputs.targetRetrieved) {
        // Nothing has been changed at this point, so the same follow-up can be run again with
        // later inputs. An example is a content width that is still 0 during the first layout
        // pass.
        false
    } else {
        // navUiReference is in current coordinates and is converted through latestCurrentToNative.
        // Every query against the scroll lines below uses this converted reference.
        val nativeReference = navUiReference.toNativeScrollCoords(latestCurrentToNative)
        // Only the chapter and verse of the native reference are kept as the navigation target.
        val target = BibleChapterVerse.fromReference(nativeReference)
        // The insertion may still leave the chapter off the surface. That is why the outcome is
        // checked on scrollLines itself instead of being assumed.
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
            chapterNumber = target.chapterNumber,
            bookFullySettledAfterChapter = false,
        )
        // If the chapter is still missing, the result is false and navigationChapterPositioned
        // stays unset, so the chapter driver does not fill in neighbours around an absent target.
        if (!scrollLines.containsChapter(target.chapterNumber)) {
            false
        } else {
            // When the verse has no line of its own, the offset falls back to 0, the top of the
            // surface, rather than keeping a position from before the navigation.
            scrollController.setOffset(scrollLines.scrollYFor(nativeReference) ?: 0)
            // The target is stored in native coordinates, while the reported reference on the next
            // line keeps the UI coordinates of navUiReference.
            lastAutoScrolledNavigationTarget.value = target
            lastReportedScrollReference.value = navUiReference
            // The flag is set last, after the offset and the references are in place. Whatever
            // reacts to it therefore sees the surface already positioned.
            navigationChapterPositioned.value = true
            true
        }
    }
}
