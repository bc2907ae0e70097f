/*
 * Renders a module picker for word-usage statistics. It looks up the installed module that matches
 * the selected abbreviation and gives every option row the same abbreviation column width. It
 * hands both to InterfaceComboBox and reports a pick back only as that module's abbreviation.
 */
package ua.fenvovan.mp.feature.bible.wordusage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.common.ui.control.rememberModuleAbbreviationColumnWidth
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.interface_combo_module_label

/**
 * Word-usage module picker built on the shared [InterfaceComboBox].
 */
@Composable
fun WordUsageStatisticsModuleComboBox(
    selectedAbbreviation: String,
    modules: List<InstalledModule>,
    onModuleSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // If no module has this abbreviation, or the list is empty, this is null. The selected row
    // then shows an empty description and the combo box gets no selected option.
    val selectedModule = modules.firstOrNull { it.abbreviation == selectedAbbreviation }
    // Even width for the abbreviation column across all options.
    val abbrWidth = rememberModuleAbbreviationColumnWidth(modules.map { it.abbreviation })
    // A blank selection such as "" or "  " shows a dash instead of empty text. The selected row
    // below applies the same fallback on its own.
    val displayText = selectedAbbreviation.ifBlank { "—" }

    // The box is disabled when modules is empty. Choosing an option passes only its abbreviation
    // to onModuleSelected, so the shown selection changes only when the caller updates
    // selectedAbbreviation.
    InterfaceComboBox(
        selectedText = displayText,
        options = modules,
        optionLabel = { it.abbreviation },
        onOptionSelected = { onModuleSelected(it.abbreviation) },
        label = AnnotatedString(stringResource(Res.string.interface_combo_module_label)),
        modifier = modifier.fillMaxWidth(),
        selectedOption = selectedModule,
        enabled = modules.isNotEmpty(),
        selectedContent = {
            ModuleComboRow(
                abbreviation = selectedAbbreviation.ifBlank { "—" },
                description = selectedModule?.description ?: "",
                abbreviationFontWeight = FontWeight.Bold,
                descriptionMaxLines = 1,
            )
        },
        optionContent = { module, _ ->
            ModuleComboRow(
                abbreviation = module.abbreviation,
                description = module.description,
                abbreviationColumnWidth = abbrWidth,
                descriptionMaxLines = 1,
            )
        },
        // Texts an item can be found by when searching the list.
        optionSearchFields = { listOf(it.abbreviation, it.description) },
    )
}
