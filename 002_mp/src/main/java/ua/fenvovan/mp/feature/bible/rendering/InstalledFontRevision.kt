package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.Snapshot

/**
 * Monotonic counter bumped when installed fonts change.
 * Read its [epoch] in Compose text measure paths so they invalidate after a bump.
 */
public object InstalledFontRevision {
    private val state = mutableIntStateOf(0)

    /** Current stamp; read from composable text/layout measure blocks to subscribe. */
    public val epoch: Int
        get() = state.intValue

    /** Advance the stamp. */
    public fun bump() {
        // The write is applied when the snapshot exits, so measure blocks reading epoch see the
        // bump and invalidate.
        Snapshot.withMutableSnapshot { state.intValue += 1 }
    }
}
