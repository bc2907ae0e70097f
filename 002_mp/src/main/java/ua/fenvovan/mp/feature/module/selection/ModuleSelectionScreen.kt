/*
 * Builds the module selection dialog for one module kind: it derives lookups once from
 * ModuleSelectionState, then hands them to a content composable that shows either the module set
 * editor or the tabbed browser. The lookups are modules by abbreviation, hidden abbreviations, the
 * kind's sets sorted by name, localized language names and a text-building lambda. The
 * installed-modules tab, the sets tab and both editor screens share one query and language
 * selection through ModuleSelectionFilters, so changing the filter on one screen carries over to
 * the others. ModuleSelectionDialogContent turns the callbacks it hands down into
 * ModuleSelectionUiEvent values sent through onEvent, except the title's close button, which calls
 * onDismiss directly. Every list is drawn as ModuleSelectionRow items inside ModuleTable, whose
 * lazy list fills the remaining column height under a matching ModuleSelectionHeader.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onSizeChanged
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTabRow
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.dialogFormRowPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.module_selection_apply_add_modules_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_apply_set_edit_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_cancel_add_modules_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_cancel_set_edit_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_close_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_dropdown_scope_explanation
import ua.fenvovan.mp.shared.generated.resources.module_selection_language_label
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionText
import ua.fenvovan.mp.shared.generated.resources.module_hide_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_show_all_installed_modules
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Alignment
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.dialogToolbarPadding
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.shared.generated.resources.module_selection_add_modules
import ua.fenvovan.mp.shared.generated.resources.module_selection_set_edit_dialog_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_set_name
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules_to_add
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.platform.LocalDensity
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.shared.generated.resources.module_selection_no_modules_in_set
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import ua.fenvovan.mp.shared.generated.resources.module_selection_abbreviation_column
import ua.fenvovan.mp.shared.generated.resources.module_selection_description_column
import ua.fenvovan.mp.shared.generated.resources.module_selection_language_column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_delete_set_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_download_more_modules_button
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import ua.fenvovan.mp.shared.generated.resources.module_selection_edit_visibility
import ua.fenvovan.mp.shared.generated.resources.module_selection_module_set_label
import ua.fenvovan.mp.shared.generated.resources.module_selection_select_set_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_show_all_modules
import androidx.compose.foundation.lazy.itemsIndexed
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.shared.generated.resources.module_selection_edit_set_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_new_set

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
    // Lookup used by the set lists to turn stored abbreviations back into modules; it is rebuilt
    // only when state.modules changes.
    val modulesByAbbreviation =
        remember(state.modules) {
            // When two modules share an abbreviation, associateBy keeps the later one, so a set
            // entry resolves to that module.
            state.modules.associateBy { module -> module.abbreviation }
        }
    // Recomputed only when the profile prefs or the kind change, so toggling other dialog state
    // reuses the same Set instance as a remember key further down.
    val hiddenAbbreviations =
        remember(state.profilePrefs, state.kind) {
            state.profilePrefs.hiddenModuleAbbreviations(state.kind)
        }
    // Only sets of the current kind are offered, ordered by lowercased name: "beta" sorts before
    // "Gamma" even though plain ordering would put the capital letter first.
    val moduleSets =
        remember(state.profilePrefs, state.kind) {
            state.profilePrefs.modules.moduleSets
                .filter { set -> set.kind == state.kind }
                .sortedBy { set -> set.name.lowercase() }
        }
    // Resolved on every composition by exact, case-sensitive name match; null when no set is
    // selected or the selected name no longer exists among this kind's sets.
    val selectedSet = moduleSets.firstOrNull { set -> set.name == state.selectedSetName }
    // Language codes offered in the filter; recomputed only when the module list changes.
    val languages =
        remember(state.modules) {
            ModuleSelection.selectionLanguages(state.modules)
        }
    // Each code is mapped once to its name in the display language, so the combo box labels and
    // the sort below don't localize again on every composition.
    val languageNames =
        remember(languages, state.displayLanguageCode, languageDisplayNameProvider) {
            languages.associateWith { languageCode ->
                localizedLanguageName(languageCode, state.displayLanguageCode, languageDisplayNameProvider)
            }
        }
    // Options are sorted by their shown name, not by code, ignoring case: with names "Zulu" and
    // "english", "english" comes first, while plain ordering would put "Zulu" first. A code with
    // no name sorts by the code itself.
    val languageOptions =
        remember(languages, languageNames) {
            languages.sortedWith(
                compareBy(String.CASE_INSENSITIVE_ORDER) { languageCode -> languageNames[languageCode] ?: languageCode },
            )
        }
    // The lambda is remembered so its identity stays the same between compositions; it is a key of
    // several remember blocks downstream, and a new instance would make them filter and sort again
    // on every composition.
    val textForModule =
        remember(state.displayLanguageCode, languageDisplayNameProvider) {
            { module: InstalledModule ->
                ModuleSelectionText(
                    abbreviation = module.abbreviation,
                    language = localizedLanguageName(module.language, state.displayLanguageCode, languageDisplayNameProvider),
                    languageCode = module.language,
                    // A blank description falls back to the abbreviation.
                    description = module.description.ifBlank { module.abbreviation },
                )
            }
        }
    // Null when no language filter is set. A code missing from languageNames, for example one no
    // installed module uses any more, is localized on the spot instead of being shown raw.
    val selectedLanguageName =
        state.selectedLanguage?.let { languageCode ->
            languageNames[languageCode]
                ?: localizedLanguageName(languageCode, state.displayLanguageCode, languageDisplayNameProvider)
        }
    // This text also identifies the selection inside ModuleSelectionFilters, which looks the code
    // up again by comparing it with each option's shown name.
    val selectedLanguageText = selectedLanguageName ?: stringResource(Res.string.module_selection_all_languages)
    // Built fresh on every composition from the query and language in state; the remember below
    // re-runs only when the new filter does not equal the previous one.
    val filter =
        ModuleSelectionFilter(
            query = state.query,
            language = state.selectedLanguage,
        )
    // The highlight text is derived from the filter and passed to the rows as their highlight
    // query, separate from the query used for matching.
    val highlightQuery = remember(filter) { filter.highlightQuery() }
    // A null callback makes ModuleSelectionViewTabActions draw no button, so the download action
    // appears only when the state asks for it.
    val onDownloadMoreModules = if (state.showDownloadMoreModules) ({ onEvent(ModuleSelectionUiEvent.DownloadMoreModules) }) else null
    // A dismiss request from outside the content, such as a click outside the dialog, goes out as
    // a DismissRequested event, not through onDismiss.
    TaskDialog(
        hostSize = hostSize,
        onDismissRequest = { onEvent(ModuleSelectionUiEvent.DismissRequested) },
        tonalElevation = UiDimensions.dialogElevation,
    ) {
        // The module list is passed both inside state and as its own argument; the content reads
        // the list from the modules argument.
        ModuleSelectionDialogContent(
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

/**
 * Group id passed to verticalReorderItemVisual by every row of a set list, so all rows of one list
 * take part in the same drag.
 */
private const val ModuleSetEditorReorderGroupId = "module_set_editor"

/**
 * Takes the first hidden-modules entry for the kind and ignores any later entry for the same kind;
 * with no entry the result is an empty set, so nothing is hidden.
 */
private fun ProfilePrefs.hiddenModuleAbbreviations(kind: ModuleKind): Set<String> =
    modules.hiddenModules
        .firstOrNull { it.kind == kind }
        ?.moduleAbbreviations
        .orEmpty()
        .toSet()

/**
 * Plain title header whose close button calls the caller's onDismiss directly.
 */
@Composable
private fun ModuleSelectionTitle(
    title: String,
    onDismiss: () -> Unit,
) {
    TaskDialogTitleHeader(
        title = title,
        onDismiss = onDismiss,
        closeContentDescription = stringResource(Res.string.module_selection_close_cd),
    )
}

/**
 * Hint text drawn under the title, with the same horizontal padding as the rest of the dialog.
 */
@Composable
private fun ModuleSelectionDropdownScopeExplanation() {
    Text(
        text = stringResource(Res.string.module_selection_dropdown_scope_explanation),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding()),
        color = interfaceStyleColors().ancillaryText,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Header of the edit-set screen: confirm applies the draft, cancel leaves the editor, and the
 * delete button sits among the header actions.
 */
@Composable
private fun ModuleSetEditorTitle(
    title: String,
    onApply: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    TaskDialogConfirmCancelHeader(
        title = title,
        onConfirm = onApply,
        onCancel = onDismiss,
        confirmContentDescription = stringResource(Res.string.module_selection_apply_set_edit_cd),
        cancelContentDescription = stringResource(Res.string.module_selection_cancel_set_edit_cd),
        actions = {
            ModuleSetEditorDeleteButton(onDelete)
        },
    )
}

/**
 * Header of the add-modules screen; the confirm button is disabled while addEnabled is false.
 */
@Composable
private fun ModuleSetAddModulesTitle(
    title: String,
    addEnabled: Boolean,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
) {
    TaskDialogConfirmCancelHeader(
        title = title,
        onConfirm = onApply,
        onCancel = onDismiss,
        confirmEnabled = addEnabled,
        confirmContentDescription = stringResource(Res.string.module_selection_apply_add_modules_cd),
        cancelContentDescription = stringResource(Res.string.module_selection_cancel_add_modules_cd),
    )
}

/**
 * One tab for each ModuleSelectionViewTab entry, in declaration order. The download button, when
 * present, is placed after the tabs.
 */
@Composable
private fun ModuleSelectionViewTabRow(
    mode: ModuleSelectionViewTab,
    onDownloadMoreModules: (() -> Unit)?,
    onModeChanged: (ModuleSelectionViewTab) -> Unit,
) {
    TaskDialogTabRow(
        tabs = ModuleSelectionViewTab.entries,
        selectedTab = mode,
        onTabSelected = onModeChanged,
        tabLabel = { tab ->
            ModuleSelectionViewTabTitle(tab)
        },
        trailingContent = {
            ModuleSelectionViewTabActions(onDownloadMoreModules)
        },
    )
}

/**
 * Search field plus language combo box, shared by every screen of the dialog; it takes the shown
 * language name rather than the code and recovers the code itself.
 */
@Composable
internal fun ModuleSelectionFilters(
    query: String,
    onQueryChanged: (String) -> Unit,
    selectedLanguageText: String,
    onLanguageMenuExpandedChanged: (Boolean) -> Unit,
    languageOptions: List<String>,
    languageNames: Map<String, String>,
    onLanguageSelected: (String?) -> Unit,
    requestFocusOnAppear: Boolean = true,
) {
    val allLanguagesLabel = stringResource(Res.string.module_selection_all_languages)
    val languageLabel = stringResource(Res.string.module_selection_language_label)
    // A leading null option stands for "all languages"; it is rebuilt only when the option list
    // changes.
    val languageFilterOptions = remember(languageOptions) { listOf<String?>(null) + languageOptions }
    // Reverse lookup of the selected code from its shown name. When two codes share a name, the
    // first in option order wins. When the text is the all-languages label, no code matches unless
    // a language bears that same name, so the combo box marks no option.
    val selectedLanguageCode =
        languageOptions.firstOrNull { code -> (languageNames[code] ?: code) == selectedLanguageText }
    val languageComboWidth = UiDimensions.moduleSelectionLanguageComboWidth
    val filterSpacing = UiDimensions.moduleSelectionFilterRowSpacing
    // BoxWithConstraints supplies the maxWidth that ModuleSelectionFiltersContent splits between
    // the search field and the combo box.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().padding(dialogFormRowPadding()),
        content = {
            ModuleSelectionFiltersContent(
                languageComboWidth = languageComboWidth,
                filterSpacing = filterSpacing,
                query = query,
                onQueryChanged = onQueryChanged,
                languageNames = languageNames,
                selectedLanguageCode = selectedLanguageCode,
                languageFilterOptions = languageFilterOptions,
                selectedLanguageText = selectedLanguageText,
                onLanguageSelected = onLanguageSelected,
                onLanguageMenuExpandedChanged = onLanguageMenuExpandedChanged,
                languageLabel = languageLabel,
                allLanguagesLabel = allLanguagesLabel,
                requestFocusOnAppear = requestFocusOnAppear,
            )
        },
    )
}

/**
 * Installed-modules tab: a toolbar with visibility controls, the filter row, and the filtered,
 * sorted table of installed modules with optional marks.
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
    onLanguageSelected: (String?) -> Unit,
    onStartVisibilityEdit: () -> Unit,
    onShowAllInstalledModulesChanged: (Boolean) -> Unit,
    onModuleSelected: (InstalledModule) -> Unit,
) {
    // Hidden installed modules are excluded unless "Show all installed modules" is on.
    val installedModules =
        remember(modules, hiddenAbbreviations, showAllInstalledModules, filter, tableState, textForModule) {
            // Hiding is applied before the filter and sorting, so hidden modules neither show as
            // rows nor count in the header total.
            val scopedModules = modules.filter { module ->
                showAllInstalledModules || !hiddenAbbreviations.contains(module.abbreviation)
            }
            // The filter, the table sort state and the row text decide which of the remaining
            // modules are listed and in what order.
            ModuleSelection.filteredForSelection(scopedModules, filter, tableState, textForModule)
        }
    // The visibility button and the show-all chip share one toolbar row, 8 dp apart.
    ModuleSelectionTabToolbar {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button offers hiding while nothing is hidden yet, and editing visibility after.
            TextButton(onClick = onStartVisibilityEdit) {
                if (hiddenAbbreviations.isEmpty()) {
                    Text(stringResource(Res.string.module_hide_modules))
                } else {
                    Text(stringResource(Res.string.module_selection_edit_visibility))
                }
            }
            // The chip flips the current value and reports it; the checked look follows only once
            // state comes back with the new value.
            FilterChip(
                selected = showAllInstalledModules,
                onClick = { onShowAllInstalledModulesChanged(!showAllInstalledModules) },
                label = { Text(stringResource(Res.string.module_selection_show_all_installed_modules)) },
            )
        }
    }
    // Here the search field asks for focus when it appears, which is the default.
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
    // The count shown in the header is that of the filtered list, not of all installed modules.
    ModuleSelectionHeader(
        itemCount = installedModules.size,
        showLeadingCheckbox = false,
        showMarkColumn = showMarkColumn,
        showActions = false,
    )
    ModuleSelectionHeaderSeparator()
    // A loading message takes priority: while loading, it is shown even if the list is empty, and
    // the "no modules" text appears only after loading has finished with nothing left to list.
    val message = loadingMessage ?: if (installedModules.isEmpty()) {
        stringResource(Res.string.module_selection_no_modules)
    } else {
        null
    }
    if (message != null) {
        ModuleSelectionMessage(message)
    } else {
        ModuleTable {
            // Compose requires lazy item keys to be unique, so each abbreviation may appear only
            // once in this list; the key also keeps a row's state attached to its module when the
            // order changes.
            items(installedModules, key = { module -> module.abbreviation }) { module ->
                val text = textForModule(module)
                // Every row stays clickable here; the highlighted row is the one whose
                // abbreviation equals selectedAbbreviation, and marked rows get the mark cell
                // filled.
                ModuleSelectionRow(
                    moduleText = text,
                    query = highlightQuery,
                    selected = module.abbreviation == selectedAbbreviation,
                    enabled = true,
                    showLeadingCheckbox = false,
                    showMarkColumn = showMarkColumn,
                    marked = module.abbreviation in markedAbbreviations,
                    onClick = { onModuleSelected(module) },
                )
            }
        }
    }
}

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
    loadingMessage: String?,
    query: String,
    highlightQuery: String,
    onQueryChanged: (String) -> Unit,
    selectedLanguageText: String,
    onLanguageMenuExpandedChanged: (Boolean) -> Unit,
    languageOptions: List<String>,
    languageNames: Map<String, String>,
    onLanguageSelected: (String?) -> Unit,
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
    // The editor has two screens, picked by state; switching screens is requested through
    // onScreenChanged, and the draft set is kept across both.
    when (screen) {
        ModuleSetEditorScreen.EDIT_SET -> {
            // Confirm, cancel and delete all go to the editor's own callbacks, never to the
            // dialog's onDismiss.
            ModuleSetEditorTitle(
                title = stringResource(Res.string.module_selection_set_edit_dialog_title),
                onApply = onApplySet,
                onDelete = onDeleteSet,
                onDismiss = onDismiss,
            )
            // The name field fills the row with weight 1 but never shrinks below the dialog's
            // minimum text-field width.
            Row(
                modifier = Modifier.fillMaxWidth().padding(dialogFormRowPadding()),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A suggested name arrives selected, so typing replaces it; the request is
                // consumed once the field has taken it.
                var nameFieldValue by remember {
                    // The remember has no key, so the field takes draftSet.name only when this
                    // screen first enters composition; later draft changes from elsewhere don't
                    // reset it. For a name "Set 1", the suggested case selects TextRange(0, 5),
                    // otherwise the caret sits at 5.
                    mutableStateOf(
                        TextFieldValue(
                            text = draftSet.name,
                            selection = if (selectSuggestedNameOnAppear) {
                                TextRange(0, draftSet.name.length)
                            } else {
                                TextRange(draftSet.name.length)
                            },
                        ),
                    )
                }
                // Re-runs each time the flag changes; reporting consumption lets the state clear
                // the flag, and the keyless remember above keeps the current text and selection
                // when that happens.
                LaunchedEffect(selectSuggestedNameOnAppear) {
                    if (selectSuggestedNameOnAppear) onSuggestedNameSelectionConsumed()
                }
                // Every change, even a caret move, updates the local value, but an event is sent
                // only when the text differs from the draft's name, so moving the caret or
                // selecting text sends no DraftSetChanged.
                InterfaceOutlinedTextField(
                    value = nameFieldValue,
                    onValueChange = { value ->
                        nameFieldValue = value
                        if (value.text != draftSet.name) onDraftSetChanged(draftSet.copy(name = value.text))
                    },
                    modifier = Modifier.widthIn(min = UiDimensions.dialogTextFieldMinWidth).weight(1f),
                    placeholder = { Text(stringResource(Res.string.module_selection_set_name)) },
                    singleLine = true,
                    autoFocus = selectSuggestedNameOnAppear,
                )
            }
            // Toolbar row that right-aligns the button opening the add-modules screen.
            Row(
                modifier = Modifier.fillMaxWidth().padding(dialogToolbarPadding()),
                horizontalArrangement = Arrangement.End,
            ) {
                // The add selection is emptied before switching screens, so checks left from an
                // earlier visit don't carry over into this one.
                SecondaryActionButton(
                    onClick = {
                        onSelectedAddAbbreviationsChanged(emptySet())
                        onScreenChanged(ModuleSetEditorScreen.ADD_MODULES)
                    },
                ) {
                    Text(stringResource(Res.string.module_selection_add_modules))
                }
            }
            // The search field doesn't take focus here; focus is left to the name field, which
            // asks for it when a suggested name is shown.
            ModuleSelectionFilters(
                query = query,
                onQueryChanged = onQueryChanged,
                selectedLanguageText = selectedLanguageText,
                onLanguageMenuExpandedChanged = onLanguageMenuExpandedChanged,
                languageOptions = languageOptions,
                languageNames = languageNames,
                onLanguageSelected = onLanguageSelected,
                requestFocusOnAppear = false,
            )
            // The set list shows row actions here and highlights no row. The update callback
            // applies each transform to the set it is given, which is the draft passed as
            // selectedSet, so row edits come back as DraftSetChanged events.
            ModuleSetModules(
                selectedSet = draftSet,
                modulesByAbbreviation = modulesByAbbreviation,
                selectedAbbreviation = null,
                filter = filter,
                highlightQuery = highlightQuery,
                textForModule = textForModule,
                showActions = true,
                onUpdateSet = { set, transform ->
                    onDraftSetChanged(transform(set))
                },
                onModuleSelected = {},
            )
        }

        // Add-modules screen: candidates with checkboxes, confirmed or cancelled through its own
        // header.
        ModuleSetEditorScreen.ADD_MODULES -> {
            // Adding is possible only once at least one candidate is checked.
            ModuleSetAddModulesTitle(
                title = stringResource(Res.string.module_selection_add_modules),
                addEnabled = selectedAddAbbreviations.isNotEmpty(),
                onApply = onApplyAddModules,
                onDismiss = onDismissAddModules,
            )
            // Unlike the edit screen, the search field here asks for focus when it appears.
            ModuleSelectionFilters(
                query = query,
                onQueryChanged = onQueryChanged,
                selectedLanguageText = selectedLanguageText,
                onLanguageMenuExpandedChanged = onLanguageMenuExpandedChanged,
                languageOptions = languageOptions,
                languageNames = languageNames,
                onLanguageSelected = onLanguageSelected,
            )
            // Candidates come from all installed modules minus the draft's members and hidden
            // modules.
            AddModulesToSet(
                selectedSet = draftSet,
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
    // Converted to a set for fast membership checks; the remember below compares keys by equality,
    // so a new set with the same content reuses the cached candidates.
    val setAbbreviations = selectedSet.moduleAbbreviations.toSet()
    // Modules that are neither in the set already nor hidden
    val addCandidates = remember(modules, setAbbreviations, hiddenAbbreviations) {
        modules.filter { it.abbreviation !in setAbbreviations && it.abbreviation !in hiddenAbbreviations }
    }
    // Filtering and sorting run on the candidates only, so the header count below reflects what is
    // listed.
    val displayedCandidates = remember(addCandidates, filter, tableState, textForModule) {
        ModuleSelection.filteredForSelection(addCandidates, filter, tableState, textForModule)
    }
    // The leading checkbox column is reserved in the header so it lines up with each row's
    // checkbox.
    ModuleSelectionHeader(showLeadingCheckbox = true, showActions = false, itemCount = displayedCandidates.size)
    ModuleSelectionHeaderSeparator()

    // Order matters: a loading message wins, then "nothing to add" when every module is already in
    // the set or hidden, and only then "no modules" when candidates exist but the filter excludes
    // them all.
    when {
        loadingMessage != null -> ModuleSelectionMessage(loadingMessage)
        addCandidates.isEmpty() -> ModuleSelectionMessage(stringResource(Res.string.module_selection_no_modules_to_add))
        displayedCandidates.isEmpty() -> ModuleSelectionMessage(stringResource(Res.string.module_selection_no_modules))
        else -> ModuleTable {
            // Keyed by abbreviation, so a row's state stays attached to its module while the
            // filter changes the list.
            items(displayedCandidates, key = { module -> module.abbreviation }) { module ->
                val checked = module.abbreviation in selectedAddAbbreviations
                // Builds a new set rather than editing the one in state: with {A} selected,
                // checking B sends {A, B} and unchecking A then sends {B}.
                val onCheckedChanged = { nextChecked: Boolean ->
                    onSelectedAddAbbreviationsChanged(
                        if (nextChecked) selectedAddAbbreviations + module.abbreviation else selectedAddAbbreviations - module.abbreviation
                    )
                }
                // Clicking anywhere on the row toggles the same way as the checkbox, using the
                // checked value from this composition.
                ModuleSelectionRow(
                    moduleText = textForModule(module),
                    query = highlightQuery,
                    selected = false,
                    enabled = true,
                    showLeadingCheckbox = true,
                    leadingChecked = checked,
                    onLeadingCheckedChanged = onCheckedChanged,
                    onClick = { onCheckedChanged(!checked) },
                )
            }
        }
    }
}

// Lays out the module list of a set with its header, message and table.
@Composable
internal fun ColumnScope.ModuleSetModules(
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
    // Surrounding spaces are dropped before matching, so a query of "  ab " matches like "ab" and
    // a query of only spaces matches everything.
    val listQuery = filter.query.trim()
    // The density converts the table's minimum row height from dp to pixels for the row content.
    val density = LocalDensity.current
    // Reorder and scroll states are remembered here and shared by every row and by the table, so a
    // dragged row and the list scroll act on the same state.
    val reorderListState = rememberVerticalReorderListState()
    val reorderListScrollState = rememberLazyListState()
    val fallbackRowHeightPx = with(density) { UiDimensions.dataTableRowMinHeight.toPx() }
    // Abbreviations with no installed module get a placeholder module marked as unavailable.
    val modules = selectedSet.moduleAbbreviations.map { abbreviation ->
        val module = modulesByAbbreviation[abbreviation] ?: InstalledModule(selectedSet.kind, abbreviation, "", "")
        // A placeholder row is marked as not installed, which disables its click in
        // ModuleSelectionRow when it has no checkbox.
        ModuleSetRowModule(module = module, installed = modulesByAbbreviation.containsKey(abbreviation))
    }
    // Rows keep the set's stored order, because nothing in this filter sorts. A null or blank
    // language lets every row through; otherwise the module's language must equal it, ignoring
    // case. The text query is checked only when non-blank.
    val visibleEntries = remember(selectedSet, modulesByAbbreviation, filter, textForModule) {
        modules.filter { moduleEntry ->
            val module = moduleEntry.module
            (filter.language?.takeIf { it.isNotBlank() }
                ?.let { language -> module.language.equals(filter.language, ignoreCase = true) } ?: true) &&
                (listQuery.isBlank() || textForModule(module).matches(listQuery))
        }
    }
    // No checkbox column is reserved; the actions column is reserved only when rows show actions.
    ModuleSelectionHeader(
        showLeadingCheckbox = false,
        itemCount = visibleEntries.size,
        showActions = showActions,
    )
    ModuleSelectionHeaderSeparator()
    // The same message covers an empty set and a set whose rows are all filtered out.
    if (visibleEntries.isEmpty()) {
        ModuleSelectionMessage(stringResource(Res.string.module_selection_no_modules_in_set))
    } else {
        // The item builder is remembered on all of its inputs, so LazyColumn gets the same lambda
        // until one of them changes.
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
                    visibleModules = visibleEntries,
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
        // During a reorder drag in actions mode, user scrolling is turned off so the list doesn't
        // scroll under the dragged row; without actions, the list always scrolls.
        ModuleTable(
            listState = reorderListScrollState,
            userScrollEnabled = !showActions || !reorderListState.isReorderDragging(),
            content = content,
        )
    }
}

/**
 * Column titles and item count, laid out with the same spacing and padding as ModuleSelectionRow
 * so header and rows line up.
 */
@Composable
private fun ModuleSelectionHeader(
    showLeadingCheckbox: Boolean,
    showMarkColumn: Boolean = false,
    showActions: Boolean,
    itemCount: Int,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dataTableRowPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.dataTableColumnSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Empty boxes keep the header columns aligned with the row controls.
        if (showLeadingCheckbox) {
            Box(modifier = Modifier.width(UiDimensions.dataTableLeadingControlWidth))
        }
        if (showMarkColumn) {
            Box(modifier = Modifier.width(UiDimensions.dataTableLeadingControlWidth))
        }
        // The weights 0.9, 0.8 and 2.2 must match the cell weights in ModuleSelectionRow, or
        // headers drift from their columns; the empty query means nothing in the header is
        // highlighted.
        ModuleCell(
            stringResource(Res.string.module_selection_abbreviation_column),
            0.9f,
            FontWeight.SemiBold,
            "",
        )
        ModuleCell(
            stringResource(Res.string.module_selection_language_column),
            0.8f,
            FontWeight.SemiBold,
            "",
        )
        // The description title and the item count share the 2.2 weight, so the count sits at the
        // right edge of the description column.
        Row(
            modifier = Modifier.weight(2.2f),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(Res.string.module_selection_description_column),
                modifier = Modifier.weight(1f),
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = itemCount.toString(),
                color = interfaceStyleColors().ancillaryText,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Blank box as wide as the row actions area, keeping the columns aligned when rows have
        // actions.
        if (showActions) {
            Box(modifier = Modifier.width(UiDimensions.dataTableActionsWidth))
        }
    }
}

@Composable
private fun ModuleSelectionHeaderSeparator() {
    // Separator inset by the dialog's horizontal padding, matching the header above it.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        color = interfaceStyleColors().separator,
    )
}

// Lays out the module list in the remaining height of the column, with a scroll bar over it.
@Composable
private fun ColumnScope.ModuleTable(listState: LazyListState = rememberLazyListState(), userScrollEnabled: Boolean = true, content: LazyListScope.() -> Unit) {
    // weight(1f) gives the table all height the column has left after the headers and filters, so
    // callers must place it inside a column.
    Box(Modifier
        .fillMaxWidth()
        .weight(1f),
        contentAlignment = Alignment.TopStart) {
        // The list fills the box; the scroll bar is drawn after it, so it lies over the list and
        // follows the same state.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            userScrollEnabled = userScrollEnabled,
            content = content
        )
        LazyListScrollBar(listState)
    }
}

// Lays out one row of the module selection table, with its optional leading checkbox, mark column,
// text cells and actions.
@Composable
fun ModuleSelectionRow(
    moduleText: ModuleSelectionText,
    query: String,
    selected: Boolean,
    enabled: Boolean,
    showLeadingCheckbox: Boolean = false,
    leadingChecked: Boolean = false,
    onLeadingCheckedChanged: (Boolean) -> Unit = {},
    showMarkColumn: Boolean = false,
    marked: Boolean = false,
    showActions: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
    onClick: () -> Unit,
) {
    // No indication is given, so clicks show no ripple; the selection background is the only
    // visual state.
    val interactionSource = remember { MutableInteractionSource() }
    // The clip comes before the background, so a selected row's highlight gets rounded corners.
    val shapeModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
    val selectionModifier = if (selected) {
        Modifier.background(interfaceStyleColors().selectionBackground)
    } else {
        Modifier
    }
    // A row is clickable when enabled or when it shows a checkbox, so a row with a checkbox still
    // toggles on click even when enabled is false.
    val rowModifier = Modifier
        .then(shapeModifier.then(selectionModifier))
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled || showLeadingCheckbox,
            onClick = onClick,
        )

    Row(
        modifier = rowModifier
            .defaultMinSize(minHeight = UiDimensions.dataTableRowMinHeight)
            .padding(dataTableRowPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.dataTableColumnSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox is as wide as the header's leading placeholder, so the text columns stay
        // aligned.
        if (showLeadingCheckbox) {
            Checkbox(
                checked = leadingChecked,
                onCheckedChange = onLeadingCheckedChanged,
                modifier = Modifier.width(UiDimensions.dataTableLeadingControlWidth),
            )
        }
        // With the mark column shown, unmarked rows still get an empty box of the same width, so
        // every row lines up.
        if (showMarkColumn) {
            Box(
                modifier = Modifier.width(UiDimensions.dataTableLeadingControlWidth),
                contentAlignment = Alignment.Center,
            ) {
                if (marked) {
                    Text(
                        text = "#",
                        color = interfaceStyleColors().ancillaryText,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        // The highlight query goes to each text cell, each with the same weight as its header
        // column.
        ModuleCell(moduleText.abbreviation, 0.9f, FontWeight.SemiBold, query)
        ModuleCell(moduleText.language, 0.8f, FontWeight.Normal, query)
        ModuleCell(moduleText.description, 2.2f, FontWeight.Normal, query)
        // Actions get a fixed width equal to the header's actions placeholder, aligned to the end
        // and to the top of the row.
        if (showActions) {
            Row(
                modifier = Modifier.width(UiDimensions.dataTableActionsWidth),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
                content = actions,
            )
        }
    }
}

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
    textForModule: (InstalledModule) -> ModuleSelectionText,
    highlightQuery: String,
    onEvent: (ModuleSelectionUiEvent) -> Unit,
    selectedLanguageText: String,
    languageOptions: List<String>,
    languageNames: Map<String, String>,
    onDismiss: () -> Unit,
    onDownloadMoreModules: (() -> Unit)?,
    moduleSets: List<ModuleSet>,
    selectedSet: ModuleSet?,
) {
    // While a draft exists, the editor replaces the whole dialog body, including the title and the
    // tab row.
    val editorDraft = state.moduleSetEditorDraft
    if (editorDraft != null) {
        // Each callback is remembered on onEvent, so child composables see the same lambda
        // instance until onEvent itself changes.
        ModuleSetEditorContent(
            draftSet = editorDraft,
            modules = modules,
            modulesByAbbreviation = modulesByAbbreviation,
            hiddenAbbreviations = hiddenAbbreviations,
            filter = filter,
            tableState = tableState,
            textForModule = textForModule,
            loadingMessage = state.loadingMessage,
            query = state.query,
            highlightQuery = highlightQuery,
            onQueryChanged = remember(onEvent) { { query: String -> onEvent(ModuleSelectionUiEvent.QueryChanged(query)) } },
            selectedLanguageText = selectedLanguageText,
            onLanguageMenuExpandedChanged = remember(onEvent) {
                { expanded: Boolean -> onEvent(ModuleSelectionUiEvent.LanguageMenuExpandedChanged(expanded)) }
            },
            languageOptions = languageOptions,
            languageNames = languageNames,
            onLanguageSelected = remember(onEvent) { { language: String? -> onEvent(ModuleSelectionUiEvent.LanguageSelected(language)) } },
            screen = state.moduleSetEditorScreen,
            onScreenChanged = remember(onEvent) {
                { screen: ModuleSetEditorScreen -> onEvent(ModuleSelectionUiEvent.ModuleSetEditorScreenChanged(screen)) }
            },
            selectedAddAbbreviations = state.selectedAddAbbreviations,
            onSelectedAddAbbreviationsChanged = remember(onEvent) {
                { abbreviations: Set<String> -> onEvent(ModuleSelectionUiEvent.SelectedAddAbbreviationsChanged(abbreviations)) }
            },
            selectSuggestedNameOnAppear = state.selectSuggestedSetNameOnAppear,
            onSuggestedNameSelectionConsumed = remember(onEvent) { { onEvent(ModuleSelectionUiEvent.SuggestedSetNameSelectionConsumed) } },
            onDraftSetChanged = remember(onEvent) { { set: ModuleSet -> onEvent(ModuleSelectionUiEvent.DraftSetChanged(set)) } },
            onApplySet = remember(onEvent) { { onEvent(ModuleSelectionUiEvent.ApplyModuleSet) } },
            onDeleteSet = remember(onEvent) { { onEvent(ModuleSelectionUiEvent.DeleteModuleSet) } },
            onDismiss = remember(onEvent) { { onEvent(ModuleSelectionUiEvent.DismissModuleSetEditor) } },
            onDismissAddModules = remember(onEvent) { { onEvent(ModuleSelectionUiEvent.DismissAddModules) } },
            onApplyAddModules = remember(onEvent) { { onEvent(ModuleSelectionUiEvent.ApplyAddModules) } },
        )
    } else {
        // The title's close button calls onDismiss directly rather than sending an event.
        ModuleSelectionTitle(state.title, onDismiss)
        ModuleSelectionDropdownScopeExplanation()
        // Tab changes go out as ModeChanged events; the selected tab is drawn from state.mode.
        ModuleSelectionViewTabRow(
            state.mode,
            onDownloadMoreModules,
            remember(onEvent) { { mode: ModuleSelectionViewTab -> onEvent(ModuleSelectionUiEvent.ModeChanged(mode)) } },
        )
        // Only the selected tab's content is composed, so leaving a tab drops its remembered
        // lists.
        when (state.mode) {
            ModuleSelectionViewTab.INSTALLED_MODULES -> InstalledModulesMode(
                modules = modules,
                markedAbbreviations = state.markedAbbreviations,
                alwaysShowMarkColumn = state.alwaysShowMarkColumn,
                selectedAbbreviation = state.selectedAbbreviation,
                hiddenAbbreviations = hiddenAbbreviations,
                showAllInstalledModules = state.showAllInstalledModules,
                filter = filter,
                tableState = tableState,
                textForModule = textForModule,
                loadingMessage = state.loadingMessage,
                query = state.query,
                highlightQuery = highlightQuery,
                onQueryChanged = remember(onEvent) { { query: String -> onEvent(ModuleSelectionUiEvent.QueryChanged(query)) } },
                selectedLanguageText = selectedLanguageText,
                onLanguageMenuExpandedChanged = remember(onEvent) {
                    { expanded: Boolean -> onEvent(ModuleSelectionUiEvent.LanguageMenuExpandedChanged(expanded)) }
                },
                languageOptions = languageOptions,
                languageNames = languageNames,
                onLanguageSelected = remember(onEvent) { { language: String? -> onEvent(ModuleSelectionUiEvent.LanguageSelected(language)) } },
                onStartVisibilityEdit = remember(onEvent) { { onEvent(ModuleSelectionUiEvent.StartVisibilityEdit) } },
                onShowAllInstalledModulesChanged = remember(onEvent) {
                    { show: Boolean -> onEvent(ModuleSelectionUiEvent.ShowAllInstalledModulesChanged(show)) }
                },
                onModuleSelected = remember(onEvent) { { module: InstalledModule -> onEvent(ModuleSelectionUiEvent.ModuleSelected(module)) } },
            )

            // The sets tab gets both the resolved selectedSet and the selectedSetName from state.
            ModuleSelectionViewTab.MODULE_SETS -> ModuleSetsMode(
                moduleSets = moduleSets,
                selectedSet = selectedSet,
                selectedSetName = state.selectedSetName.orEmpty(),
                modulesByAbbreviation = modulesByAbbreviation,
                selectedAbbreviation = state.selectedAbbreviation,
                filter = filter,
                textForModule = textForModule,
                query = state.query,
                highlightQuery = highlightQuery,
                onQueryChanged = remember(onEvent) { { query: String -> onEvent(ModuleSelectionUiEvent.QueryChanged(query)) } },
                selectedLanguageText = selectedLanguageText,
                onLanguageMenuExpandedChanged = remember(onEvent) {
                    { expanded: Boolean -> onEvent(ModuleSelectionUiEvent.LanguageMenuExpandedChanged(expanded)) }
                },
                languageOptions = languageOptions,
                languageNames = languageNames,
                onLanguageSelected = remember(onEvent) { { language: String? -> onEvent(ModuleSelectionUiEvent.LanguageSelected(language)) } },
                onCreateSet = remember(onEvent) { { onEvent(ModuleSelectionUiEvent.CreateModuleSet) } },
                onSelectedSetChanged = remember(onEvent) { { name: String -> onEvent(ModuleSelectionUiEvent.SelectedSetChanged(name)) } },
                onSetMenuExpandedChanged = remember(onEvent) { { expanded: Boolean -> onEvent(ModuleSelectionUiEvent.SetMenuExpandedChanged(expanded)) } },
                onEditSet = remember(onEvent) { { set: ModuleSet -> onEvent(ModuleSelectionUiEvent.EditSet(set)) } },
                onModuleSelected = remember(onEvent) { { module: InstalledModule -> onEvent(ModuleSelectionUiEvent.ModuleSelected(module)) } },
            )
        }
    }
}

@Composable
private fun ModuleSetEditorDeleteButton(
    onDelete: () -> Unit,
) {
    // Trash icon button used in the editor header's action slot.
    ModuleIconButton(
        imageVector = FenvoVanIcons.delete,
        contentDescription = stringResource(Res.string.module_selection_delete_set_cd),
        onClick = onDelete,
    )
}

/**
 * The tab label is read from the tab's own string resource.
 */
@Composable
private fun ModuleSelectionViewTabTitle(tab: ModuleSelectionViewTab): String =
    stringResource(tab.titleResource)

@Composable
private fun RowScope.ModuleSelectionViewTabActions(
    onDownloadMoreModules: (() -> Unit)?,
) {
    // With no callback, nothing is drawn, which is how the download action stays hidden.
    if (onDownloadMoreModules != null) {
        SecondaryActionButton(
            onClick = onDownloadMoreModules,
            text = { Text(stringResource(Res.string.module_selection_download_more_modules_button)) },
        )
    }
}

/**
 * The search field and the language combo box side by side, each with a fixed width taken from the
 * box constraints.
 */
@Composable
private fun BoxWithConstraintsScope.ModuleSelectionFiltersContent(
    languageComboWidth: Dp,
    filterSpacing: Dp,
    query: String,
    onQueryChanged: (String) -> Unit,
    languageNames: Map<String, String>,
    selectedLanguageCode: String?,
    languageFilterOptions: List<String?>,
    selectedLanguageText: String,
    onLanguageSelected: (String?) -> Unit,
    onLanguageMenuExpandedChanged: (Boolean) -> Unit,
    languageLabel: String,
    allLanguagesLabel: String,
    requestFocusOnAppear: Boolean,
) {
    // The search field takes whatever width is left beside the language combo box.
    val searchWidth = (maxWidth - languageComboWidth - filterSpacing).coerceAtLeast(0.dp)

    // Both children use requiredWidth, so the parent constraints can't squeeze them. With a 400 dp
    // box, a 160 dp combo box and 8 dp spacing, the search field gets 232 dp; below 168 dp it
    // drops to 0.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(filterSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        SearchFilterTextField(
            value = query,
            onValueChange = onQueryChanged,
            clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
            modifier = Modifier.requiredWidth(searchWidth),
            autoFocus = requestFocusOnAppear,
        )
        // The null option is labelled with the all-languages text, and a code with no localized
        // name is shown as the code itself.
        InterfaceComboBox(
            selectedText = selectedLanguageText,
            options = languageFilterOptions,
            optionLabel = { option -> option?.let { languageNames[it] ?: it } ?: allLanguagesLabel },
            onOptionSelected = onLanguageSelected,
            label = AnnotatedString(languageLabel),
            modifier = Modifier.requiredWidth(languageComboWidth),
            selectedOption = selectedLanguageCode,
            onExpandedChanged = onLanguageMenuExpandedChanged,
        )
    }
}

/**
 * Toolbar pair of the show-all chip and the visibility button, pushed to the end of the row.
 */
@Composable
private fun RowScope.installedModulesModeToolbarContent(
    hiddenAbbreviations: Set<String>,
    showAllInstalledModules: Boolean,
    onShowAllInstalledModulesChanged: (Boolean) -> Unit,
    onStartVisibilityEdit: () -> Unit,
) {
    // The weighted spacer takes the free width, pushing the controls to the row's end.
    Spacer(Modifier.weight(1f))
    // The top padding lines the controls up with outlined fields whose floating label sits above
    // them.
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chip only makes sense while something is hidden or everything is already shown
        val filtered = hiddenAbbreviations.isNotEmpty() || showAllInstalledModules
        // Disabled exactly when nothing is hidden and show-all is off; once show-all is on, it
        // stays enabled so it can be turned off even after hidden modules are gone.
        FilterChip(
            selected = showAllInstalledModules,
            onClick = { onShowAllInstalledModulesChanged(!showAllInstalledModules) },
            enabled = filtered,
            label = { Text(stringResource(Res.string.module_selection_show_all_modules)) },
        )
        // Always labelled for editing visibility, unlike the toolbar in InstalledModulesMode,
        // which switches its text once something is hidden.
        SecondaryActionButton(
            onClick = onStartVisibilityEdit,
        ) {
            Text(stringResource(Res.string.module_selection_edit_visibility))
        }
    }
}

/**
 * Set combo box sized to the full maxWidth of the surrounding BoxWithConstraints.
 */
@Composable
private fun BoxWithConstraintsScope.moduleSetsModeContent(
    moduleSets: List<ModuleSet>,
    selectedSetName: String?,
    selectedSet: ModuleSet?,
    onSelectedSetChanged: (String) -> Unit,
    onSetMenuExpandedChanged: (Boolean) -> Unit,
) {
    val selectSetContentDescription = stringResource(Res.string.module_selection_select_set_cd)
    val moduleSetLabel = stringResource(Res.string.module_selection_module_set_label)
    // Shows the stored name even when no set matches it, falls back to an empty text when there is
    // no name, and reports a choice by name rather than by set.
    InterfaceComboBox(
        selectedText = selectedSetName ?: "",
        options = moduleSets,
        optionLabel = { it.name },
        onOptionSelected = { onSelectedSetChanged(it.name) },
        label = AnnotatedString(moduleSetLabel),
        selectedOption = selectedSet,
        contentDescription = selectSetContentDescription,
        onExpandedChanged = onSetMenuExpandedChanged,
        modifier = Modifier.requiredWidth(maxWidth),
    )
}

/** The set combo box, as wide as the space it is given. */
@Composable
internal fun ModuleSetSelector(
    moduleSets: List<ModuleSet>,
    selectedSet: ModuleSet?,
    selectedSetName: String,
    onSelectedSetChanged: (String) -> Unit,
    onMenuExpandedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // The box only supplies maxWidth to the combo box, which then takes exactly that width.
        moduleSetsModeContent(moduleSets, selectedSetName, selectedSet, onSelectedSetChanged, onMenuExpandedChanged)
    }
}

/**
 * New-set button and, with a set selected, its edit button. The top padding lines the buttons up
 * with the outlined field below its floating label.
 */
@Composable
internal fun ModuleSetToolbarControls(
    selectedSet: ModuleSet?,
    onCreateSet: () -> Unit,
    onEditSelectedSet: (ModuleSet) -> Unit,
) {
    // The new-set button is always shown; the edit button appears only with a resolved set.
    ModuleIconButton(
        imageVector = FenvoVanIcons.add,
        contentDescription = stringResource(Res.string.module_selection_new_set),
        modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
        onClick = onCreateSet,
    )
    // A name that matches no set gives a null selectedSet, so no edit button appears.
    if (selectedSet != null) {
        ModuleIconButton(
            imageVector = FenvoVanIcons.edit,
            contentDescription = stringResource(Res.string.module_selection_edit_set_cd),
            modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
            onClick = remember(onEditSelectedSet, selectedSet) { { onEditSelectedSet(selectedSet) } },
        )
    }
}

// Ignores set update requests.
internal fun moduleSetsModeNoOp(
    @Suppress("UNUSED_PARAMETER") set: ModuleSet,
    @Suppress("UNUSED_PARAMETER") transform: (ModuleSet) -> ModuleSet,
) {
}

/**
 * Copies the draft with the new name and reports the copy; the draft passed in is left as it is.
 */
private fun moduleSetEditorContentRenameDraft(
    onDraftSetChanged: (ModuleSet) -> Unit,
    draftSet: ModuleSet,
    name: String,
) {
    onDraftSetChanged(draftSet.copy(name = name))
}

// Applies the transform to the draft set rather than to the set passed in.
private fun moduleSetEditorContentUpdateDraft(
    onDraftSetChanged: (ModuleSet) -> Unit,
    draftSet: ModuleSet,
    @Suppress("UNUSED_PARAMETER") set: ModuleSet,
    transform: (ModuleSet) -> ModuleSet,
) {
    onDraftSetChanged(transform(draftSet))
}

// Module selection is ignored in the set editor.
private fun moduleSetEditorContentIgnoreModule(@Suppress("UNUSED_PARAMETER") module: InstalledModule) {
}

/**
 * Row key for candidate lists; it is unique only as long as abbreviations don't repeat.
 */
private fun addModulesToSetKey(module: InstalledModule): Any = module.abbreviation

/**
 * Checkbox rows for add candidates; each click toggles the row's abbreviation in a new selection
 * set.
 */
private fun LazyListScope.addModulesToSetItems(
    candidateModules: List<InstalledModule>,
    selectedAddAbbreviations: Set<String>,
    textForModule: (InstalledModule) -> ModuleSelectionText,
    highlightQuery: String,
    onSelectedAddAbbreviationsChanged: (Set<String>) -> Unit,
) {
    items(candidateModules, key = ::addModulesToSetKey) { module ->
        val checked = module.abbreviation in selectedAddAbbreviations
        // The copy means the set passed in is never changed; the toggle decides from the checked
        // value captured in this composition, not from the current selection.
        val onToggle = {
            val currentSelection = selectedAddAbbreviations.toMutableSet()
            if (checked) {
                currentSelection.remove(module.abbreviation)
            } else {
                currentSelection.add(module.abbreviation)
            }
            onSelectedAddAbbreviationsChanged(currentSelection)
        }
        // The checkbox's new value is ignored and the same toggle runs, so checkbox and row click
        // can't disagree.
        ModuleSelectionRow(
            moduleText = textForModule(module),
            query = highlightQuery,
            selected = false,
            enabled = true,
            showLeadingCheckbox = true,
            leadingChecked = checked,
            onLeadingCheckedChanged = { onToggle() },
            showMarkColumn = false,
            marked = false,
            showActions = false,
            actions = {},
            onClick = onToggle,
        )
    }
}

/**
 * The index is ignored: the key follows the abbreviation, so a moved row keeps its item state.
 */
private fun moduleSetModulesKey(
    @Suppress("UNUSED_PARAMETER") index: Int,
    rowModule: ModuleSetRowModule,
): Any = rowModule.module.abbreviation

/**
 * Builds set rows; with actions shown and a set given, each row gets reorder visuals and the set's
 * row actions.
 */
private fun LazyListScope.moduleSetModulesItems(
    visibleModules: List<ModuleSetRowModule>,
    showActions: Boolean,
    reorderListState: VerticalReorderListState,
    textForModule: (InstalledModule) -> ModuleSelectionText,
    selectedAbbreviation: String?,
    highlightQuery: String,
    onModuleSelected: (InstalledModule) -> Unit,
    fallbackRowHeightPx: Float,
    reorderListScrollState: LazyListState,
    selectedSet: ModuleSet?,
    onUpdateSet: (ModuleSet, (ModuleSet) -> ModuleSet) -> Unit,
) {
    // The index is a position among the visible rows, not in the whole set; when a filter hides
    // rows, the two differ.
    itemsIndexed(
        visibleModules,
        key = { index, rowModule -> moduleSetModulesKey(index, rowModule) },
    ) { index, rowModule ->
        val module = rowModule.module
        // Keyed on the abbreviation, so a row reused for another module is measured again.
        val rowHeightPx = remember(module.abbreviation) { mutableFloatStateOf(0f) }
        // Height tracking and the drag visuals apply only with actions shown, so rows can be
        // reordered only in that mode.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (showActions) {
                        // The measured height is stored in the row's own state, and that state
                        // object is also handed to the row actions.
                        Modifier
                            .onSizeChanged { rowHeightPx.floatValue = it.height.toFloat() }
                            .verticalReorderItemVisual(reorderListState, module.abbreviation, index, ModuleSetEditorReorderGroupId)
                    } else {
                        Modifier
                    },
                ),
        ) {
            // A row whose module isn't installed is disabled, so it can't be clicked to select.
            ModuleSelectionRow(
                moduleText = textForModule(module),
                query = highlightQuery,
                selected = module.abbreviation == selectedAbbreviation,
                enabled = rowModule.installed,
                showActions = showActions && selectedSet != null,
                actions = {
                    if (selectedSet != null) {
                        // A fresh ModuleSetRowContent is built on each composition of the actions
                        // slot from the row's current inputs; its Content runs inside that
                        // object's scope.
                        with(
                            ModuleSetRowContent(
                                module = module,
                                visibleModules = visibleModules,
                                reorderListState = reorderListState,
                                index = index,
                                rowHeightPxDelegate = rowHeightPx,
                                fallbackRowHeightPx = fallbackRowHeightPx,
                                reorderListScrollState = reorderListScrollState,
                                selectedSet = selectedSet,
                                onUpdateSet = onUpdateSet,
                            ),
                        ) { Content() }
                    }
                },
                onClick = { onModuleSelected(module) },
            )
        }
    }
}

// Leading checkbox changes are ignored by default.
private fun moduleSelectionRowIgnoreLeadingChecked(@Suppress("UNUSED_PARAMETER") checked: Boolean) {
}
