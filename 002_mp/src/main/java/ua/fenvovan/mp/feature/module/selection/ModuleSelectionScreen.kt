package ua.fenvovan.mp.feature.module.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.selection.ModuleSelection
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionFilter
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionTableState
import ua.fenvovan.mp.feature.module.localizedLanguageName
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_all_languages

// Prepares the module lists, language names and filter state
// and then shows the module selection dialog.
@Composable
fun ModuleSelectionScreen(
    hostSize: IntSize,
    state: ModuleSelectionState,
    tableState: ModuleSelectionTableState,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    onEvent: (ModuleSelectionUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // If two modules share an abbreviation, the later one in the list wins.
    val modulesByAbbreviation =
        remember(state.modules) {
            state.modules.associateBy { module -> module.abbreviation }
        }
    val hiddenAbbreviations =
        remember(state.profilePrefs, state.kind) {
            state.profilePrefs.hiddenModuleAbbreviations(state.kind)
        }
    val moduleSets =
        remember(state.profilePrefs, state.kind) {
            state.profilePrefs.modules.moduleSets
                .filter { set -> set.kind == state.kind }
                .sortedBy { set -> set.name.lowercase() }
        }
    // Null when the selected name matches no set of the current kind. This is recomputed on every
    // composition, not remembered.
    val selectedSet = moduleSets.firstOrNull { set -> set.name == state.selectedSetName }
    val languages =
        remember(state.modules) {
            ModuleSelection.selectionLanguages(state.modules)
        }
    val languageNames =
        remember(languages, state.displayLanguageCode, languageDisplayNameProvider) {
            languages.associateWith { languageCode ->
                localizedLanguageName(languageCode, state.displayLanguageCode, languageDisplayNameProvider)
            }
        }
    val languageOptions =
        remember(languages, languageNames) {
            // Sorted by shown name ignoring case, using the code when no name exists, so "deutsch"
            // and "English" order as d before E.
            languages.sortedWith(
                compareBy(String.CASE_INSENSITIVE_ORDER) { languageCode -> languageNames[languageCode] ?: languageCode },
            )
        }
    // Remembered so the same lambda instance survives recomposition. It is rebuilt only when the
    // display language or the name provider changes, since it reads nothing else from state.
    val textForModule =
        remember(state.displayLanguageCode, languageDisplayNameProvider) {
            { module: InstalledModule ->
                ModuleSelectionText(
                    abbreviation = module.abbreviation,
                    description =
                        module.description.ifBlank {
                            // The description falls back to the module name, then to the
                            // abbreviation, so a module with both blank still shows its
                            // abbreviation.
                            module.moduleName.ifBlank { module.abbreviation }
                        },
                    moduleName = module.moduleName,
                    fullName =
                        listOf(module.publicAbbreviation, module.moduleName, module.description)
                            .filter { value -> value.isNotBlank() }
                            .joinToString(" "),
                    fileName = module.sourceFileName,
                    publisher = module.publisher,
                    license = module.license,
                    languageName =
                        localizedLanguageName(
                            languageCode = module.languageCode,
                            displayLanguageCode = state.displayLanguageCode,
                            languageDisplayNameProvider = languageDisplayNameProvider,
                        ),
                    languageCode = module.languageCode,
                )
            }
        }
    // The selected language may have no installed module left, so it is missing from languageNames
    // and its name is computed directly.
    val selectedLanguageName =
        state.selectedLanguage?.let { languageCode ->
            languageNames[languageCode]
                ?: localizedLanguageName(languageCode, state.displayLanguageCode, languageDisplayNameProvider)
        }
    // A null selected language means no language filter, shown as the "all languages" text.
    val selectedLanguageText = selectedLanguageName ?: stringResource(Res.string.module_selection_all_languages)
    val filter =
        ModuleSelectionFilter(
            query = state.query,
            languageCode = state.selectedLanguage,
        )
    val highlightQuery = remember(filter) { filter.highlightQuery() }
    // Passing null rather than a no-op lambda lets the dialog leave out the download action.
    val onDownloadMoreModules = if (state.showDownloadMoreModules) ({ onEvent(ModuleSelectionUiEvent.DownloadMoreModules) }) else null
    TaskDialog(
        hostSize = hostSize,
        onDismissRequest = { onEvent(ModuleSelectionUiEvent.DismissRequested) },
        elevation = UiDimensions.dialogElevation,
    ) {
        ModuleSelectionContent(
            state = state,
            modules = state.modules,
            modulesByAbbreviation = modulesByAbbreviation,
            hiddenAbbreviations = hiddenAbbreviations,
            filter = filter,
            tableState = tableState,
            textForModule = textForModule,
            highlightQuery = highlightQuery,
            onEvent = onEvent,
            selectedLanguageText = selectedLanguageText,
            languageOptions = languageOptions,
            languageNames = languageNames,
            onDismiss = onDismiss,
            onDownloadMoreModules = onDownloadMoreModules,
            moduleSets = moduleSets,
            selectedSet = selectedSet,
        )
    }
}

private const val ModuleSetEditorReorderGroupId = "module_set_editor"
