/*
 * Effect result that tells the overlay tracker its overlay is hidden when the Compose effect is
 * disposed.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.DisposableEffectResult

import ua.fenvovan.mp.common.ui.overlay.UiOverlayTracker

private class OverlayHiddenDisposable(
    private val workspaceUiOverlayTracker: UiOverlayTracker,
) : DisposableEffectResult {
    override fun dispose() {
        workspaceUiOverlayTracker.onOverlayHidden()
    }
}
