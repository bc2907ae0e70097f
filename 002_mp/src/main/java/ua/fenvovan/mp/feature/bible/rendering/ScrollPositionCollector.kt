/*
 * Turns each scroll-offset emission into live reference reports for the Bible window. The
 * collector ignores the emitted value and reads the offset from the scroll controller, so the flow
 * serves only as a change trigger. It shares mutable state with its owner: the Ref.IntRef holding
 * the last published offset, plus the publish-in-progress and awaiting-post-scroll flags, which
 * suppress reporting while set. Each new offset is resolved to a reference by
 * driverLiveReferenceAtScrollY and passed to reportResolvedLiveReference. The commentary coalescer
 * then decides whether commentary scroll activity is also reported for that offset.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Reports the live reference whenever the scroll offset changes and forwards
 * user scrolling to the commentary scroll activity callback.
 */
internal class ScrollPositionCollector(
    private val scrollController: BibleScrollController,
    private val lastPublishedScrollY: Ref.IntRef,
    private val commentaryScrollActivity: CommentaryScrollActivityCoalescer,
    private val scrollPublishInProgressState: MutableState<Boolean>,
    private val awaitingPostScrollReferenceSyncState: MutableState<Boolean>,
    private val scrollLines: BibleScrollLines,
    private val scrollExtent: BibleScrollExtent,
    private val scrollSyncHub: BibleWindowScrollSyncHub,
    private val onLiveScrollReference: (BibleReference) -> Unit,
    private val latestSnapshot: State<BibleScrollLinesSnapshot>,
    private val latestState: State<BibleWindowState>,
    private val snapshotState: MutableState<BibleScrollLinesSnapshot>,
    private val latestInnerViewportHeightPx: State<Int>,
    private val lastReportedScrollReferenceState: MutableState<BibleReference?>,
    private val latestIsWindowSyncFollower: State<Boolean>,
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val latestIsWindowSyncDriver: State<Boolean>,
    private val latestOnCommentaryScrollActivity: State<(BibleReference) -> Unit>,
    private val latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    private val latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
    private val insertedChaptersState: MutableState<Set<Int>>,
) : FlowCollector<Int> {

    /**
     * The controller's current value is used instead of the emitted value, so a late emission
     * still reports the latest offset.
     */
    override suspend fun emit(value: Int) {
        // While a programmatic publish runs or a post-scroll reference sync is pending, offsets
        // are dropped without updating lastPublishedScrollY, so the first offset after the flags
        // clear is still treated as new.
        if (scrollPublishInProgressState.value || awaitingPostScrollReferenceSyncState.value) return
        val scrollY = scrollController.value
        // Repeated offsets are skipped; e.g. two emissions that both read 120 report only once,
        // because the first stores 120 before resolving.
        if (scrollY == lastPublishedScrollY.element) return
        lastPublishedScrollY.element = scrollY
        // Resolves the reference at scrollY from the scroll lines, extent, snapshot and inner
        // viewport height, passing the current-to-native converter; the result is handed straight
        // to reportResolvedLiveReference, which gets both converters.
        val nativeLiveReference = driverLiveReferenceAtScrollY(
            scrollLines = scrollLines,
            scrollExtent = scrollExtent,
            scrollPublishInProgressState = scrollPublishInProgressState,
            latestSnapshot = latestSnapshot,
            latestState = latestState,
            snapshotState = snapshotState,
            latestInnerViewportHeightPx = latestInnerViewportHeightPx,
            latestCurrentToNative = latestCurrentToNative,
            scrollY = scrollY,
        )
        reportResolvedLiveReference(
            scrollController = scrollController,
            scrollSyncHub = scrollSyncHub,
            onLiveScrollReference = onLiveScrollReference,
            scrollPublishInProgressState = scrollPublishInProgressState,
            latestSnapshot = latestSnapshot,
            lastReportedScrollReferenceState = lastReportedScrollReferenceState,
            latestIsWindowSyncFollower = latestIsWindowSyncFollower,
            scrollLines = scrollLines,
            onEvent = onEvent,
            latestIsWindowSyncDriver = latestIsWindowSyncDriver,
            latestState = latestState,
            latestNativeToCurrent = latestNativeToCurrent,
            insertedChaptersState = insertedChaptersState,
            latestCurrentToNative = latestCurrentToNative,
            nativeLiveReference = nativeLiveReference,
        )

        // onUserScroll receives the controller's scroll-in-progress flag and user scroll
        // generation and returns whether commentary activity should be reported now; it runs after
        // the live reference report, so both use the same scrollY.
        if (commentaryScrollActivity.onUserScroll(
                scrollInProgress = scrollController.scrollInProgress,
                generation = scrollController.userScrollGeneration,
            )
        ) {
            reportCommentaryScrollActivity(
                scrollPublishInProgressState = scrollPublishInProgressState,
                latestSnapshot = latestSnapshot,
                latestIsWindowSyncFollower = latestIsWindowSyncFollower,
                scrollLines = scrollLines,
                scrollExtent = scrollExtent,
                latestOnCommentaryScrollActivity = latestOnCommentaryScrollActivity,
                latestState = latestState,
                snapshotState = snapshotState,
                latestInnerViewportHeightPx = latestInnerViewportHeightPx,
                latestNativeToCurrent = latestNativeToCurrent,
                latestCurrentToNative = latestCurrentToNative,
                scrollY = scrollY,
            )
        }
    }
}
