/*
 * Shows a modal dialog that collects a name and generation parameters for a new appearance style
 * and hands both to the caller. Both values live in local Compose state. On each recomposition the
 * name is trimmed and checked against the catalog, and that one result both enables the confirm
 * button and decides whether the inline error appears. Cancel and outside dismissal both go to
 * onDismiss.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.AppearanceStyleNameOperations
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_create_confirm
import ua.fenvovan.mp.shared.generated.resources.appearance_style_create_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_name_label
import ua.fenvovan.mp.shared.generated.resources.appearance_style_name_prompt_invalid
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel

// Dialog for creating a new appearance style: a name, validated against the existing catalog,
// plus the style generation parameters, prefilled from [initialGenerationParams].
@Composable
fun AppearanceStyleCreateDialog(
    initialName: String,
    initialGenerationParams: AppearanceStyleGenerationParams,
    catalog: List<AppearanceStyleCatalogEntry>,
    onConfirm: (name: String, generationParams: AppearanceStyleGenerationParams) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on initialName, so edits survive recomposition, but passing a different initialName
    // discards the typed text and restarts from the new value.
    var name by remember(initialName) { mutableStateOf(initialName) }
    // Same keyed reset; the form edits this local copy, and the caller sees changes only through
    // onConfirm.
    var generationParams by remember(initialGenerationParams) { mutableStateOf(initialGenerationParams) }

    // The field shows the raw text, while validation and onConfirm both use the trimmed form, so
    // typing "  Dark " is checked and confirmed as "Dark".
    val trimmedName = name.trim()
    // Recomputed on every recomposition from the current catalog, so validity follows both typing
    // and catalog changes.
    val isNameValid = AppearanceStyleNameOperations.isNameValid(trimmedName, catalog)

    // The confirm click calls only onConfirm, never onDismiss, so closing the dialog after
    // confirming is left to the caller.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(
                onClick = {
                    onConfirm(
                        trimmedName,
                        generationParams,
                    )
                },
                enabled = isNameValid,
            ) {
                Text(stringResource(Res.string.appearance_style_create_confirm))
            }
        },
        dismissButton = {
            SecondaryActionButton(
                onClick = onDismiss,
            ) {
                Text(stringResource(Res.string.dialog_cancel))
            }
        },
        title = {
            Text(stringResource(Res.string.appearance_style_create_title))
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            ) {
                InterfaceOutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(stringResource(Res.string.appearance_style_name_label))
                    },
                    supportingText = {
                        if (trimmedName.isNotEmpty() && !isNameValid) {
                            // Shown only when the trimmed name is non-empty and fails the check,
                            // so an empty or whitespace-only field can leave confirm disabled
                            // without any error text.
                            ErrorMessage(
                                text =
                                    stringResource(
                                        Res.string.appearance_style_name_prompt_invalid,
                                    ),
                            )
                        }
                    },
                    singleLine = true,
                    // A prefilled name starts fully selected so typing replaces it
                    selectAllOnFocus = initialName.isNotEmpty(),
                )
                // The form receives the current params and reports whole replacement values, which
                // are stored as the new state and passed to onConfirm unchanged.
                AppearanceStyleGenerationForm(
                    params = generationParams,
                    onParamsChange = { generationParams = it },
                )
            }
        },
    )
}
