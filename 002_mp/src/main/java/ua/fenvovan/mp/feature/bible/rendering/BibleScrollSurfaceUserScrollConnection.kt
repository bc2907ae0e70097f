/*
 * Acts as a parent nested-scroll connection that routes vertical user-input drag deltas to
 * injected callbacks and decides whether flings may run. Any delta from a source other than
 * UserInput, such as fling scrolling, passes through unconsumed.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

internal class BibleScrollSurfaceUserScrollConnection(
    private val bibleTextGesturesEnabled: Boolean,
    private val currentOnUserScrollStartedDelegate: State<() -> Unit>,
    private val currentOnUserScrollDelegate: State<(Float) -> Float>,
    private val scrollInertiaEnabled: Boolean,
) : NestedScrollConnection {
    // Vertical user scrolling is passed to onUserScroll; the amount it consumed is reported back.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
        if (bibleTextGesturesEnabled && source == NestedScrollSource.UserInput && available.y != 0f) {
            // The start callback fires on every qualifying delta, not once per gesture. The
            // consumed y is whatever onUserScroll returns, and x is never consumed.
            currentOnUserScrollStartedDelegate.value()
            Offset(x = 0f, y = currentOnUserScrollDelegate.value(available.y))
        } else {
            Offset.Zero
        }

    /**
     * The returned value is the velocity consumed here. Zero lets the child fling when inertia is
     * on; otherwise all of it is taken, so for example 1200 px/s in means 1200 consumed and no
     * fling.
     */
    override suspend fun onPreFling(available: Velocity): Velocity =
        if (bibleTextGesturesEnabled && scrollInertiaEnabled) Velocity.Zero else available

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
        if (bibleTextGesturesEnabled && scrollInertiaEnabled) Velocity.Zero else available
}
