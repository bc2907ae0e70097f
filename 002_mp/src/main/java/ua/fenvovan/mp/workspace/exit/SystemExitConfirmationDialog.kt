/*
 * Renders the exit confirmation prompt as an alert dialog whose message and yes/no labels come
 * from string resources. The composable holds no state of its own; the caller passes onConfirm and
 * onDismiss and decides what they do. Only the yes button calls onConfirm, while the no button,
 * the back handler and the dialog's dismiss request all call onDismiss.
 */
package ua.fenvovan.mp.workspace.exit

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.system_exit_confirm_message
import ua.fenvovan.mp.shared.generated.resources.system_exit_confirm_no
import ua.fenvovan.mp.shared.generated.resources.system_exit_confirm_yes

@Composable
fun SystemExitConfirmationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    TrackUiOverlay()
    // Back presses go to onDismiss, so going back from this prompt cancels it rather than
    // confirming it.
    OverlayBackHandler(onBack = onDismiss)
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(onClick = onConfirm) {
                Text(stringResource(Res.string.system_exit_confirm_yes))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.system_exit_confirm_no))
            }
        },
        text = {
            Text(
                text = stringResource(Res.string.system_exit_confirm_message),
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyLarge,
            )
        },
    )
}
