/*
 * Renders the workspace startup splash, or the startup recovery overlay when the state asks for
 * it, over a full-screen background in the interface colour. The box reports its measured size
 * through onSplashSizeChanged, while the recovery overlay is sized from state.hostSize. Recovery
 * actions wrap viewModel.startup and the splash's cancel action wraps onEvent. Each action is
 * remembered on its input so recompositions reuse the same action objects.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.app.AppSplashScreen
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.workspace.WorkspaceViewModel

@Composable
internal fun WorkspaceSplashContent(
    state: WorkspaceViewModel.WorkspaceUiState,
    dependencies: WorkspaceScreenDependencies,
    startupOperationText: String?,
    onSplashSizeChanged: (IntSize) -> Unit,
    viewModel: WorkspaceViewModel,
    onEvent: (WorkspaceUiEvent) -> Unit,
) {
    // The same colour fills the box and the navigation bar, so the bar matches the splash
    // background.
    val splashBackgroundColor = interfaceStyleColors().background
    SyncWorkspaceSystemBarAppearance(
        navigationBarColor = splashBackgroundColor,
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(splashBackgroundColor)
            .onSizeChanged(onSplashSizeChanged),
    ) {
        // Both branches test the same flag, so exactly one of splash and overlay is shown.
        if (state.showStartupRecoveryDialog.not()) {
            AppSplashScreen(
                appVersion = dependencies.appVersion,
                operationText = startupOperationText,
                initialDownloadProgress = state.initialDownloadProgress,
                languageDisplayNameProvider = dependencies.moduleManagement.languageDisplayNameProvider,
                onCancelInitialDownloadForLocalImport = remember(onEvent) { CancelInitialDownloadAction(onEvent) },
            )
        }
        if (state.showStartupRecoveryDialog) {
            WorkspaceStartupRecoveryOverlay(
                dependencies = dependencies,
                hostSize = state.hostSize,
                onClearCache = remember(viewModel.startup) { StartupRecoveryClearCacheAction(viewModel.startup) },
                onResetWindows = remember(viewModel.startup) { StartupRecoveryResetWindowsAction(viewModel.startup) },
                onReset = remember(viewModel.startup) { StartupRecoveryResetAction(viewModel.startup) },
                onCancel = remember(viewModel.startup) { StartupRecoveryCancelAction(viewModel.startup) },
            )
        }
        // Drawn last in the box, so the scrim sits above the splash or the overlay.
        SplashStatusBarScrim()
    }
}
