/*
 * Reacts to each change of the scroll controller's in-progress flag, read through a snapshot flow
 * with repeats filtered out. Every change refreshes the scroll extent from the current offset.
 * Once a lines snapshot exists, each change also publishes the flag. When scrolling stops with no
 * pending full search target, the change moves the post-scroll reference sync forward through the
 * awaiting flag and the nonce.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

/**
 * Does not return while it collects, because a snapshot flow never completes; cancel the calling
 * coroutine to stop it.
 */
private suspend fun observeScrollInProgress(
    scrollController: BibleScrollController,
    smoothScroller: BibleSmoothScroller,
    scrollExtent: BibleScrollExtent,
    scrollPublishInProgress: MutableState<Boolean>,
    scrollLines: BibleScrollLines,
    latestInnerViewportHeightPx: State<Int>,
    snapshot: MutableState<BibleScrollLinesSnapshot?>,
    insertedChapters: MutableState<Set<Int>>,
    latestState: State<BibleWindowState>,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    suppressPostScrollReferenceSync: MutableState<Boolean>,
    awaitingPostScrollReferenceSync: MutableState<Boolean>,
    postScrollReferenceSyncNonce: MutableIntState,
) = snapshotFlow { scrollController.scrollInProgress }
    .distinctUntilChanged()
    .collect(
        object : FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                val scrollInProgress = value
                // Runs before the snapshot check, so the smooth scroller hears of a stop even
                // before any snapshot exists.
                if (!scrollInProgress) {
                    smoothScroller.onScrollingStopped()
                }
                val snapshot = snapshot.value
                // Without a snapshot, only the extent is refreshed; the publish flag and sync
                // state stay as they were.
                if (snapshot == null) {
                    scrollExtent.update(scrollController.value.toInt())
                    return
                }
                val viewportHeight = latestInnerViewportHeightPx.value
                scrollExtent.update(scrollController.value.toInt())
                scrollPublishInProgress.value = scrollInProgress
                if (!scrollInProgress && latestState.value.pendingFullSearchTarget == null) {
                    val targetVisible = suppressPostScrollReferenceSync.value && scrollLines.hasAnyVisibleContent(
                        snapshot = snapshot,
                        viewportHeightPx = viewportHeight,
                        targetChapter = lastAutoScrolledNavigationTarget.value?.chapter,
                    )
                    // While sync is suppressed and the target chapter is off screen, the sync
                    // waits. A later stop that finds the chapter visible, or that comes after
                    // suppression ends, clears the wait and increments the nonce once.
                    if (suppressPostScrollReferenceSync.value && !targetVisible) {
                        awaitingPostScrollReferenceSync.value = true
                    } else if (awaitingPostScrollReferenceSync.value) {
                        awaitingPostScrollReferenceSync.value = false
                        postScrollReferenceSyncNonce.intValue++
                    }
                }
            }
        },
    )
