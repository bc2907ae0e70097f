package ua.fenvovan.mp.feature.module

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.category_fonts
import ua.fenvovan.mp.shared.generated.resources.category_others
import ua.fenvovan.mp.shared.generated.resources.category_themes
import ua.fenvovan.mp.shared.generated.resources.message_confirm_bundle_deleting
import ua.fenvovan.mp.shared.generated.resources.message_confirm_bundle_updating
import ua.fenvovan.mp.shared.generated.resources.message_confirm_modules_deleting_with_extra_files_modified
import ua.fenvovan.mp.shared.generated.resources.message_confirm_modules_downloading_with_extra_files_modified
import ua.fenvovan.mp.shared.generated.resources.message_confirm_modules_updating_with_extra_files_modified

/**
 * Asks the user to confirm deleting or updating a bundle, naming the item by its abbreviation.
 * Composes nothing for DOWNLOAD.
 */
@Composable
private fun BundleOperationConfirmationDialog(
    confirmation: BundleOperationConfirmation,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Downloads are not confirmed through this dialog.
    if (confirmation.operation == ModuleManagementOperationKind.DOWNLOAD) return

    val message = when (confirmation.operation) {
        // The when is used as a value, so it must cover every enum constant. The early return
        // above makes this branch throw IllegalStateException only if that guard is removed.
        ModuleManagementOperationKind.DOWNLOAD -> error("unreachable")
        ModuleManagementOperationKind.DELETE -> stringResource(
            Res.string.message_confirm_bundle_deleting,
            confirmation.item.abbreviation,
        )
        ModuleManagementOperationKind.UPDATE -> stringResource(
            Res.string.message_confirm_bundle_updating,
            confirmation.item.abbreviation,
        )
    }
    // Reached only for DELETE and UPDATE, after the DOWNLOAD return above.
    TrackUiOverlay()
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { BundleOperationConfirmationDialogConfirmButton(confirmation, onConfirm) },
        dismissButton = { BundleOperationConfirmationDialogDismissButton(onDismiss) },
        text = { BundleOperationConfirmationDialogText(message) },
    )
}

/**
 * Warns that a bundle operation (delete, download or update) affects extra files
 * the user has modified.
 */
@Composable
private fun BundleExtraFilesModifiedDialog(
    confirmation: BundleExtraFilesConfirmation,
    onAll: () -> Unit,
    onUnmodified: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Formatted once and passed into whichever of the three messages matches the operation.
    val modifiedList = BundleExtraFiles.formattedPathList(confirmation.modifiedExtraPaths)
    val message = when (confirmation.operation) {
        ModuleManagementOperationKind.DELETE -> stringResource(
            Res.string.message_confirm_modules_deleting_with_extra_files_modified,
            confirmation.item.abbreviation,
            modifiedList,
        )
        ModuleManagementOperationKind.DOWNLOAD -> stringResource(
            Res.string.message_confirm_modules_downloading_with_extra_files_modified,
            confirmation.item.abbreviation,
            modifiedList,
        )
        ModuleManagementOperationKind.UPDATE -> stringResource(
            Res.string.message_confirm_modules_updating_with_extra_files_modified,
            confirmation.item.abbreviation,
            modifiedList,
        )
    }
    TrackUiOverlay()
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { BundleExtraFilesModifiedDialogConfirmButton(confirmation, onUnmodified, onAll) },
        dismissButton = { BundleExtraFilesModifiedDialogDismissButton(onDismiss) },
        text = { BundleExtraFilesModifiedDialogText(message) },
    )
}

/**
 * Lists the file categories (fonts, themes, others) of a bundle that are still in use
 * and lets the user delete ([onDelete]) or keep ([onKeep]) them. Shows nothing when
 * the list is blank.
 */
@Composable
private fun BundleStillUsedFilesDialog(
    confirmation: BundleStillUsedConfirmation,
    onDelete: () -> Unit,
    onKeep: () -> Unit,
    onDismiss: () -> Unit,
) {
    val usedList = confirmation.categories.formattedList(
        fontsLabel = stringResource(Res.string.category_fonts),
        themesLabel = stringResource(Res.string.category_themes),
        otherFilesLabel = stringResource(Res.string.category_others),
    )
    // Returns before TrackUiOverlay and AppAlertDialog, so a blank category list composes neither
    // the dialog nor the overlay call.
    if (usedList.isBlank()) return
    TrackUiOverlay()
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { BundleStillUsedFilesDialogConfirmButton(onKeep, onDelete) },
        dismissButton = { BundleStillUsedFilesDialogDismissButton(onDismiss) },
        text = { BundleStillUsedFilesDialogText(usedList) },
    )
}

/**
 * Confirmation for deleting an additional module.
 */
@Composable
private fun AdditionalModuleDeletionDialog(
    item: ModuleManagementItem,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike the other dialogs here, nothing returns early, so the dialog is always shown once
    // composed.
    TrackUiOverlay()
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { AdditionalModuleDeletionDialogConfirmButton(onConfirm) },
        dismissButton = { AdditionalModuleDeletionDialogDismissButton(onDismiss) },
        text = { AdditionalModuleDeletionDialogText(item) },
    )
}
