package ua.fenvovan.mp.feature.module.composite

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_confirm
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_module
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_module_cd
import ua.fenvovan.mp.shared.generated.resources.interface_combo_module_label

/**
 * Asks before a module is deleted, naming it by the pending abbreviation.
 */
@Composable
private fun CompositeBibleModuleDeleteConfirmDialog(
    pendingDeleteAbbreviation: String,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Dismissing the dialog and pressing Cancel send the same DismissDeleteModule event; only the
    // destructive button sends ConfirmDeleteModule.
    AlertDialog(
        onDismissRequest = { onEvent(CompositeBibleModulesUiEvent.DismissDeleteModule) },
        text = {
            Text(
                stringResource(
                    Res.string.composite_bible_modules_delete_confirm,
                    pendingDeleteAbbreviation,
                ),
            )
        },
        confirmButton = {
            DestructiveActionButton(
                onClick = { onEvent(CompositeBibleModulesUiEvent.ConfirmDeleteModule) },
            ) {
                Text(stringResource(Res.string.composite_bible_modules_delete_module))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = { onEvent(CompositeBibleModulesUiEvent.DismissDeleteModule) }) {
                Text(stringResource(Res.string.common_cancel))
            }
        },
    )
}

/**
 * Search in the popup matches on either the abbreviation or the description of each module.
 */
@Composable
private fun CompositeBibleModuleDropdown(
    selectedAbbreviation: String,
    selectedDescription: String,
    modules: List<InstalledModule>,
    onModuleSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    val moduleContentDescription = stringResource(Res.string.composite_bible_modules_module_cd)
    // Null when no installed module has this abbreviation, such as a blank one, so the combo box
    // then gets no selected item.
    val selectedModule = modules.firstOrNull { it.abbreviation == selectedAbbreviation }
    InterfaceComboBox(
        // A blank abbreviation is shown as a dash.
        selectedAbbreviation.ifBlank { "—" },
        modules,
        { it.abbreviation },
        { module ->
            if (module.abbreviation != selectedAbbreviation) {
                // Fires only on a real change, so picking the module that is already selected
                // sends no event.
                onModuleSelected(module.abbreviation)
            }
        },
        AnnotatedString(stringResource(Res.string.interface_combo_module_label)),
        modifier,
        selectedModule,
        contentDescription = moduleContentDescription,
        selectedContent = {
            Column {
                // Shows the raw abbreviation, so it is empty when the abbreviation is blank,
                // unlike the dashed text above.
                Text(
                    text = selectedAbbreviation,
                    color = colors.toolbarText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The selected description is cut to one line to fit the toolbar, while list items
                // below allow two.
                Text(
                    text = selectedDescription,
                    color = colors.toolbarText,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
        },
        itemContent = { module, selected ->
            Column {
                Text(
                    text = module.abbreviation,
                    color = colors.toolbarText,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
                Text(
                    text = module.description,
                    color = colors.toolbarText,
                    fontSize = 10.sp,
                    maxLines = 2,
                )
            }
        },
        popupModifier = Modifier
            .widthIn(min = 240.dp, max = 360.dp)
            .heightIn(max = CompositeBibleModuleDropdownMaxHeight),
        searchEnabled = true,
        searchKeys = { listOf(it.abbreviation, it.description) },
    )
}

/**
 * Caps the popup's height at 72.dp; longer module lists are reached by searching.
 */
private val CompositeBibleModuleDropdownMaxHeight = 72.dp
