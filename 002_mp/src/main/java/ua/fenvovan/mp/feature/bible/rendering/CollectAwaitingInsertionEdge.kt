/*
 * Watches scroll state through a Compose snapshot flow and stops a user scroll when an on-demand
 * chapter is waiting for insertion at the top or bottom edge. scrollAndInsertionState folds the
 * scrolling flag, the publish flag and the awaiting chapter into one Triple, and
 * distinctUntilChanged passes only changed triples to the collector. The collector keeps the
 * chapter it last stopped for in a local variable, so each awaiting chapter stops a continuing
 * scroll once.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

/**
 * While the user scrolls and no scroll publish is in progress, stops the scroll once per
 * on-demand chapter that is awaiting insertion at a scroll edge. The remembered chapter is
 * cleared as soon as that condition no longer holds.
 */
internal suspend fun collectAwaitingInsertionEdge(
    scrollController: BibleScrollController,
    scrollLines: BibleScrollLines,
    scrollPublishInProgress: MutableState<Boolean>,
    insertedChapters: MutableState<Set<Int>>,
    latestState: State<BibleWindowState>,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    latestReadingMaxScrollY: State<Int>
) {
    // Chapter already stopped for during the current scroll; it is local to this collection, so it
    // starts as null whenever collection starts.
    var edgeStopForChapter: Int? = null
    snapshotFlow {
        scrollAndInsertionState(
            scrollController,
            scrollLines,
            scrollPublishInProgress,
            insertedChapters,
            latestState,
            latestCurrentToNative,
            latestReadingMaxScrollY
        )
    }
        .distinctUntilChanged()
        .collect { (scrolling, publishing, awaitingInsertion) ->
            if (!scrolling || publishing || awaitingInsertion == null) {
                // Clearing here means, for example, that chapter 5 awaiting again on a later
                // scroll triggers a fresh stop.
                edgeStopForChapter = null
                return@collect
            }
            // With chapter 5 already stopped, another 5 does nothing, while a switch to 6 stops
            // the scroll again.
            if (edgeStopForChapter != awaitingInsertion) {
                edgeStopForChapter = awaitingInsertion
                scrollController.stopScroll()
            }
        }
}

private fun scrollAndInsertionState(
    scrollController: BibleScrollController,
    scrollLines: BibleScrollLines,
    scrollPublishInProgress: MutableState<Boolean>,
    insertedChapters: MutableState<Set<Int>>,
    latestState: State<BibleWindowState>,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    latestReadingMaxScrollY: State<Int>
): Triple<Boolean, Boolean, Int?> {
    // Read only so that the snapshot flow also re-evaluates on each new user scroll generation.
    scrollController.userScrollGeneration

    val surfaceSnapshot = scrollController.scrollInProgress
    val awaitingInsertion =
        if (surfaceSnapshot && !isScrollPublishInProgress(scrollPublishInProgress)) {
            val scrollY = scrollController.value
            scrollLines.onDemandChapterAwaitingInsertionAtEdge(
                insertedChapterNumbers = scrollSurfaceChapterNumbers(
                    scrollLines,
                    latestState,
                    latestCurrentToNative
                ),
                currentChapterNumber = nativeNavigationChapterNumber(
                    latestState,
                    latestCurrentToNative
                ),
                chapterNumbers = loadedChapters(insertedChapters),
                atTopEdge = scrollY <= 0,
                atBottomEdge = scrollY >= insetReadingMaxScrollY(scrollController, latestReadingMaxScrollY)
            )
        } else {
            null
        }
    // The three values are compared as one unit by distinctUntilChanged, so a change in any of
    // them reaches the collector.
    return Triple(
        surfaceSnapshot,
        isScrollPublishInProgress(scrollPublishInProgress),
        awaitingInsertion
    )
}
