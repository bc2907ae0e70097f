package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionFilter
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules_in_set

// Lays out the module list of a set with its header, message and table.
@Composable
private fun ColumnScope.ModuleSetModules(
    selectedSet: ModuleSet,
    modulesByAbbreviation: Map<String, InstalledModule>,
    selectedAbbreviation: String?,
    filter: ModuleSelectionFilter,
    highlightQuery: String,
    textForModule: (InstalledModule) -> ModuleSelectionText,
    showActions: Boolean,
    onUpdateSet: (ModuleSet, (ModuleSet) -> ModuleSet) -> Unit,
    onModuleSelected: (InstalledModule) -> Unit,
) {
    val listQuery = filter.query.trim()
    val density = LocalDensity.current
    val reorderListState = rememberVerticalReorderListState()
    val reorderListScrollState = rememberLazyListState()
    val fallbackRowHeightPx = with(density) { UiDimensions.dataTableRowMinHeight.toPx() }
    // Abbreviations with no installed module get a placeholder module marked as unavailable.
    val modules = selectedSet.moduleAbbreviations.map { abbreviation ->
        val module = modulesByAbbreviation[abbreviation] ?: InstalledModule(selectedSet.kind, abbreviation, "", "")
        // Availability is decided by presence in the map, so a placeholder row is never marked as
        // available.
        ModuleSetRowModule(module = module, isAvailable = modulesByAbbreviation.containsKey(abbreviation))
    }
    // Recomputed only when one of the keys changes. The trimmed query comes from filter, so the
    // filter key covers it. A null or blank language matches every module, otherwise the language
    // must match ignoring case. A blank query also matches every module.
    val visibleEntries = remember(selectedSet, modulesByAbbreviation, filter, textForModule) {
        modules.filter { moduleEntry ->
            val module = moduleEntry.module
            (filter.language?.takeIf { it.isNotBlank() }
                ?.let { language -> module.language.equals(filter.language, ignoreCase = true) } ?: true) &&
                (listQuery.isBlank() || textForModule(module).matches(listQuery))
        }
    }
    // The count is of the filtered rows, not of every module in the set.
    ModuleSelectionHeader(
        showLeadingCheckbox = false,
        itemCount = visibleEntries.size,
        showActions = showActions,
    )
    ModuleSelectionHeaderSeparator()
    // The message also appears when the set has modules but none pass the filter.
    if (visibleEntries.isEmpty()) {
        ModuleSelectionMessage(stringResource(Res.string.module_selection_no_modules_in_set))
    } else {
        // The lambda is kept across recompositions until an input changes, so the table is given
        // the same content instance each time.
        val content: LazyListScope.() -> Unit = remember(
            visibleEntries,
            showActions,
            reorderListState,
            textForModule,
            selectedAbbreviation,
            highlightQuery,
            fallbackRowHeightPx,
            reorderListScrollState,
            selectedSet,
            onUpdateSet,
            onModuleSelected,
        ) {
            {
                moduleSetModulesItems(
                    visibleEntries = visibleEntries,
                    showActions = showActions,
                    reorderListState = reorderListState,
                    textForModule = textForModule,
                    selectedAbbreviation = selectedAbbreviation,
                    highlightQuery = highlightQuery,
                    onModuleSelected = onModuleSelected,
                    fallbackRowHeightPx = fallbackRowHeightPx,
                    reorderListScrollState = reorderListScrollState,
                    selectedSet = selectedSet,
                    onUpdateSet = onUpdateSet,
                )
            }
        }
        ModuleTable(
            listState = reorderListScrollState,
            userScrollEnabled = !showActions || !reorderListState.isReorderDragging,
            content = content,
        )
    }
}
