/*
 * Disposal result that drops a window's laid-out request id from the shared map when its effect is
 * disposed.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

private class AnnotationsLaidOutRemover(
    private val annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    private val window: WorkspaceWindow
) : DisposableEffectResult {
    override fun dispose() {
        // Otherwise a stale, lower id would keep awaitAnnotationsLaidOut's all-windows check false
        // until its timeout.
        annotationsLaidOutByWindow.remove(window.id)
    }
}
