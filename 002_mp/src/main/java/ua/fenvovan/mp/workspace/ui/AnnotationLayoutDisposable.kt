/*
 * On disposal, removes this window's entry, keyed by window id, from the shared annotation layout
 * map.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap

import ua.fenvovan.mp.workspace.model.WorkspaceWindow

/**
 * Only removal by key happens here, so a missing key leaves the map unchanged.
 */
private class AnnotationLayoutDisposable(
    private val annotationsLaidOutByWindow: SnapshotStateMap<String, *>,
    private val window: WorkspaceWindow,
) : DisposableEffectResult {
    override fun dispose() {
        annotationsLaidOutByWindow.remove(window.id)
    }
}
