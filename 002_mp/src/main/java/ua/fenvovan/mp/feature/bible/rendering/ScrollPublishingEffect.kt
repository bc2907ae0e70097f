/*
 * Drives scroll publishing for a Bible window by listening to the scroll controller's user scroll
 * generation counter. run returns at once for a window-sync follower. Otherwise it seeds a
 * last-published scroll offset and feeds every generation change into a single
 * ScrollPublishingCollector. That collector receives all of the window's scroll, snapshot, sync,
 * conversion and reference state. The follower flag is also passed on to the collector.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Publishes live scroll progress (scroll source) on each user scroll generation, feeding
 * [BibleWindowScrollSyncHub] and commentary window sync driver callbacks.
 * Does nothing while this window is a window-sync follower.
 */
internal class ScrollPublishingEffect(
    private val latestIsWindowSyncFollower: State<Boolean>,
    private val scrollController: BibleScrollController,
    private val commentaryScrollActivity: CommentaryScrollActivityCoalescer,
    private val scrollPublishInProgress: MutableState<Boolean>,
    private val awaitingPostScrollReferenceSync: MutableState<Boolean>,
    private val scrollLines: BibleScrollLines,
    private val scrollExtent: BibleScrollExtent,
    private val scrollSyncHub: BibleWindowScrollSyncHub,
    private val onLiveScrollReference: (BibleReference) -> Unit,
    private val latestSnapshot: State<BibleScrollLinesSnapshot?>,
    private val latestState: State<BibleWindowState>,
    private val snapshot: MutableState<BibleScrollLinesSnapshot?>,
    private val latestInnerViewportHeightPx: State<Int>,
    private val lastReportedScrollReference: MutableState<BibleReference?>,
    private val onEvent: (BibleWindowUiEvent) -> Unit,
    private val latestIsWindowSyncDriver: State<Boolean>,
    private val latestOnCommentaryScrollActivity: State<(BibleReference) -> Unit>,
    private val latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    private val latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
    private val insertedChapters: MutableState<Set<Int>>,
) {
    suspend fun run() {
        // The follower flag is read once, when run starts. If the window becomes a follower later,
        // this does not stop a collection that is already running.
        if (latestIsWindowSyncFollower.value) return
        // Int.MIN_VALUE marks that nothing has been published yet. The IntRef is a mutable box
        // shared with the collector, so the value persists from one generation to the next.
        val lastPublishedScrollY = Ref.IntRef().apply { element = Int.MIN_VALUE }
        // This local reference is captured by both the snapshotFlow lambda and the collector.
        val controller = scrollController
        // The collector is built once, so any state it keeps spans all generations. snapshotFlow
        // emits only when the generation value differs from the last one it read, so repeated
        // reads of an unchanged counter trigger nothing.
        snapshotFlow {
            controller.userScrollGeneration
        }.collect(
            ScrollPublishingCollector(
                scrollController = controller,
                lastPublishedScrollY = lastPublishedScrollY,
                commentaryScrollActivity = commentaryScrollActivity,
                scrollPublishInProgress = scrollPublishInProgress,
                awaitingPostScrollReferenceSync = awaitingPostScrollReferenceSync,
                scrollLines = scrollLines,
                scrollExtent = scrollExtent,
                scrollSyncHub = scrollSyncHub,
                onLiveScrollReference = onLiveScrollReference,
                latestSnapshot = latestSnapshot,
                latestState = latestState,
                snapshot = snapshot,
                latestInnerViewportHeightPx = latestInnerViewportHeightPx,
                lastReportedScrollReference = lastReportedScrollReference,
                latestIsWindowSyncFollower = latestIsWindowSyncFollower,
                onEvent = onEvent,
                latestIsWindowSyncDriver = latestIsWindowSyncDriver,
                latestOnCommentaryScrollActivity = latestOnCommentaryScrollActivity,
                latestCurrentToNative = latestCurrentToNative,
                latestNativeToCurrent = latestNativeToCurrent,
                insertedChapters = insertedChapters,
            ),
        )
    }
}
