package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ua.fenvovan.mp.common.ui.overlay.UiOverlayTracker

@Composable
fun rememberWorkspaceActivationState(): WorkspaceActivationState = remember { WorkspaceActivationState() }

@Composable
fun rememberWorkspaceUiOverlayTracker(
    activationState: WorkspaceActivationState,
): UiOverlayTracker = remember(activationState) {
    // Each shown overlay deactivates once and each hidden one reactivates once, so nested overlays
    // keep the workspace inactive until all are hidden.
    object : UiOverlayTracker {
        override fun onOverlayShown() {
            activationState.markDeactivated()
        }

        override fun onOverlayHidden() {
            activationState.markActivated()
        }
    }
}

/**
 * Returns false when the workspace is inactive, and also for Bible windows that are not active
 * while the splash is up.
 */
internal fun bibleWindowActiveForChapterLoading(
    workspaceActive: Boolean,
    windowId: String,
    activeWindowId: String,
    startupSplashVisible: Boolean,
    activeWindowIsBibleWindow: Boolean = true,
): Boolean {
    if (!workspaceActive) {
        return false
    }
    // While the startup splash is visible and the active window is a Bible
    // window, only that active window counts as active for chapter loading.
    if (startupSplashVisible && activeWindowIsBibleWindow && windowId != activeWindowId) {
        return false
    }
    return true
}
