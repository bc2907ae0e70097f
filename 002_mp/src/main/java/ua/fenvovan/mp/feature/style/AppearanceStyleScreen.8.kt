package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_delete_message
import ua.fenvovan.mp.shared.generated.resources.appearance_style_reset_legacy_message
import ua.fenvovan.mp.shared.generated.resources.appearance_style_reset_material1_message

@Composable
private fun resetConfirmPrimaryButton(onConfirm: () -> Unit) {
    PrimaryActionButton(onConfirm) {
        Text("Yes, default")
    }
}

@Composable
private fun resetConfirmSecondaryButton(onDismiss: () -> Unit) {
    SecondaryActionButton(onDismiss) {
        Text("No")
    }
}

@Composable
private fun resetConfirmMessage(styleName: String) {
        // The "Material 1" style has its own reset message without the style name.
        val message = if (styleName == "Material 1"){
            // This message takes no format argument, so the style name is not shown.
            stringResource(Res.string.appearance_style_reset_material1_message)
        }
        else {
            // Any name other than the exact, case-sensitive "Material 1" takes this branch, and
            // the style name fills the message's format argument.
            stringResource(Res.string.appearance_style_reset_legacy_message, styleName)
        }
        Text(
            message,
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
}

@Composable
private fun deleteConfirmPrimaryButton(onConfirm: () -> Unit) {
    // Delete confirmation uses the destructive button style, while reset confirmation uses the
    // primary style.
    DestructiveActionButton(onConfirm) {
        Text("Yes, delete")
    }
}

@Composable
private fun deleteConfirmSecondaryButton(onDismiss: () -> Unit) {
    SecondaryActionButton(onDismiss) {
        Text("No")
    }
}

@Composable
private fun deleteConfirmMessage(styleName: String) {
    Text(
        stringResource(Res.string.appearance_style_delete_message, styleName),
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}


@Composable
private fun unsavedChangesButtons(
    onDiscard: () -> Unit,
    onSave: () -> Unit,
) {
    // Discard and Save share one row, spaced by spaceMd and vertically centred. Cancel is a
    // separate composable, so the caller decides where it goes relative to this row.
    Row(
        horizontalArrangement = Arrangement.spacedBy(space = UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SecondaryActionButton(onDiscard) {
            Text("Discard")
        }
        PrimaryActionButton(onSave) {
            Text("Save")
        }
    }
}

@Composable
private fun unsavedChangesCancelButton(onCancel: () -> Unit) {
    SecondaryActionButton(onCancel) {
        Text("Cancel")
    }
}
