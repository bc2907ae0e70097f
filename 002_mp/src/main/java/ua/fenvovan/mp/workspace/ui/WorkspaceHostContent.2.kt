// Piece of WorkspaceHostContent.invoke() kept out of the build: an Android-only effect (window
// orientation memorized for memorize mode, screen kept awake) with no desktop counterpart.
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileSession

// The lines stood in WorkspaceHostContent.invoke(), right after the notification effect.
@Composable
private fun WorkspaceHostContentMemorizeOrientationEffect(
    session: WorkspaceProfileSession,
    dependencies: WorkspaceScreenDependencies,
) {
        val memorize = session.profile.prefs.memorize
        // Re-runs whenever the memorize prefs value changes. Enabling memorizes the current window
        // orientation at once. Disabling turns off keep-awake.
        LaunchedEffect(memorize) {
            if (memorize.enabled) {
                session.orientationPanelRuntime.memorizeWindowOrientationNow()
            } else {
                // Nothing happens when no orientation controller is provided.
                dependencies.screenOrientationController?.keepScreenAwake(false)
            }
        }
}
