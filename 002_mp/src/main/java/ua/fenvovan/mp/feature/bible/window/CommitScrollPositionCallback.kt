/*
 * Adapts the shared immediate-scroll-commit holder into a no-argument callback that commits the
 * current scroll position.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.MutableState

private class CommitScrollPositionCallback(
    val immediateScrollCommit: MutableState<(() -> Unit)?>,
    ) : () -> Unit {
    override fun invoke() {
            commitCurrentScrollPosition(immediateScrollCommit)
        }
}
