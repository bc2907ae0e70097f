/*
 * Renders the startup recovery overlay from the workspace view model: it reads the host size from
 * the observed UI state and passes the view model's four startup recovery handlers as the
 * overlay's callbacks.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.workspace.WorkspaceViewModel

internal class WorkspaceHostStartupRecovery(
    private val dependencies: WorkspaceScreenDependencies,
    private val viewModel: WorkspaceViewModel,
    private val stateDelegate: State<WorkspaceViewModel.WorkspaceUiState>,
) {
    @Composable
    operator fun invoke() {
        // Reading the State's value inside this composable makes Compose recompose the overlay
        // whenever the host size changes.
        val startupRecoveryHostSize = stateDelegate.value.hostSize
        WorkspaceStartupRecoveryOverlay(
            dependencies = dependencies,
            hostSize = startupRecoveryHostSize,
            onClearCache = viewModel.startup::onStartupRecoveryClearCache,
            onResetWindows = viewModel.startup::onStartupRecoveryResetWindows,
            onReset = viewModel.startup::onStartupRecoveryReset,
            onCancel = viewModel.startup::onStartupRecoveryCancel,
        )
    }
}
