/*
 * Turns the scroll controller's in-progress flag into a flow and passes each change to
 * ScrollStateCollector, which does the start and stop work. The observer keeps no logic of its own
 * and forwards its holders unchanged, reordered to match the collector's parameter list.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

private class ScrollStateObserver(
    private val scrollController: BibleScrollController,
    private val commentaryScrollActivity: CommentaryScrollActivityCoalescer,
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
) {
    /**
     * snapshotFlow never completes on its own, so this call returns only when the calling
     * coroutine is cancelled.
     */
    suspend fun observe() {
        // distinctUntilChanged keeps repeated reads of the same flag from reaching the collector,
        // so each start and each stop is handled once. For example, the reads false, true, true,
        // false give one start followed by one stop.
        snapshotFlow { scrollController.scrollInProgress }.distinctUntilChanged().collect(
            ScrollStateCollector(commentaryScrollActivity, scrollController, awaitingPostScrollReferenceSync, chapterContentRebuildDeferred, chapterContentRebuildNonce, latestIsWindowSyncFollower, suppressPostScrollReferenceSync, postScrollReferenceSyncNonce, scrollPublishInProgress, latestSnapshot, scrollLines, scrollExtent, latestOnCommentaryScrollActivity, latestState, snapshot, latestInnerViewportHeightPx, latestNativeToCurrent, latestCurrentToNative),
        )
    }
}
