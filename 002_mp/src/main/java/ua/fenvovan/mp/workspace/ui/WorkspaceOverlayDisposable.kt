/*
 * Compose effect result that reports the overlay as hidden to the tracker when its effect leaves
 * composition.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.DisposableEffectResult

import ua.fenvovan.mp.common.ui.overlay.UiOverlayTracker

private class WorkspaceOverlayDisposable(
    private val workspaceUiOverlayTracker: UiOverlayTracker,
) : DisposableEffectResult {
    override fun dispose() {
        workspaceUiOverlayTracker.onOverlayHidden()
    }
}
