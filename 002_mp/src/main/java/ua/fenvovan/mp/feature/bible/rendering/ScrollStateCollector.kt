/*
 * Reacts to each change in whether the Bible view is scrolling. A start only clears the
 * awaiting-sync flag. A stop bumps the rebuild nonce if a rebuild was deferred, schedules the
 * reference sync, and may then report where the scroll settled. All state it reads and writes is
 * Compose state owned by the caller.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

/**
 * Holds no state of its own, so every change lands in the holders the caller passed in.
 */
internal class ScrollStateCollector(
    private val commentaryScrollActivity: CommentaryScrollActivityCoalescer,
    private val scrollController: BibleScrollController,
    private val awaitingPostScrollReferenceSync: MutableState<Boolean>,
    private val chapterContentRebuildDeferred: MutableState<Boolean>,
    private val chapterContentRebuildNonce: MutableIntState,
    private val latestIsWindowSyncFollower: State<Boolean>,
    private val suppressPostScrollReferenceSync: MutableState<Boolean>,
    private val postScrollReferenceSyncNonce: MutableIntState,
    private val scrollPublishInProgress: MutableState<Boolean>,
    private val latestSnapshot: State<BibleScrollLinesSnapshot>,
    private val scrollLines: BibleScrollLines,
    private val scrollExtent: BibleScrollExtent,
    private val latestOnCommentaryScrollActivity: State<((BibleReference) -> Unit)?>,
    private val latestState: State<BibleWindowState>,
    private val snapshot: MutableState<BibleScrollLinesSnapshot>,
    private val latestInnerViewportHeightPx: State<Int>,
    private val latestNativeToCurrent: State<((BibleReference) -> BibleReference)?>,
    private val latestCurrentToNative: State<((BibleReference) -> BibleReference)?>,
) : FlowCollector<Boolean> {
    // Once scrolling stops: apply a deferred chapter rebuild, schedule the reference sync
    // and, for a leading window, report where the finger scroll settled.
    override suspend fun emit(inProgress: Boolean) {
        // Starting a scroll clears the pending-sync flag and returns early, so the steps below run
        // only when scrolling stops.
        if (inProgress) { awaitingPostScrollReferenceSync.value = false; return }
        // Incrementing gives observers a new value on every settle, even a repeated one; the
        // deferred flag is left as it is.
        if (chapterContentRebuildDeferred.value) chapterContentRebuildNonce.intValue += 1
        schedulePostScrollReferenceSync(suppressPostScrollReferenceSync, awaitingPostScrollReferenceSync, postScrollReferenceSyncNonce)
        // Because of the short-circuit, the coalescer is asked about the current user-scroll
        // generation only when this window is not a sync follower.
        if (!latestIsWindowSyncFollower.value && commentaryScrollActivity.onFingerScrollSettled(scrollController.userScrollGeneration)) {
            reportCommentaryScrollActivity(scrollPublishInProgress, latestSnapshot, latestIsWindowSyncFollower, scrollLines, scrollExtent, latestOnCommentaryScrollActivity, latestState, snapshot, latestInnerViewportHeightPx, latestNativeToCurrent, latestCurrentToNative, scrollController.value)
        }
    }
}
