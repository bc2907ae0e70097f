package ua.fenvovan.mp.feature.troubleshoot

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.IntSize

import ua.fenvovan.mp.common.port.DiagnosticLogShareResult
import ua.fenvovan.mp.di.TroubleshootFeatureDependencies

@Composable
fun TroubleshootHost(
    dependencies: TroubleshootFeatureDependencies,
    hostSize: IntSize,
    supportEmail: String,
    logSizeBytes: Long,
    shareAvailable: Boolean,
    openReason: String? = null,
    sendResult: DiagnosticLogShareResult? = null,
    onSendLog: (String, Boolean, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A new view model is obtained only when the dependencies instance changes, so state survives
    // recomposition.
    val viewModel = remember(dependencies) { dependencies.troubleshootViewModel() }
    // Re-sends the Open event only when one of the opening parameters changes.
    remember(viewModel, supportEmail, logSizeBytes, shareAvailable, openReason) {
        viewModel.onEvent(
            TroubleshootUiEvent.Open(
                supportEmail = supportEmail,
                logSizeBytes = logSizeBytes,
                shareAvailable = shareAvailable,
                openReason = openReason,
            ),
        )
    }
    val state by viewModel.state.collectAsState()
    // Commands are collected only while the host is composed; a new view model restarts the
    // collection.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is TroubleshootUiCommand.SendLog -> {
                    onSendLog(
                        command.recipientEmail,
                        command.clearLogsAfterSending,
                        command.problemDescription,
                    )
                }

                TroubleshootUiCommand.Dismiss -> onDismiss()
            }
        }
    }
    // Keyed on the view model so Close is sent when the host leaves composition or the view model
    // is replaced, not each time the opening parameters change and Open is re-sent.
    DisposableEffect(viewModel) {
        onDispose { viewModel.onEvent(TroubleshootUiEvent.Close) }
    }

    TroubleshootScreen(
        hostSize = hostSize,
        state = state,
        sendResult = sendResult,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
    )
}
