/*
 * Shows a Compose alert dialog that asks for an appearance style name and returns the trimmed text
 * through onConfirm. The typed text lives in local state, and validity is recomputed on every
 * recomposition by AppearanceStyleNameOperations.isNameValid from the trimmed text, catalog and
 * excludingName. That one result drives both the confirm button's enabled state and the inline
 * error message. The outside-dismiss request and the cancel button both call onDismiss.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.domain.style.AppearanceStyleNameOperations
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_name_prompt_invalid
import ua.fenvovan.mp.shared.generated.resources.appearance_style_name_prompt_label
import ua.fenvovan.mp.shared.generated.resources.cancel_button

@Composable
fun AppearanceStyleNamePromptDialog(
    title: String,
    initialName: String,
    catalog: List<AppearanceStyleCatalogEntry>,
    excludingName: String? = null,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keying remember on initialName resets the field whenever the caller supplies a different
    // initial name; otherwise the user's edits survive recomposition.
    var name by remember(initialName) { mutableStateOf(initialName) }
    // Validation and confirmation both use the trimmed value while the field keeps the raw text,
    // so typing " Dark " is checked and delivered as "Dark".
    val trimmed = name.trim()
    // Because this runs during composition, validity tracks each keystroke and any change to
    // catalog or excludingName without extra state.
    val isValid = AppearanceStyleNameOperations.isNameValid(
        trimmed,
        catalog,
        excludingName,
    )

    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { StandardDialogTitle(title, Modifier, false) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The field is bound to the untrimmed name so leading and trailing spaces stay
                // visible and editable.
                InterfaceOutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.appearance_style_name_prompt_label)) },
                    singleLine = true,
                    supportingText = {
                        // Only complain once something has been typed
                        if (trimmed.isNotEmpty() && !isValid) {
                            ErrorMessage(
                                stringResource(Res.string.appearance_style_name_prompt_invalid),
                            )
                        }
                    },
                )
            }
        },
        confirmButton = {
            PrimaryActionButton(
                onClick = { onConfirm(trimmed) },
                enabled = isValid,
            ) {
                // The confirm caption comes from the caller, while the cancel caption below is a
                // fixed string resource.
                Text(confirmLabel)
            }
        },
        dismissButton = {
            SecondaryActionButton(
                onClick = onDismiss,
            ) {
                Text(stringResource(Res.string.cancel_button))
            }
        },
    )
}
