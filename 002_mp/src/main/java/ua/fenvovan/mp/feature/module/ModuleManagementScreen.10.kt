package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_cancel_deletion
import ua.fenvovan.mp.shared.generated.resources.module_management_cancel_download
import ua.fenvovan.mp.shared.generated.resources.module_management_cancel_update
import ua.fenvovan.mp.shared.generated.resources.module_management_delete
import ua.fenvovan.mp.shared.generated.resources.module_management_download
import ua.fenvovan.mp.shared.generated.resources.module_management_module_update_info
import ua.fenvovan.mp.shared.generated.resources.module_management_share_module_title
import ua.fenvovan.mp.shared.generated.resources.module_management_update

@Composable
private fun ModuleManagementActions(
    direction: ModuleManagementDirection,
    item: ModuleManagementItem,
    operation: ModuleManagementOperation?,
    onStartOperation: (ModuleManagementItem, ModuleManagementOperationKind) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShareInProgress: Boolean,
    onShareModule: ((ModuleManagementItem) -> Unit)?
) {
    val currentOperation = operation
    // A null operation counts as not in progress, which leaves the start buttons enabled.
    val operationInProgress = currentOperation?.isInProgress() ?: false
    val downloadable: DownloadableModule? = item.downloadableModule
    // Keyed on item.key so the dialog flag resets when this composable is reused for another
    // module; otherwise the dialog could reopen for the wrong module.
    var showUpdateInfo by remember(item.key) { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (downloadable != null) {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.ReceiptLong,
                contentDescription = stringResource(Res.string.module_management_module_update_info),
                onClick = { showUpdateInfo = true }
            )
        }
        // Sharing needs the callback and a local copy. The button is disabled while any share is
        // running.
        if (onShareModule != null && item.locallyPresent) {
            ModuleManagementIconButton(
                imageVector = FenvoVanIcons.Share,
                contentDescription = stringResource(
                    Res.string.module_management_share_module_title,
                    item.abbreviation
                ),
                enabled = !moduleShareInProgress,
                onClick = { onShareModule(item) }
            )
        }
        // Pushes the action buttons to the end of the row, after the icon buttons.
        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
            when (direction) {
                ModuleManagementDirection.MODULES -> {
                    // An active download or update shows only the cancel button, with the same
                    // label for both. An active delete falls through to the branches below, where
                    // its buttons are disabled.
                    if (currentOperation != null && currentOperation.isInProgress() &&
                        (currentOperation.kind == ModuleManagementOperationKind.DOWNLOAD ||
                            currentOperation.kind == ModuleManagementOperationKind.UPDATE)
                    ) {
                        SecondaryActionButton(onClick = onCancelActiveOperation) {
                            Text(stringResource(Res.string.module_management_cancel_download))
                        }
                    } else if (item.scheduledForDeletion) {
                        SecondaryActionButton(onClick = { onCancelScheduledDeletion(item) }) {
                            Text(stringResource(Res.string.module_management_cancel_deletion))
                        }
                    } else if (item.scheduledForUpdate) {
                        // Additional modules get no cancel-update button. This branch still stops
                        // the update and delete buttons from showing.
                        if (!item.isAdditional) {
                            SecondaryActionButton(onClick = { onCancelScheduledUpdate(item) }) {
                                Text(stringResource(Res.string.module_management_cancel_update))
                            }
                        }
                    } else if (item.locallyPresent) {
                        // Additional modules that are present locally can be deleted but not
                        // updated.
                        if (!item.isAdditional) {
                            SecondaryActionButton(
                                onClick = { onStartOperation(item, ModuleManagementOperationKind.UPDATE) },
                                enabled = !operationInProgress
                            ) {
                                Text(stringResource(Res.string.module_management_update))
                            }
                        }
                        SecondaryActionButton(
                            onClick = { onStartOperation(item, ModuleManagementOperationKind.DELETE) },
                            enabled = !operationInProgress
                        ) {
                            Text(stringResource(Res.string.module_management_delete))
                        }
                    } else if (!item.isAdditional) {
                        SecondaryActionButton(
                            onClick = { onStartOperation(item, ModuleManagementOperationKind.DOWNLOAD) },
                            enabled = item.downloadable && !operationInProgress
                        ) {
                            Text(stringResource(Res.string.module_management_download))
                        }
                    }
                }
                // These directions show only the icon buttons, with no actions.
                ModuleManagementDirection.COMPOSITE_BIBLE,
                ModuleManagementDirection.EXTRA_REGISTRIES -> Unit
            }
        }
    }

    // Both conditions are needed. If downloadableModule becomes null while the flag is still set,
    // the dialog is hidden.
    if (showUpdateInfo && downloadable != null) {
        ModuleUpdateInfoDialog(
            abbreviation = item.abbreviation,
            updateDate = downloadable.updateDate,
            updateComments = downloadable.updateComments,
            // Clearing the highlight is only offered while an update is available
            onClearHighlight = { onClearUpdateHighlight(item) }.takeIf { item.updateAvailable },
            onDismiss = { showUpdateInfo = false }
        )
    }
}
