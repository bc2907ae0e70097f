package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.delete_book_dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.module_management_clear_all_updates_confirm
import ua.fenvovan.mp.shared.generated.resources.module_management_clear_all_updates_message
import ua.fenvovan.mp.shared.generated.resources.module_management_restart

@Composable
private fun ClearAllUpdateHighlightsDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    TrackUiOverlay()
    // Back, outside taps and the cancel button all call onDismiss, so the caller must hide the
    // dialog in that one callback; onConfirm does not hide it by itself. The message text has no
    // line limit, so a long translation wraps instead of being cut off.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                shape = DialogCta.buttonShape,
                contentPadding = DialogCta.buttonContentPadding(),
                onClick = onConfirm,
            ) {
                Text(stringResource(Res.string.module_management_clear_all_updates_confirm))
            }
        },
        dismissButton = {
            TextButton(
                shape = DialogCta.buttonShape,
                contentPadding = DialogCta.buttonContentPadding(),
                onClick = onDismiss,
            ) {
                // The cancel label reuses the delete-book dialog's cancel string rather than a
                // string of its own.
                Text(stringResource(Res.string.delete_book_dialog_cancel))
            }
        },
        text = {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = UiDimensions.dialogContentPadding, vertical = UiDimensions.blockSpacing),
                text = stringResource(Res.string.module_management_clear_all_updates_message),
                maxLines = Int.MAX_VALUE,
                textAlign = TextAlign.Center,
            )
        },
    )
}

@Composable
private fun ModuleManagementHeaderRestartControl(
    onRestart: () -> Unit,
) {
    // The icon is drawn larger than the small icon size by spaceMd.
    ModuleManagementIconButton(
        imageVector = FenvoVanIcons.restart,
        contentDescription = stringResource(Res.string.module_management_restart),
        onClick = onRestart,
        iconSize = UiDimensions.smallIconSize + UiDimensions.spaceMd,
    )
}

@Composable
private fun ModuleManagementDirectionStep(
    onDirectionSelected: (ModuleManagementDirection) -> Unit,
) {
    // The gap between choices is the dialog section spacing plus spaceMd.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dialogContentPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing + UiDimensions.spaceMd),
        horizontalAlignment = Alignment.Start,
    ) {
        // Choices appear in the order of directionChooserOptions, and each click reports its own
        // direction. An empty list leaves the column blank.
        ModuleManagementDirection.directionChooserOptions.forEach { direction ->
            ModuleManagementChoice(
                title = stringResource(direction.titleResource),
                description = stringResource(direction.explanationResource),
                onClick = { onDirectionSelected(direction) },
            )
        }
    }
}
