package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelection
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionFilter
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionTableState
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_hide_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_show_all_installed_modules

/**
 * Installed-modules tab with a toolbar, filters, a header and a table. Rows have no leading
 * checkbox and no actions, and a click reports the module through onModuleSelected.
 */
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.InstalledModulesMode(
    modules: List<InstalledModule>,
    markedAbbreviations: Set<String> = emptySet(),
    alwaysShowMarkColumn: Boolean = false,
    selectedAbbreviation: String?,
    hiddenAbbreviations: Set<String>,
    showAllInstalledModules: Boolean,
    filter: ModuleSelectionFilter,
    tableState: ModuleSelectionTableState,
    textForModule: (InstalledModule) -> ModuleSelectionText,
    loadingMessage: String?,
    query: String,
    highlightQuery: String,
    onQueryChanged: (String) -> Unit,
    selectedLanguageText: String,
    onLanguageMenuExpandedChanged: (Boolean) -> Unit,
    languageOptions: List<String>,
    languageNames: Map<String, String>,
    onLanguageSelected: (String) -> Unit,
    onStartVisibilityEdit: () -> Unit,
    onShowAllInstalledModulesChanged: (Boolean) -> Unit,
    onModuleSelected: (InstalledModule) -> Unit,
) {
    // Hidden installed modules are excluded unless "Show all installed modules" is on.
    val installedModules =
        remember(modules, hiddenAbbreviations, showAllInstalledModules, filter, tableState, textForModule) {
            // Hidden modules are dropped before the selection filter runs, so they never count
            // towards the header total. A new textForModule lambda instance also recomputes this
            // list, because it is one of the remember keys.
            val scopedModules = modules.filter { module ->
                showAllInstalledModules || !hiddenAbbreviations.contains(module.abbreviation)
            }
            ModuleSelection.filteredForSelection(scopedModules, filter, tableState, textForModule)
        }
    ModuleSelectionTabToolbar {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The hide button appears only while nothing is hidden yet.
            if (hiddenAbbreviations.isEmpty()) {
                TextButton(onClick = onStartVisibilityEdit) { Text(stringResource(Res.string.module_hide_modules)) }
            }
            FilterChip(
                selected = showAllInstalledModules,
                onClick = { onShowAllInstalledModulesChanged(!showAllInstalledModules) },
                label = { Text(stringResource(Res.string.module_selection_show_all_installed_modules)) },
            )
        }
    }
    ModuleSelectionFilters(
        query = query,
        onQueryChanged = onQueryChanged,
        selectedLanguageText = selectedLanguageText,
        onLanguageMenuExpandedChanged = onLanguageMenuExpandedChanged,
        languageOptions = languageOptions,
        languageNames = languageNames,
        onLanguageSelected = onLanguageSelected,
    )
    // The Mark column shows when forced or once anything is marked.
    val showMarkColumn = alwaysShowMarkColumn || markedAbbreviations.isNotEmpty()
    // The count reflects the list after hiding and filtering, not all installed modules.
    ModuleSelectionHeader(
        itemCount = installedModules.size,
        showLeadingCheckbox = false,
        showMarkColumn = showMarkColumn,
        showActions = false,
    )
    ModuleSelectionHeaderSeparator()
    // A loading message takes priority over the empty-list message, and the table renders only
    // when both are null.
    val message = loadingMessage ?: if (installedModules.isEmpty()) {
        stringResource(Res.string.module_selection_no_modules)
    } else {
        null
    }
    if (message != null) {
        ModuleSelectionMessage(message)
    } else {
        ModuleTable {
            // Keys must be unique within the list, since lazy lists reject duplicate keys, so two
            // installed modules sharing an abbreviation would fail here. Keying by abbreviation
            // also keeps row state attached to the same module when filtering reorders rows.
            items(installedModules, key = { module -> module.abbreviation }) { module ->
                val text = textForModule(module)
                ModuleTableRow(
                    module = module,
                    text = text,
                    highlightQuery = highlightQuery,
                    isSelected = module.abbreviation == selectedAbbreviation,
                    showLeadingCheckbox = false,
                    showMarkColumn = showMarkColumn,
                    marked = module.abbreviation in markedAbbreviations,
                    onClick = { onModuleSelected(module) },
                )
            }
        }
    }
}
