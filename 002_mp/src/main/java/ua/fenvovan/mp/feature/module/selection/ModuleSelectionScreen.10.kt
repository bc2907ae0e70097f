package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionFilter
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionTableState
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

// Dialog content: the module set editor while a set draft is open,
// otherwise the title, the tab row and the content of the selected tab.
@Composable
private fun ColumnScope.ModuleSelectionDialogContent(
    state: ModuleSelectionState,
    modules: List<InstalledModule>,
    modulesByAbbreviation: Map<String, InstalledModule>,
    hiddenAbbreviations: Set<String>,
    filter: ModuleSelectionFilter,
    tableState: ModuleSelectionTableState,
    textForModule: (InstalledModule) -> String,
    highlightQuery: String,
    onEvent: (ModuleSelectionUiEvent) -> Unit,
    selectedLanguageText: String,
    languageOptions: List<String>,
    languageNames: Map<String, String>,
    onDismiss: () -> Unit,
    onDownloadMoreModules: () -> Unit,
    moduleSets: List<ModuleSet>,
    selectedSet: ModuleSet?,
) {
    // Copied into a local so the null check smart-casts it; a property read of state cannot be
    // smart-cast.
    val editorDraft = state.moduleSetEditorDraft
    // An open draft replaces the whole dialog body, including title and tabs, so onDismiss is not
    // reachable here and the editor closes through DismissModuleSetEditor. Every callback below is
    // wrapped in remember(onEvent), so the lambda stays the same instance until onEvent itself
    // changes and children can skip recomposition; passing a bare lambda would make a new one each
    // time.
    if (editorDraft != null) {
        ModuleSetEditorContent(
            editorDraft,
            modules,
            modulesByAbbreviation,
            hiddenAbbreviations,
            filter,
            tableState,
            textForModule,
            state.loadingMessage,
            state.query,
            highlightQuery,
            remember(onEvent) { { query: String -> onEvent(ModuleSelectionUiEvent.HighlightQueryChanged(query)) } },
            selectedLanguageText,
            remember(onEvent) { { show: Boolean -> onEvent(ModuleSelectionUiEvent.ShowAllInstalledModulesChanged(show)) } },
            languageOptions,
            languageNames,
            remember(onEvent) { { language: String -> onEvent(ModuleSelectionUiEvent.LanguageSelected(language)) } },
            state.moduleSetEditorScreen,
            remember(onEvent) {
                { screen: ModuleSetEditorScreen -> onEvent(ModuleSelectionUiEvent.ModuleSetEditorScreenChanged(screen)) }
            },
            state.selectedAddAbbreviations,
            remember(onEvent) {
                { abbreviations: Set<String> -> onEvent(ModuleSelectionUiEvent.AddAbbreviationsChanged(abbreviations)) }
            },
            state.selectSuggestedSetNameOnAppear,
            remember(onEvent) { { onEvent(ModuleSelectionUiEvent.SuggestedSetNameSelectionConsumed) } },
            remember(onEvent) { { set: ModuleSet -> onEvent(ModuleSelectionUiEvent.ModuleSetDraftChanged(set)) } },
            remember(onEvent) { { onEvent(ModuleSelectionUiEvent.ApplyModuleSet) } },
            remember(onEvent) { { onEvent(ModuleSelectionUiEvent.DeleteModuleSet) } },
            remember(onEvent) { { onEvent(ModuleSelectionUiEvent.DismissModuleSetEditor) } },
            remember(onEvent) { { onEvent(ModuleSelectionUiEvent.DismissAddModules) } },
            remember(onEvent) { { onEvent(ModuleSelectionUiEvent.ApplyAddModules) } },
        )
    } else {
        // Only this branch shows the title, so only here can onDismiss close the dialog.
        ModuleSelectionTitle(state.title, onDismiss)
        ModuleSelectionDropdownScopeExplanation()
        ModuleSelectionViewTabRow(
            state.mode,
            onDownloadMoreModules,
            remember(onEvent) { { mode: ModuleSelectionViewTab -> onEvent(ModuleSelectionUiEvent.ModeChanged(mode)) } },
        )
        // Only the tab content below depends on state.mode; the title and tab row above stay the
        // same across tabs. A new tab value needs its own branch here.
        when (state.mode) {
            ModuleSelectionViewTab.INSTALLED_MODULES -> InstalledModulesMode(
                modules,
                state.markedAbbreviations,
                state.alwaysShowMarkColumn,
                state.selectedAbbreviation,
                hiddenAbbreviations,
                state.showAllInstalledModules,
                filter,
                tableState,
                textForModule,
                state.loadingMessage,
                state.query,
                highlightQuery,
                remember(onEvent) { { query: String -> onEvent(ModuleSelectionUiEvent.HighlightQueryChanged(query)) } },
                selectedLanguageText,
                remember(onEvent) {
                    { show: Boolean -> onEvent(ModuleSelectionUiEvent.ShowAllInstalledModulesChanged(show)) }
                },
                languageOptions,
                languageNames,
                remember(onEvent) { { language: String -> onEvent(ModuleSelectionUiEvent.LanguageSelected(language)) } },
                remember(onEvent) { { onEvent(ModuleSelectionUiEvent.StartVisibilityEdit) } },
                remember(onEvent) {
                    { show: Boolean -> onEvent(ModuleSelectionUiEvent.AlwaysShowMarkColumnChanged(show)) }
                },
                remember(onEvent) { { module: InstalledModule -> onEvent(ModuleSelectionUiEvent.ModuleSelected(module)) } },
            )

            // This branch passes neither loadingMessage nor the mark and visibility callbacks,
            // unlike the installed tab. It receives both the resolved selectedSet and the
            // selectedSetName from state.
            ModuleSelectionViewTab.MODULE_SETS -> ModuleSetsMode(
                moduleSets,
                selectedSet,
                state.selectedSetName,
                modulesByAbbreviation,
                state.selectedAbbreviation,
                filter,
                textForModule,
                state.query,
                highlightQuery,
                remember(onEvent) { { query: String -> onEvent(ModuleSelectionUiEvent.HighlightQueryChanged(query)) } },
                selectedLanguageText,
                remember(onEvent) {
                    { show: Boolean -> onEvent(ModuleSelectionUiEvent.ShowAllInstalledModulesChanged(show)) }
                },
                languageOptions,
                languageNames,
                remember(onEvent) { { language: String -> onEvent(ModuleSelectionUiEvent.LanguageSelected(language)) } },
                remember(onEvent) { { onEvent(ModuleSelectionUiEvent.CreateModuleSet) } },
                remember(onEvent) { { name: String -> onEvent(ModuleSelectionUiEvent.ModuleSetSelected(name)) } },
                remember(onEvent) { { expanded: Boolean -> onEvent(ModuleSelectionUiEvent.ModuleSetExpandedChanged(expanded)) } },
                remember(onEvent) { { set: ModuleSet -> onEvent(ModuleSelectionUiEvent.EditSet(set)) } },
                remember(onEvent) { { module: InstalledModule -> onEvent(ModuleSelectionUiEvent.ModuleSelected(module)) } },
            )
        }
    }
}
