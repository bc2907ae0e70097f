package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_delete
import ua.fenvovan.mp.shared.generated.resources.action_dismiss
import ua.fenvovan.mp.shared.generated.resources.action_keep
import ua.fenvovan.mp.shared.generated.resources.action_remove
import ua.fenvovan.mp.shared.generated.resources.message_confirm_additional_module_deletion
import ua.fenvovan.mp.shared.generated.resources.message_confirm_deletion_of_still_used_files
import ua.fenvovan.mp.shared.generated.resources.module_management_download
import ua.fenvovan.mp.shared.generated.resources.module_management_update

// Buttons and message of the dialog asking whether to delete or keep bundle files that are
// still used: "Keep" and "Delete" side by side, plus a separate dismiss button.
@Composable
private fun bundleStillUsedFilesButtons(onKeep: () -> Unit, onDelete: () -> Unit) {
    // The gap of spaceMd goes only between Keep and Delete, not at the row's edges. Centering
    // lines up the two buttons even if their heights differ.
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SecondaryActionButton(onClick = onKeep) { Text(stringResource(Res.string.action_keep)) }
        DestructiveActionButton(onClick = onDelete) { Text(stringResource(Res.string.action_delete)) }
    }
}

@Composable
private fun bundleStillUsedFilesDismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(onClick = onDismiss) { Text(stringResource(Res.string.action_dismiss)) }
}

@Composable
private fun bundleStillUsedFilesMessage(usedList: String) {
    // The caller must join the still-used files into one string first, because the message
    // resource takes that list as a single format argument.
    Text(
        text = stringResource(Res.string.message_confirm_deletion_of_still_used_files, usedList),
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// Buttons and message of the confirmation shown before deleting an additional module.
@Composable
private fun additionalModuleDeletionConfirmButton(onConfirm: () -> Unit) {
    // Removal is the destructive choice, so only this button gets destructive styling, while
    // dismiss stays secondary.
    DestructiveActionButton(onClick = onConfirm) { Text(stringResource(Res.string.action_remove)) }
}

@Composable
private fun additionalModuleDeletionDismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(onClick = onDismiss) { Text(stringResource(Res.string.action_dismiss)) }
}

@Composable
private fun additionalModuleDeletionMessage(item: ModuleManagementItem) {
    // The module is identified to the user only by its abbreviation, which is substituted into the
    // message.
    Text(
        text = stringResource(
            Res.string.message_confirm_additional_module_deletion,
            item.abbreviation,
        ),
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// Label of a dependency candidate: its abbreviation, followed by the description when there is one.
private fun dependencyInstallLabel(module: DownloadableModule): CharSequence =
    buildString {
        append(module.abbreviation)
        // A description that is empty or only whitespace adds nothing, so no trailing dash
        // appears. For example, abbreviation "KJV" with description "King James" gives "KJV — King
        // James", and with description " " gives just "KJV".
        if (module.description.isNotBlank()) append(" — ").append(module.description)
    }

// Text of the confirm button: "Update" for an update operation, "Download" otherwise.
@Composable
private fun dependencyInstallConfirmButton(
    confirmation: DependencyInstallConfirmation,
    scope: RowScope,
) {
    scope.apply {
        Text(
            stringResource(
                if (confirmation.operation == ModuleManagementOperationKind.UPDATE) {
                    Res.string.module_management_update
                } else {
                    Res.string.module_management_download
                },
            ),
        )
    }
}
