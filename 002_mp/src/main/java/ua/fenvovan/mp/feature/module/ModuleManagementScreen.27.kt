package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import fenvovan_mp_shared.generated.resources.*
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions

// Confirm button of the bundle operation confirmation dialog.
@Composable
private fun bundleOperationConfirmButton(
    confirmation: BundleOperationConfirmation,
    onConfirm: () -> Unit,
) {
    // Only DELETE gets the destructive style. Every other operation kind, including any added
    // later, falls through to the fix-references label.
    if (confirmation.operation == ModuleManagementOperationKind.DELETE) {
        DestructiveActionButton(
            onClick = onConfirm,
        ) {
            Text(stringResource(Res.string.action_delete))
        }
    } else {
        PrimaryActionButton(
            onClick = onConfirm,
        ) {
            Text(stringResource(Res.string.action_fix_references))
        }
    }
}

@Composable
private fun bundleOperationDismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(
        onClick = onDismiss,
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun bundleOperationMessage(message: String) {
    // The colour is taken from the interface style so the message follows the app theme rather
    // than the Material default.
    Text(
        text = message,
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// Buttons of the extra-files-modified dialog: apply to unmodified files only or to all.
@Composable
private fun bundleExtraFilesButtons(
    confirmation: BundleExtraFilesConfirmation,
    onUnmodified: () -> Unit,
    onAll: () -> Unit,
) {
    // The two choices sit side by side, so they need explicit spacing and vertical centring.
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same split as the confirm button: anything but DELETE is labelled as a fix. The narrower
        // "only unmodified" choice always comes first with secondary styling. The all-files choice
        // comes last with the stronger style.
        if (confirmation.operation == ModuleManagementOperationKind.DELETE) {
            SecondaryActionButton(
                onClick = onUnmodified,
            ) {
                Text(stringResource(Res.string.action_delete_only_unmodified))
            }
            DestructiveActionButton(
                onClick = onAll,
            ) {
                Text(stringResource(Res.string.action_delete_all))
            }
        } else {
            SecondaryActionButton(
                onClick = onUnmodified,
            ) {
                Text(stringResource(Res.string.action_fix_only_unmodified))
            }
            PrimaryActionButton(
                onClick = onAll,
            ) {
                Text(stringResource(Res.string.action_fix_all))
            }
        }
    }
}

@Composable
private fun bundleExtraFilesDismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(
        onClick = onDismiss,
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun bundleExtraFilesMessage(message: String) {
    Text(
        text = message,
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}
