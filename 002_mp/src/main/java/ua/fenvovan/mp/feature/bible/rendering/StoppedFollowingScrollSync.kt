/*
 * Handles a window leaving window-sync follower mode by resolving the reference at the current
 * scroll offset once. stopFollowingScrollSync reads and then overwrites wasWindowSyncFollowerState
 * on every call, so it has to be called whenever the follower flag may have changed, or the edge
 * is missed. On a true-to-false change it clears the last reported reference, reports the
 * reference at scrollY and then commits it with force = true. Both calls use the same offset.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * When this window stops being a window-sync follower, reports and commits the
 * reference at the current scroll offset, unless a post-scroll reference sync is
 * pending or a smooth scroll is still animating.
 */
internal fun stopFollowingScrollSync(
    windowSyncFollower: Boolean,
    smoothScroller: BibleSmoothScroller,
    scrollController: BibleScrollController,
    wasWindowSyncFollowerState: MutableState<Boolean>,
    awaitingPostScrollReferenceSyncState: MutableState<Boolean>,
    lastReportedScrollReferenceState: MutableState<BibleReference?>,
    scrollSyncHub: BibleWindowScrollSyncHub,
    onScrollCommitted: (BibleReference) -> Unit,
    onCurrentReferenceChanged: (BibleReference) -> Unit,
    scrollLines: BibleScrollLines,
    scrollExtent: BibleScrollExtent,
    scrollPublishInProgressState: MutableState<Boolean>,
    latestSnapshot: State<BibleScrollLinesSnapshot>,
    latestState: State<BibleWindowState>,
    snapshotState: MutableState<BibleScrollLinesSnapshot>,
    latestInnerViewportHeightPx: State<Int>,
    onLiveScrollReference: (BibleReference) -> Unit,
    latestIsWindowSyncFollower: State<Boolean>,
    onEvent: (BibleWindowUiEvent) -> Unit,
    latestIsWindowSyncDriver: State<Boolean>,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
    lastCommittedScrollReferenceState: MutableState<BibleReference>,
    insertedChaptersState: MutableState<Set<Int>>,
) {
    // The previous flag must be read before it is overwritten; storing the new value first would
    // hide the transition.
    val wasFollower = wasWindowSyncFollowerState.value
    // Stored even when the function returns early below, so a transition skipped because of a
    // pending sync or animation is not retried on a later call.
    wasWindowSyncFollowerState.value = windowSyncFollower
    // Proceeds only for a true-to-false change, e.g. was true and now false; true-to-true,
    // false-to-false and false-to-true all return here.
    if (!wasFollower || windowSyncFollower || awaitingPostScrollReferenceSyncState.value || smoothScroller.isAnimating) return

    // Read once so that the report and the commit resolve the same offset.
    val scrollY = scrollController.value
    // Reset to null before reporting, so a reference recorded while following does not carry over
    // into reportReferenceAtScroll.
    lastReportedScrollReferenceState.value = null
    reportReferenceAtScroll(
        scrollLines = scrollLines,
        scrollExtent = scrollExtent,
        scrollPublishInProgressState = scrollPublishInProgressState,
        latestSnapshot = latestSnapshot,
        latestState = latestState,
        snapshotState = snapshotState,
        latestInnerViewportHeightPx = latestInnerViewportHeightPx,
        scrollController = scrollController,
        scrollSyncHub = scrollSyncHub,
        onLiveScrollReference = onLiveScrollReference,
        lastReportedScrollReferenceState = lastReportedScrollReferenceState,
        latestIsWindowSyncFollower = latestIsWindowSyncFollower,
        onEvent = onEvent,
        latestIsWindowSyncDriver = latestIsWindowSyncDriver,
        latestCurrentToNative = latestCurrentToNative,
        latestNativeToCurrent = latestNativeToCurrent,
        insertedChaptersState = insertedChaptersState,
        scrollY = scrollY,
    )
    // Runs after the report, which may have updated lastReportedScrollReferenceState; force = true
    // is passed on this path.
    commitReferenceAtScroll(
        scrollSyncHub = scrollSyncHub,
        onScrollCommitted = onScrollCommitted,
        onCurrentReferenceChanged = onCurrentReferenceChanged,
        scrollPublishInProgressState = scrollPublishInProgressState,
        latestSnapshot = latestSnapshot,
        scrollLines = scrollLines,
        scrollExtent = scrollExtent,
        latestState = latestState,
        latestCurrentToNative = latestCurrentToNative,
        snapshotState = snapshotState,
        latestInnerViewportHeightPx = latestInnerViewportHeightPx,
        latestNativeToCurrent = latestNativeToCurrent,
        lastReportedScrollReferenceState = lastReportedScrollReferenceState,
        latestIsWindowSyncFollower = latestIsWindowSyncFollower,
        lastCommittedScrollReferenceState = lastCommittedScrollReferenceState,
        onEvent = onEvent,
        scrollController = scrollController,
        latestIsWindowSyncDriver = latestIsWindowSyncDriver,
        insertedChaptersState = insertedChaptersState,
        scrollY = scrollY,
        force = true,
    )
}
