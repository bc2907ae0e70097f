package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_button_save_and_select
import ua.fenvovan.mp.shared.generated.resources.appearance_style_delete_message
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_loading
import ua.fenvovan.mp.shared.generated.resources.appearance_style_reset_message
import ua.fenvovan.mp.shared.generated.resources.appearance_style_unsaved_changes_discard
import ua.fenvovan.mp.shared.generated.resources.appearance_style_unsaved_changes_message
import ua.fenvovan.mp.shared.generated.resources.popup_dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.popup_dialog_no
import ua.fenvovan.mp.shared.generated.resources.popup_dialog_yes

// ════════════════════════════════════════════════════════════
// Composable
// ════════════════════════════════════════════════════════════

@Composable
private fun AppearanceStyleDialogLoadingContent(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No progress value is given, so the indicator spins without end until loading finishes.
        CircularProgressIndicator()
        Text(
            stringResource(Res.string.appearance_style_dialog_loading),
            color = interfaceStyleColors().ancillaryText,
        )
    }
}

/**
 * Asks before resetting the named style. Dismissing the dialog counts as "no", so only the Yes
 * button can trigger the reset.
 */
@Composable
private fun AppearanceStyleResetConfirmDialog(
    styleName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Part of this composable, so it is composed only while the dialog is shown.
    TrackUiOverlay()
    // styleName is passed as the format argument of the message string.
    AppAlertDialog(
        text = {
            Text(stringResource(Res.string.appearance_style_reset_message, styleName))
        },
        confirmButton = {
            Button(onConfirm) { Text(stringResource(Res.string.popup_dialog_yes)) }
        },
        dismissButton = {
            OutlinedButton(onDismiss) { Text(stringResource(Res.string.popup_dialog_no)) }
        },
        onDismissRequest = onDismiss,
    )
}

/**
 * Asks before deleting the named style. As with reset, dismissing it any other way runs onDismiss
 * and deletes nothing.
 */
@Composable
private fun AppearanceStyleDeleteConfirmDialog(
    styleName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    TrackUiOverlay()
    AppAlertDialog(
        text = {
            Text(stringResource(Res.string.appearance_style_delete_message, styleName))
        },
        confirmButton = {
            Button(onConfirm) { Text(stringResource(Res.string.popup_dialog_yes)) }
        },
        dismissButton = {
            OutlinedButton(onDismiss) { Text(stringResource(Res.string.popup_dialog_no)) }
        },
        onDismissRequest = onDismiss,
    )
}

/**
 * Offers three exits: save, discard or cancel. Closing the dialog by any route other than its
 * buttons goes through onCancel, so edits are neither saved nor dropped.
 */
@Composable
private fun AppearanceStyleUnsavedChangesDialog(
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    onCancel: () -> Unit,
) {
    TrackUiOverlay()
    // Discard comes before save inside the confirm slot, so save stays the last, filled button.
    AppAlertDialog(
        text = {
            Text(stringResource(Res.string.appearance_style_unsaved_changes_message))
        },
        // Discard and save share the confirm slot
        confirmButton = {
            OutlinedButton(onDiscard) {
                Text(stringResource(Res.string.appearance_style_unsaved_changes_discard))
            }
            Button(onSave) {
                Text(stringResource(Res.string.appearance_style_button_save_and_select))
            }
        },
        dismissButton = {
            OutlinedButton(onCancel) {
                Text(stringResource(Res.string.popup_dialog_cancel))
            }
        },
        onDismissRequest = onCancel,
    )
}
