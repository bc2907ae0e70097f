/*
 * Shows a startup recovery dialog that offers three recovery actions or a way to back out, and
 * reports the user's choice to the caller. StartupRecoveryScreen sizes the dialog from hostSize
 * through TaskDialogScaffold. It places a title header with a close control above a scrollable
 * message and three full-width buttons. Apart from the scroll position, it keeps no state of its
 * own. Every interaction becomes one StartupRecoveryUiEvent passed to onEvent: ClearCache,
 * ResetWindows or Reset from the buttons, and Cancel from either the scaffold's dismiss or the
 * header's close control. What each event then does is decided by the onEvent handler.
 */
package ua.fenvovan.mp.feature.troubleshoot

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.startup_recovery_dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.startup_recovery_dialog_clear_cache
import ua.fenvovan.mp.shared.generated.resources.startup_recovery_dialog_message
import ua.fenvovan.mp.shared.generated.resources.startup_recovery_dialog_reset
import ua.fenvovan.mp.shared.generated.resources.startup_recovery_dialog_reset_windows
import ua.fenvovan.mp.shared.generated.resources.startup_recovery_dialog_title

@Composable
fun StartupRecoveryScreen(
    hostSize: IntSize,
    onEvent: (StartupRecoveryUiEvent) -> Unit,
) {
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = remember(onEvent) { {
            // Dismissing the scaffold reports Cancel, the same event the header's close control
            // sends, so both ways out lead to one outcome.
            onEvent(StartupRecoveryUiEvent.Cancel)
        } },
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.startup_recovery_dialog_title),
                onDismiss = remember(onEvent) { { onEvent(StartupRecoveryUiEvent.Cancel) } },
                closeContentDescription = stringResource(Res.string.startup_recovery_dialog_cancel),
            )
        },
        content = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                // The enclosing column scrolls vertically, so the message and all three buttons
                // stay reachable when the host is too short to fit them.
                Text(
                    text = stringResource(Res.string.startup_recovery_dialog_message),
                    style = MaterialTheme.typography.bodyMedium,
                    color = interfaceStyleColors().foreground,
                )
                // Each click handler is remembered keyed on onEvent, so recomposition reuses the
                // same lambda until the caller supplies a different onEvent, which then builds a
                // fresh lambda calling the new callback.
                PrimaryActionButton(
                    onClick = remember(onEvent) { { onEvent(StartupRecoveryUiEvent.ClearCache) } },
                    modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(Res.string.startup_recovery_dialog_clear_cache)) }
                PrimaryActionButton(
                    onClick = remember(onEvent) { { onEvent(StartupRecoveryUiEvent.ResetWindows) } },
                    modifier = Modifier.fillMaxWidth(),
                    ) {
                    Text(stringResource(Res.string.startup_recovery_dialog_reset_windows))
                }
                PrimaryActionButton(
                    onClick = remember(onEvent) { { onEvent(StartupRecoveryUiEvent.Reset) } },
                    modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(Res.string.startup_recovery_dialog_reset)) }
            }
        },
    )
}
