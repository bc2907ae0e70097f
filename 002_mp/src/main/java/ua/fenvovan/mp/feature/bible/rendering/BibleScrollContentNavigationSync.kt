/*
 * Suspends a navigation request until its chapter is positioned and no scroll publish is running,
 * keeping post-scroll reference sync suppressed meanwhile. The caller's Compose states are read
 * inside snapshotFlow, so the wait resumes as they change. The suppress flag is set before the
 * wait and cleared in finally. Private extensions wrap the reads and writes of the passed states.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub

suspend fun awaitNavigationScrollSync(
    navigationRequestId: Long,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    latestIsWindowSyncDriver: State<Boolean>,
    suppressPostScrollReferenceSync: MutableState<Boolean>,
    awaitingPostScrollReferenceSync: MutableState<Boolean>,
    postScrollReferenceSyncNonce: MutableIntState,
    navigationChapterPositioned: MutableState<Boolean>,
    scrollPublishInProgress: MutableState<Boolean>,
) {
    // A zero request id returns before any state is changed.
    if (navigationRequestId == 0L) return
    if (latestIsWindowSyncDriver.isWindowSyncDriver()) {
        // Only the window acting as sync driver clears the hub reference; a null hub skips the
        // call.
        scrollSyncHub?.clearLiveDriverReference()
    }
    suppressPostScrollReferenceSync.setSuppressPostScrollReferenceSync(true)
    awaitingPostScrollReferenceSync.cancelPostScrollReferenceSync(postScrollReferenceSyncNonce)
    try {
        // Wait until the chapter is positioned and no scroll publish is running.
        snapshotFlow {
            // first { it } completes on the first true snapshot, which happens immediately if both
            // conditions already hold.
            navigationChapterPositioned.isNavigationChapterPositioned() &&
                !isScrollPublishInProgress(scrollPublishInProgress)
        }.first { it }
        // Then let two more frames pass before re-enabling reference sync.
        withFrameNanos { }
        withFrameNanos { }
    } finally {
        // Runs on normal exit and on coroutine cancellation, so suppression does not stay on after
        // a cancelled wait.
        suppressPostScrollReferenceSync.setSuppressPostScrollReferenceSync(false)
    }
}

private fun State<Boolean>.isWindowSyncDriver(): Boolean = value

private fun MutableState<Boolean>.setSuppressPostScrollReferenceSync(suppress: Boolean) {
    value = suppress
}

private fun MutableState<Boolean>.cancelPostScrollReferenceSync(postScrollReferenceSyncNonce: MutableIntState) {
    // Delegates to the top-level overload, passing this state as the awaiting flag.
    cancelPostScrollReferenceSync(
        awaitingPostScrollReferenceSync = this,
        postScrollReferenceSyncNonce = postScrollReferenceSyncNonce,
    )
}

private fun MutableState<Boolean>.isNavigationChapterPositioned(): Boolean = value
