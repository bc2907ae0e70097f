/*
 * Shows the startup recovery screen, sending its events to a view model and mapping the commands
 * that view model emits onto the caller's callbacks.
 */
package ua.fenvovan.mp.feature.troubleshoot

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.TroubleshootFeatureDependencies

@Composable
fun StartupRecoveryHost(
    dependencies: TroubleshootFeatureDependencies,
    hostSize: IntSize,
    onClearCache: () -> Unit,
    onResetWindows: () -> Unit,
    onReset: () -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on dependencies, so recomposition reuses the view model; only a different dependencies
    // object builds a new one.
    val viewModel = remember(dependencies) { dependencies.startupRecoveryViewModel() }
    // Collection stops when the host leaves composition and restarts for a new view model.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                StartupRecoveryUiCommand.ClearCache -> onClearCache()
                StartupRecoveryUiCommand.ResetWindows -> onResetWindows()
                StartupRecoveryUiCommand.Reset -> onReset()
                StartupRecoveryUiCommand.Cancel -> onCancel()
            }
        }
    }
    StartupRecoveryScreen(hostSize = hostSize, onEvent = viewModel::onEvent)
}
