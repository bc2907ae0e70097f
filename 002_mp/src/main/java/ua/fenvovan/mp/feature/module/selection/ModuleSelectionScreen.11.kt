package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_delete_set_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_download_more_modules_button

@Composable
private fun ModuleSetEditorDeleteButton(
    onDelete: () -> Unit,
) {
    ModuleIconButton(
        imageVector = FenvoVanIcons.delete,
        contentDescription = stringResource(Res.string.module_selection_delete_set_cd),
        onClick = onDelete,
    )
}

@Composable
private fun ModuleSelectionViewTabTitle(tab: ModuleSelectionViewTab): String =
    stringResource(tab.titleResource)

@Composable
private fun RowScope.ModuleSelectionViewTabActions(
    onDownloadMoreModules: (() -> Unit)?,
) {
    // A null callback hides the download button entirely, so callers turn the action off by
    // passing null.
    if (onDownloadMoreModules != null) {
        SecondaryActionButton(
            onClick = onDownloadMoreModules,
            text = { Text(stringResource(Res.string.module_selection_download_more_modules_button)) },
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.ModuleSelectionFiltersContent(
    languageComboWidth: Dp,
    filterSpacing: Dp,
    query: String,
    onQueryChanged: (String) -> Unit,
    languageNames: Map<String, String>,
    selectedLanguageCode: String?,
    languageFilterOptions: List<String>,
    selectedLanguageText: String,
    onLanguageSelected: (String?) -> Unit,
    onLanguageMenuExpandedChanged: (Boolean) -> Unit,
    languageLabel: String,
    allLanguagesLabel: String,
    requestFocusOnAppear: Boolean,
) {
    // The search field takes whatever width is left beside the language combo box.
    val searchWidth = (maxWidth - languageComboWidth - filterSpacing).coerceAtLeast(0.dp)

    // spacedBy puts exactly one gap between the two children, which matches the single
    // filterSpacing subtracted from searchWidth.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(filterSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        // requiredWidth pins the field to the leftover width even if the Row would offer another
        // size. With maxWidth 400dp, a 160dp combo and 8dp spacing, the field gets 232dp; when the
        // box is narrower than 168dp, it gets 0dp instead of a negative width.
        SearchFilterTextField(
            value = query,
            onValueChange = onQueryChanged,
            clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
            modifier = Modifier.requiredWidth(searchWidth),
            requestFocusOnAppear = requestFocusOnAppear,
        )
        // A null option stands for "all languages" and shows allLanguagesLabel. A code missing
        // from languageNames is shown as the raw code rather than dropped.
        InterfaceComboBox(
            label = AnnotatedString(languageLabel),
            selectedValue = selectedLanguageCode,
            onExpandedChange = onLanguageMenuExpandedChanged,
            items = languageFilterOptions,
            selectedDisplayText = selectedLanguageText,
            textFieldModifier = Modifier.requiredWidth(languageComboWidth),
            optionText = { option -> option?.let { languageNames[it] ?: it } ?: allLanguagesLabel },
            onItemSelected = onLanguageSelected,
        )
    }
}
