package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTabRow
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogFormRowPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_all_languages
import ua.fenvovan.mp.shared.generated.resources.module_selection_apply_add_modules_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_apply_set_edit_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_cancel_add_modules_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_cancel_set_edit_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_close_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_dropdown_scope_explanation
import ua.fenvovan.mp.shared.generated.resources.module_selection_language_label

/**
 * Only the first hidden-modules entry of this kind counts; with no such entry the result is empty,
 * and repeated abbreviations collapse into one.
 */
private fun ProfilePrefs.hiddenModuleAbbreviations(kind: ModuleKind): Set<String> =
    modules.hiddenModules
        .firstOrNull { it.kind == kind }
        ?.moduleAbbreviations
        .orEmpty()
        .toSet()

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

@Composable
private fun ModuleSetEditorTitle(
    title: String,
    onApply: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Delete is reachable only through the overflow menu, not as a header action.
    TaskDialogConfirmCancelHeader(
        title = title,
        onConfirm = onApply,
        onDismiss = onDismiss,
        confirmContentDescription = stringResource(Res.string.module_selection_apply_set_edit_cd),
        cancelContentDescription = stringResource(Res.string.module_selection_cancel_set_edit_cd),
        overflowContent = {
            ModuleSetEditorOverflowContent(onDelete)
        },
    )
}

@Composable
private fun ModuleSetAddModulesTitle(
    title: String,
    addEnabled: Boolean,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm stays disabled while addEnabled is false, so nothing can be applied until adding is
    // allowed.
    TaskDialogConfirmCancelHeader(
        title = title,
        onConfirm = onApply,
        onDismiss = onDismiss,
        isConfirmEnabled = addEnabled,
        confirmContentDescription = stringResource(Res.string.module_selection_apply_add_modules_cd),
        cancelContentDescription = stringResource(Res.string.module_selection_cancel_add_modules_cd),
    )
}

@Composable
private fun ModuleSelectionViewTabRow(
    mode: ModuleSelectionViewTab,
    onDownloadMoreModules: () -> Unit,
    onModeChanged: (ModuleSelectionViewTab) -> Unit,
) {
    // The tab row scope goes to the download action so it is placed as trailing content in this
    // row.
    TaskDialogTabRow(
        tabs = ModuleSelectionViewTab.entries,
        selectedTab = mode,
        onTabSelected = onModeChanged,
        tabLabel = { tab ->
            moduleSelectionViewTabLabel(tab)
        },
        trailingContent = {
            ModuleSelectionDownloadMoreAction(onDownloadMoreModules, this)
        },
    )
}

@Composable
private fun ModuleSelectionFilters(
    query: String,
    onQueryChanged: (String) -> Unit,
    selectedLanguageText: String,
    onLanguageMenuExpandedChanged: (Boolean) -> Unit,
    languageOptions: List<String>,
    languageNames: Map<String, String>,
    onLanguageSelected: (String) -> Unit,
    requestFocusOnAppear: Boolean = true,
) {
    val allLanguagesLabel = stringResource(Res.string.module_selection_all_languages)
    val languageLabel = stringResource(Res.string.module_selection_language_label)
    // The null entry at the head of the list stands for "all languages"; remember keys on
    // languageOptions so the list is rebuilt only when the options change.
    val languageFilterOptions = remember(languageOptions) { listOf<String?>(null) + languageOptions }
    val selectedLanguageCode =
        languageOptions.firstOrNull { code -> (languageNames[code] ?: code) == selectedLanguageText }
    val languageComboWidth = UiDimensions.moduleSelectionLanguageComboWidth
    val filterSpacing = UiDimensions.moduleSelectionFilterRowSpacing
    // The BoxWithConstraints scope is passed as the last argument so the content can lay out the
    // query field and the fixed-width language combo against the available width.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().padding(dialogFormRowPadding()),
        content = {
            ModuleSelectionFiltersContent(
                languageComboWidth,
                filterSpacing,
                query,
                onQueryChanged,
                requestFocusOnAppear,
                languageLabel,
                selectedLanguageText,
                languageFilterOptions,
                onLanguageSelected,
                selectedLanguageCode,
                onLanguageMenuExpandedChanged,
                allLanguagesLabel,
                languageNames,
                this,
            )
        },
    )
}
