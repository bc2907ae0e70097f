/*
 * Disposable-effect result that commits the current scroll position when its effect leaves
 * composition, unless the window is a sync follower at that moment.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class CommitOnDispose(
    val immediateScrollCommit: MutableState<(() -> Unit)?>,
    val latestIsWindowSyncFollower: State<Boolean>,
    ) : DisposableEffectResult {
    override fun dispose() {
            // The State is read at dispose time, so the latest follower flag decides, not the one
            // captured when the effect started.
            if (!latestIsWindowSyncFollower.value) {
                commitCurrentScrollPosition(immediateScrollCommit)
            }
        }
}
