/*
 * Clamps the scroll offset to the user ceiling when a false value is emitted and neither a
 * programmatic publish nor a smooth animation is running. It follows the same steps as
 * clampScrollToUserMax, except that the emitted value takes the place of the controller's
 * scroll-in-progress check. Its collaborators are Compose state holders, so every emission reads
 * their current values. After a clamp it schedules a post-scroll reference sync.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

internal class ScrollClampCollector(
    private val smoothScroller: BibleSmoothScroller,
    private val scrollExtent: BibleScrollExtent,
    private val scrollController: BibleScrollController,
    private val scrollPublishInProgress: MutableState<Boolean>,
    private val scrollLines: BibleScrollLines,
    private val latestInnerViewportHeightPx: State<Int>,
    private val snapshot: MutableState<BibleScrollLinesSnapshot>,
    private val insertedChapters: MutableState<Set<Int>>,
    private val latestState: State<BibleWindowState>,
    private val lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    private val suppressPostScrollReferenceSync: MutableState<Boolean>,
    private val awaitingPostScrollReferenceSync: MutableState<Boolean>,
    private val postScrollReferenceSyncNonce: MutableIntState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // An emission of true does nothing. A false emission arriving while the offset sits past
        // the ceiling leads to setOffset below.
        if (!value && !isScrollPublishInProgress(scrollPublishInProgress) && !smoothScroller.isAnimating) {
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
            // Both maxima are recomputed on each emission, and the same pair both decides whether
            // to clamp and sets the target offset.
            if (
                scrollExtent.shouldClampOffsetToUserMax(
                    offset = scrollController.value,
                    userMaxScrollY = liveUserMax,
                    preservedNavigationScrollY = preservedNavigationMax,
                )
            ) {
                scrollController.setOffset(
                    scrollExtent.userScrollCeiling(liveUserMax, preservedNavigationMax),
                )
                // The clamp moves the offset with no user scroll, so a reference sync is requested
                // for the clamped position.
                schedulePostScrollReferenceSync(
                    suppressPostScrollReferenceSync,
                    awaitingPostScrollReferenceSync,
                    postScrollReferenceSyncNonce,
                )
            }
        }
    }
}
