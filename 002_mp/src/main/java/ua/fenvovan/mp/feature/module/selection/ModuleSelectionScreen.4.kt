package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogFormRowPadding
import ua.fenvovan.mp.common.ui.style.dialogToolbarPadding
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionFilter
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionTableState
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_add_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_set_edit_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_set_name

// Content of the module set editor, which switches between editing a set and adding modules to it.
@Composable
private fun ColumnScope.ModuleSetEditorContent(
    draftSet: ModuleSet,
    modules: List<InstalledModule>,
    modulesByAbbreviation: Map<String, InstalledModule>,
    hiddenAbbreviations: Set<String>,
    filter: ModuleSelectionFilter,
    tableState: ModuleSelectionTableState,
    textForModule: (InstalledModule) -> ModuleSelectionText,
    loadingMessage: String,
    query: String,
    highlightQuery: String,
    onQueryChanged: (String) -> Unit,
    selectedLanguageText: String,
    onLanguageMenuExpandedChanged: (Boolean) -> Unit,
    languageOptions: List<String>,
    languageNames: Map<String, String>,
    onLanguageSelected: (String) -> Unit,
    screen: ModuleSetEditorScreen,
    onScreenChanged: (ModuleSetEditorScreen) -> Unit,
    selectedAddAbbreviations: Set<String>,
    onSelectedAddAbbreviationsChanged: (Set<String>) -> Unit,
    selectSuggestedNameOnAppear: Boolean,
    onSuggestedNameSelectionConsumed: () -> Unit,
    onDraftSetChanged: (ModuleSet) -> Unit,
    onApplySet: () -> Unit,
    onDeleteSet: () -> Unit,
    onDismiss: () -> Unit,
    onDismissAddModules: () -> Unit,
    onApplyAddModules: () -> Unit,
) {
    // Both screens read the same query, language and filter state, so a filter typed on one screen
    // is still applied after switching to the other.
    when (screen) {
        ModuleSetEditorScreen.EDIT_SET -> {
            ModuleSetEditorTitle(
                title = stringResource(Res.string.module_selection_set_edit_dialog_title),
                onApply = onApplySet,
                onDelete = onDeleteSet,
                onDismiss = onDismiss,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(dialogFormRowPadding()),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.SpaceMd),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InterfaceOutlinedTextField(
                    value = draftSet.name,
                    onValueChange = { onDraftSetChanged(draftSet.copy(name = it)) },
                    modifier = Modifier.widthIn(min = UiDimensions.DialogTextFieldMinWidth).weight(1f),
                    placeholder = { Text(stringResource(Res.string.module_selection_set_name)) },
                    singleLine = true,
                    selectAllOnFocus = true,
                    selectAllWhenActivated = selectSuggestedNameOnAppear,
                    onSelectAllSelectionConsumed = onSuggestedNameSelectionConsumed,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(dialogToolbarPadding()),
                horizontalArrangement = Arrangement.End,
            ) {
                // The add-modules selection is cleared before switching screens, so picks left
                // from an earlier visit never reappear as already chosen.
                SecondaryActionButton(
                    onClick = {
                        onSelectedAddAbbreviationsChanged(emptySet())
                        onScreenChanged(ModuleSetEditorScreen.ADD_MODULES)
                    },
                ) {
                    Text(stringResource(Res.string.module_selection_add_modules))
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
                false,
            )
            ModuleSetModules(
                set = draftSet,
                modulesByAbbreviation = modulesByAbbreviation,
                emptyText = "",
                filter = filter,
                highlightQuery = highlightQuery,
                textForModule = textForModule,
                removable = true,
                onSetChanged = { set, transform ->
                    onDraftSetChanged(set.transform(transform))
                },
                onModuleClicked = {},
            )
        }

        ModuleSetEditorScreen.ADD_MODULES -> {
            ModuleSetAddModulesTitle(
                title = stringResource(Res.string.module_selection_add_modules),
                addEnabled = selectedAddAbbreviations.isNotEmpty(),
                onApply = onApplyAddModules,
                onDismiss = onDismissAddModules,
            )
            ModuleSelectionFilters(
                query = query,
                onQueryChanged = onQueryChanged,
                selectedLanguageText = selectedLanguageText,
                onLanguageMenuExpandedChanged = onLanguageMenuExpandedChanged,
                languageOptions = languageOptions,
                languageNames = languageNames,
                onLanguageSelected = onLanguageSelected,
            )
            AddModulesToSet(
                draftSet = draftSet,
                modules = modules,
                hiddenAbbreviations = hiddenAbbreviations,
                selectedAddAbbreviations = selectedAddAbbreviations,
                filter = filter,
                highlightQuery = highlightQuery,
                tableState = tableState,
                textForModule = textForModule,
                loadingMessage = loadingMessage,
                onSelectedAddAbbreviationsChanged = onSelectedAddAbbreviationsChanged,
            )
        }
    }
}
