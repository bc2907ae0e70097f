package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.interfaceTextFieldColors
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generate_appearance
import ua.fenvovan.mp.shared.generated.resources.appearance_style_name_prompt
import ua.fenvovan.mp.shared.generated.resources.appearance_style_name_prompt_invalid

/**
 * Name row of the appearance style editor: the name field, an optional generate button beside it,
 * and an error line below when the name is rejected.
 */
@Composable
private fun AppearanceStyleEditNameSection(
    styleName: String,
    onStyleNameChange: (String) -> Unit,
    isNameValid: Boolean,
    canRename: Boolean,
    canGenerateAppearance: Boolean,
    onGenerateAppearance: () -> Unit,
) {
    // The error is shown only for an editable, non-blank name, so an empty field (for example
    // while the user is still typing) and a read-only name never get the invalid-name message.
    val showNameError = canRename && styleName.isNotBlank() && !isNameValid

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding())
            .padding(bottom = UiDimensions.spaceMd),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (canRename) {
                // Each edit goes straight to the caller; this field does no checking itself, and
                // validity comes back only through isNameValid.
                OutlinedTextField(
                    value = styleName,
                    onValueChange = onStyleNameChange,
                    modifier = Modifier.weight(1f).trackSoftwareKeyboardFocus(),
                    label = { Text(stringResource(Res.string.appearance_style_name_prompt)) },
                    singleLine = true,
                    colors = interfaceTextFieldColors(),
                )
            } else {
                // Renaming isn't allowed: the name is shown read-only and edits are ignored.
                OutlinedTextField(
                    value = styleName,
                    onValueChange = {},
                    modifier = Modifier.weight(1f).trackSoftwareKeyboardFocus(),
                    readOnly = true,
                    label = { Text(stringResource(Res.string.appearance_style_name_prompt)) },
                    singleLine = true,
                    colors = interfaceTextFieldColors(),
                )
            }
            // The field has weight 1, so it takes whatever width the button leaves, or the full
            // row when the button is hidden.
            if (canGenerateAppearance) {
                TextButton(
                    onClick = onGenerateAppearance,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                ) {
                    Text(stringResource(Res.string.appearance_style_generate_appearance))
                }
            }
        }

        if (showNameError) {
            ErrorMessage(
                text = stringResource(Res.string.appearance_style_name_prompt_invalid),
                modifier = Modifier.padding(top = UiDimensions.spaceSm),
            )
        }
    }
}
