package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelection
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionFilter
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionTableState
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules_to_add

@Composable
private fun ColumnScope.AddModulesToSet(
    selectedSet: ModuleSet,
    modules: List<InstalledModule>,
    hiddenAbbreviations: Set<String>,
    selectedAddAbbreviations: Set<String>,
    filter: ModuleSelectionFilter,
    highlightQuery: String,
    tableState: ModuleSelectionTableState,
    textForModule: (InstalledModule) -> ModuleSelectionText,
    loadingMessage: String?,
    onSelectedAddAbbreviationsChanged: (Set<String>) -> Unit
) {
    // A Set makes the membership checks below cheap, and since sets compare by content, rebuilding
    // it on each recomposition still matches the remember key.
    val setAbbreviations = selectedSet.moduleAbbreviations.toSet()
    // Modules that are neither in the set already nor hidden
    val addCandidates = remember(modules, setAbbreviations, hiddenAbbreviations) {
        modules.filter { it.abbreviation !in setAbbreviations && it.abbreviation !in hiddenAbbreviations }
    }
    // Remember keys use equals, so passing a new textForModule lambda on each recomposition
    // re-runs the filtering.
    val displayedCandidates = remember(addCandidates, filter, tableState, textForModule) {
        ModuleSelection.filteredForSelection(addCandidates, filter, tableState, textForModule)
    }
    // The count shows rows left after filtering, not every add candidate.
    ModuleSelectionHeader(showLeadingCheckbox = true, showActions = false, itemCount = displayedCandidates.size)
    ModuleSelectionHeaderSeparator()

    // Order matters: loading hides the empty states, and "nothing to add" is shown before "no
    // match for the filter".
    when {
        loadingMessage != null -> ModuleSelectionMessage(loadingMessage)
        addCandidates.isEmpty() -> ModuleSelectionMessage(stringResource(Res.string.module_selection_no_modules_to_add))
        displayedCandidates.isEmpty() -> ModuleSelectionMessage(stringResource(Res.string.module_selection_no_modules))
        else -> ModuleTable {
            // Only checkboxes are used here, so marking and selection are disabled with empty sets
            // and no-op callbacks.
            moduleSelectionRows(
                modules = displayedCandidates,
                checkedAbbreviations = selectedAddAbbreviations,
                markedAbbreviations = emptySet(),
                selectedAbbreviations = emptySet(),
                textForModule = textForModule,
                highlightQuery = highlightQuery,
                onCheckedChanged = { abbreviation, checked ->
                    onSelectedAddAbbreviationsChanged(
                        if (checked) selectedAddAbbreviations + abbreviation else selectedAddAbbreviations - abbreviation
                    )
                },
                onMarkedChanged = { },
                onSelectionChanged = { }
            )
        }
    }
}
