/*
 * Gives a stable object whose methods forward scroll starts and scroll deltas to replaceable
 * lambdas. Until a lambda is assigned, deltas are reported as consuming nothing (0f).
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.Stable

/**
 * Mutable callback slots invoked through [onUserScroll] and [onUserScrollStarted].
 */
@Stable
internal class BibleWindowScrollPanelCallbacks {
    var applyScrollDelta: (Float) -> Float = { 0f }
    var onScrollStarted: () -> Unit = {}

    fun onUserScrollStarted() {
        onScrollStarted()
    }

    fun onUserScroll(delta: Float): Float = applyScrollDelta(delta)
}
