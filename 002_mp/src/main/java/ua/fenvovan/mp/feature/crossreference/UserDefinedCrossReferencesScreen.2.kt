package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.interface_combo_set_label
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_add_set
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_delete_set
import ua.fenvovan.mp.shared.generated.resources.user_defined_cross_references_edit_set

/**
 * Row with the set combo box and an overflow menu of add, edit and delete set actions.
 */
@Composable
private fun SetSelectorRow(
    state: UserDefinedCrossReferencesState,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // A blank abbreviation means no set is selected, so the combo shows "—" as its key.
    val selected = state.selectedSetAbbreviation
    // With no sets the combo keeps its label above the field.
    val hasSets = state.setAbbreviations.isNotEmpty()
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selected item is matched ignoring case, so "abc" selects "ABC"; with no match it is
        // null.
        InterfaceComboBox(
            selectedKey = selected.ifBlank { "—" },
            items = state.setAbbreviations,
            itemText = { it },
            onSelectionChange = { setSelectorRowSelect(onEvent, it) },
            labelText = AnnotatedString(stringResource(Res.string.interface_combo_set_label)),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            selectedItem = state.setAbbreviations.firstOrNull { it.equals(selected, ignoreCase = true) },
            noLabelAboveCombo = hasSets,
            buildMenuItem = { abbr, isSelected ->
                setSelectorRowContent(state = state, colors = colors, abbr = abbr, isSelected)
            },
        )
        // Edit and delete are enabled only when a set is selected. The top padding clears the
        // combo's floating label so the menu lines up with the field.
        DialogActionsOverflowMenu(
            actions = listOf(
                DialogOverflowAction("add_set", Res.string.user_defined_cross_references_add_set),
                DialogOverflowAction(
                    "edit_set",
                    Res.string.user_defined_cross_references_edit_set,
                    enabled = selected.isNotEmpty(),
                ),
                DialogOverflowAction(
                    "delete_set",
                    Res.string.user_defined_cross_references_delete_set,
                    enabled = selected.isNotEmpty(),
                ),
            ),
            onActionSelected = { setSelectorRowAction(onEvent, it) },
            modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
        )
    }
}
