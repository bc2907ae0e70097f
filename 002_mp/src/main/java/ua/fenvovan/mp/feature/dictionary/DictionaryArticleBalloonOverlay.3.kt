package ua.fenvovan.mp.feature.dictionary

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionPanel
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionWidths

// Builds the module quick-selection section of the dictionary article balloon.
@Composable
private fun ModuleQuickSelection(
    moduleMenuWidths: WindowModuleQuickSelectionWidths,
    quickSelectionInput: WindowModuleQuickSelectionInput,
    selectedAbbreviation: String,
    moduleSelectionExpanded: MutableState<Boolean>,
    onDictionaryModuleSelected: (WindowModuleKind, String) -> Unit,
    request: DictionaryArticleBalloonRequest,
    onDownloadMoreModules: () -> Unit,
    showAllDownloaded: MutableState<Boolean>,
    showModuleMarkColumn: Boolean,
    moduleFilterQuery: MutableState<String>,
) {
    // Reading the value here ties recomposition of this section to changes in the show-all flag.
    val showAllDownloadedValue = showAllDownloaded.value
    WindowModuleQuickSelectionPanel(
        quickSelectionInput = quickSelectionInput,
        selectedAbbreviation = selectedAbbreviation,
        onModuleSelected = remember(moduleSelectionExpanded, onDictionaryModuleSelected, request) {
            { abbreviation ->
                moduleSelectionExpanded.value = false
                // The selection is tagged with the request's window kind. Because the lambda is
                // remembered with the request as a key, a new request yields a callback carrying
                // its own kind.
                onDictionaryModuleSelected(request.moduleWindowKind, abbreviation)
            }
        },
        onDownloadMoreModules = remember(
            moduleSelectionExpanded,
            onDownloadMoreModules,
        ) {
            {
                // Collapse the selection before handing off, so the menu is already closed when
                // the download flow starts.
                moduleSelectionExpanded.value = false
                onDownloadMoreModules()
            }
        },
        showAllDownloaded = showAllDownloadedValue,
        onShowAllDownloaded = remember(showAllDownloaded) { { showAllDownloaded.value = true } },
        modifier = Modifier.fillMaxWidth(),
        abbreviationWidth = moduleMenuWidths.abbreviationColumnWidth,
        filterQuery = moduleFilterQuery.value,
        showFilterField = true,
        onFilterQueryChange = remember {
            { query -> moduleFilterQuery.value = query }
        },
        expanded = moduleSelectionExpanded.value,
        showModuleMarkColumn = showModuleMarkColumn,
    )
}
