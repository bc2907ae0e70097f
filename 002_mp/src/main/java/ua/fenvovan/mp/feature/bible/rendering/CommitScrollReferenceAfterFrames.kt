/*
 * Commits the Bible reference at the current scroll offset, but only if a scheduled post-scroll
 * sync is still pending once scrolling has settled. The nonce read on entry identifies the
 * request. If the nonce differs after the wait, this run drops out, so a stale run commits
 * nothing. After a successful commit the awaiting flag is cleared.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Waits until scrolling has settled, then lets two frames pass before the reference
 * at the current scroll position is committed, unless a newer sync request came in.
 */
internal suspend fun commitScrollReferenceAfterFrames(
    scrollController: BibleScrollController,
    postScrollReferenceSyncNonce: MutableIntState,
    latestIsWindowSyncFollower: State<Boolean>,
    scrollPublishInProgress: MutableState<Boolean>,
    awaitingPostScrollReferenceSync: MutableState<Boolean>,
    suppressPostScrollReferenceSync: MutableState<Boolean>,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    onScrollCommitted: ((BibleReference) -> Unit)?,
    onCurrentReferenceChanged: ((BibleReference) -> Unit)?,
    latestSnapshot: State<BibleScrollLinesSnapshot>,
    scrollLines: BibleScrollLines,
    scrollExtent: BibleScrollExtent,
    latestState: State<BibleWindowState>,
    latestCurrentToNative: State<((BibleReference) -> BibleReference)?>,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    latestInnerViewportHeightPx: State<Int>,
    latestNativeToCurrent: State<((BibleReference) -> BibleReference)?>,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    onEvent: (BibleWindowUiEvent) -> Unit,
    latestIsWindowSyncDriver: State<Boolean>,
    insertedChapters: MutableState<Set<Int>>,
) {
    val syncNonce = readPostScrollReferenceSyncNonce(postScrollReferenceSyncNonce)
    // A nonce of 0, or running as a window sync follower, ends the call before any waiting.
    if (syncNonce == 0 || isWindowSyncFollower(latestIsWindowSyncFollower)) return

    // This suspends until neither user scrolling nor a programmatic publish is active. If both are
    // already idle, first returns at once.
    snapshotFlow {
        scrollController.scrollInProgress to isScrollPublishInProgress(scrollPublishInProgress)
    }.first { (scrolling, programmatic) ->
        !scrolling && !programmatic
    }
    // Two frame callbacks must pass after settling before the pending request is checked again.
    withFrameNanos { }
    withFrameNanos { }
    // Three cases abandon the commit: the nonce changed during the wait, the awaiting flag was
    // cleared meanwhile, or suppression is set.
    if (readPostScrollReferenceSyncNonce(postScrollReferenceSyncNonce) != syncNonce ||
        !isAwaitingPostScrollReferenceSync(awaitingPostScrollReferenceSync) ||
        isSuppressPostScrollReferenceSync(suppressPostScrollReferenceSync)
    ) {
        return
    }
    // The offset is read here, after settling and the two frames, not when the call started.
    commitReferenceAtScroll(
        scrollSyncHub,
        onScrollCommitted,
        onCurrentReferenceChanged,
        scrollPublishInProgress,
        latestSnapshot,
        scrollLines,
        scrollExtent,
        latestState,
        latestCurrentToNative,
        snapshot,
        latestInnerViewportHeightPx,
        latestNativeToCurrent,
        lastReportedScrollReference,
        latestIsWindowSyncFollower,
        lastCommittedScrollReference,
        onEvent,
        scrollController,
        latestIsWindowSyncDriver,
        insertedChapters,
        scrollController.value,
    )
    // The flag is cleared only after a commit. A run that drops out above leaves the flag as it
    // was.
    setAwaitingPostScrollReferenceSync(awaitingPostScrollReferenceSync, false)
}
