/*
 * Pulls the scroll offset back to the user scroll ceiling when it has gone past it, and only while
 * no smooth animation, programmatic publish or active scroll is running. The ceiling is worked out
 * from two values: the live user maximum and a preserved position for the last navigation target.
 * After a clamp, a post-scroll reference sync is scheduled.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

internal fun clampScrollToUserMax(
    smoothScroller: BibleSmoothScroller,
    scrollController: BibleScrollController,
    scrollExtent: BibleScrollExtent,
    scrollLines: BibleScrollLines,
    scrollPublishInProgress: MutableState<Boolean>,
    latestInnerViewportHeightPx: State<Int>,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    insertedChapters: MutableState<Set<Int>>,
    latestState: State<BibleWindowState>,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    suppressPostScrollReferenceSync: MutableState<Boolean>,
    awaitingPostScrollReferenceSync: MutableState<Boolean>,
    postScrollReferenceSyncNonce: MutableIntState,
) {
    // The smooth scroller drives the offset itself, so no clamp is applied while it animates.
    if (smoothScroller.isAnimating) return
    val liveUserMax = liveUserMaxScrollY(
        scrollExtent,
        latestInnerViewportHeightPx,
        snapshot,
        insertedChapters,
        latestState,
    )
    val preservedNavigationMax = preservedIntentionalNavigationScrollY(
        scrollLines,
        lastAutoScrolledNavigationTarget,
        latestState,
    )
    // The clamp goes ahead only if no publish and no controller scroll is in progress and the
    // extent reports that the current offset exceeds what the two maxima allow.
    if (!isScrollPublishInProgress(scrollPublishInProgress) && !scrollController.scrollInProgress &&
        scrollExtent.shouldClampOffsetToUserMax(
            offset = scrollController.value,
            userMaxScrollY = liveUserMax,
            preservedNavigationScrollY = preservedNavigationMax,
        )
    ) {
        scrollController.setOffset(
            scrollExtent.userScrollCeiling(liveUserMax, preservedNavigationMax),
        )
        // The clamp moves the offset without any user scroll, so a reference sync is requested for
        // the new position.
        schedulePostScrollReferenceSync(
            suppressPostScrollReferenceSync,
            awaitingPostScrollReferenceSync,
            postScrollReferenceSyncNonce,
        )
    }
}
