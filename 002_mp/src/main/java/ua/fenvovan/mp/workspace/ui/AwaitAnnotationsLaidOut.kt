package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first

internal suspend fun awaitAnnotationsLaidOut(
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    requestId: Long
) {
    snapshotFlow {
        // Re-checked on each map change; an empty map counts as all laid out, so the wait ends at
        // once.
        annotationsLaidOutByWindow.values.all { it >= requestId }
    }.first(::firstLaidOutFlag)
    // Wait one more frame after every window has reported the request as laid out.
    withFrameNanos { }
}
