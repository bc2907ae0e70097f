package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.interfaceTextFieldColors
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_add_set_title
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_edit_set_title
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_set_abbreviation
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_set_description

// Dialog for adding or editing a set: its title, its abbreviation and description fields and its buttons.
@Composable
private fun SetEditorDialog(
    editor: UserDefinedSetEditorState,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
) {
    // Tapping outside the dialog and pressing the dismiss button send the same DismissSetEditor
    // event, so both close it without saving. The title is chosen only by editor.isNew.
    AlertDialog(
        onDismissRequest = { onEvent(UserDefinedCrossReferencesUiEvent.DismissSetEditor) },
        title = {
            StandardDialogTitle(
                stringResource(
                    if (editor.isNew) Res.string.user_defined_cross_references_add_set_title
                    else Res.string.user_defined_cross_references_edit_set_title
                ),
                Modifier,
                false,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
                // The field is controlled: it shows editor.abbreviation and only reports edits
                // through SetEditorAbbreviationChanged, so typed text appears only after the
                // handler writes it back into the editor state.
                OutlinedTextField(
                    value = editor.abbreviation,
                    onValueChange = {
                        onEvent(UserDefinedCrossReferencesUiEvent.SetEditorAbbreviationChanged(it))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .trackSoftwareKeyboardFocus(),
                    label = {
                        Text(stringResource(Res.string.user_defined_cross_references_set_abbreviation))
                    },
                    singleLine = true,
                    colors = interfaceTextFieldColors(),
                )
                // The description follows the same controlled pattern through its own event, so
                // each edit updates one of the two fields and leaves the other untouched. Both
                // fields are single-line.
                OutlinedTextField(
                    value = editor.description,
                    onValueChange = {
                        onEvent(UserDefinedCrossReferencesUiEvent.SetEditorDescriptionChanged(it))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .trackSoftwareKeyboardFocus(),
                    label = {
                        Text(stringResource(Res.string.user_defined_cross_references_set_description))
                    },
                    singleLine = true,
                    colors = interfaceTextFieldColors(),
                )
            }
        },
        confirmButton = {
            PrimaryActionButton(onClick = { onEvent(UserDefinedCrossReferencesUiEvent.SaveSetEditor) }) { }
        },
        dismissButton = {
            SecondaryActionButton(onClick = { onEvent(UserDefinedCrossReferencesUiEvent.DismissSetEditor) }) { }
        },
    )
}
