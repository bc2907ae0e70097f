/*
 * Waits up to 1000 ms for every window to lay out the request, then runs onLaidOut either way.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun requestAnnotationsReload(
    onLaidOut: () -> Unit,
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    requestId: Long
) {
    withTimeoutOrNull(1000) {
        awaitAnnotationsLaidOut(annotationsLaidOutByWindow, requestId)
    }
    // Also runs after a timeout.
    onLaidOut()
}
