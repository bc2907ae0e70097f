/*
 * Applies a pending follower scroll sync at most once per tick. It returns early unless this
 * window is a sync follower, a follow reference is set, and the tick is newer than the last
 * applied one. If the target chapter, in native numbering, is not inserted yet, it requests that
 * chapter and leaves the tick unapplied so a later call can retry. Otherwise it records the tick
 * and delegates to applyFollowerNavigationSync.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

internal suspend fun followerSyncEffect(
    onEvent: (BibleWindowUiEvent) -> Unit,
    latestIsWindowSyncFollower: State<Boolean>,
    latestSyncFollowReference: State<BibleReference?>,
    latestSyncFollowTick: State<Long>,
    lastAppliedFollowerSyncTick: MutableLongState,
    insertedChapters: MutableState<Set<Int>>,
    scrollLines: BibleScrollLines,
    scrollController: BibleScrollController,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    scrollPublishInProgress: MutableState<Boolean>,
) {
    if (!latestIsWindowSyncFollower.value) return
    val followRef = latestSyncFollowReference.value ?: return
    // With 5 as the last applied tick, a tick of 5 returns here and a tick of 6 proceeds.
    if (latestSyncFollowTick.value <= lastAppliedFollowerSyncTick.longValue) return

    val nativeFollow = followRef.toNativeScrollCoords(latestCurrentToNative.value)
    val needsLoad = nativeFollow.chapterNumber !in insertedChapters.value
    if (needsLoad) {
        // The target chapter is not laid out yet; ask for it first and leave the tick unapplied.
        onEvent(BibleWindowUiEvent.PrioritizeChapterRetrieval(nativeFollow.chapterNumber))
        return
    }

    // The tick is recorded before delegating, so a later call with the same tick stops at the
    // check above.
    lastAppliedFollowerSyncTick.longValue = latestSyncFollowTick.value
    applyFollowerNavigationSync(
        onEvent = onEvent,
        scrollLines = scrollLines,
        scrollController = scrollController,
        latestIsWindowSyncFollower = latestIsWindowSyncFollower,
        latestSyncFollowReference = latestSyncFollowReference,
        insertedChapters = insertedChapters,
        scrollPublishInProgress = scrollPublishInProgress,
        latestCurrentToNative = latestCurrentToNative,
    )
}
