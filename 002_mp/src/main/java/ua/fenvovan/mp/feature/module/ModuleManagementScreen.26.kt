package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module
import ua.fenvovan.mp.shared.generated.resources.module_loading_add
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd

/**
 * Read-only dropdown for choosing a module language. Display names are loaded lazily the first
 * time the menu is expanded and can be narrowed with a search filter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ModuleManagementLanguageCombo(
    languages: List<String>,
    selectedLanguage: String?,
    languageSelectionPending: Boolean,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    onLanguageSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors: InterfaceStyleColors = LocalInterfaceStyleColors.current
    var expanded by remember { mutableStateOf(false) }
    var languageFilterQuery by remember { mutableStateOf("") }
    var languageNames by remember { mutableStateOf<Map<String, String>?>(null) }
    var loadNamesJob by remember { mutableStateOf<Job?>(null) }
    var languageNamesLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val loadingLanguagesText = stringResource(Res.string.module_loading_add)
    val selectedLanguageLabel = selectedLanguageSelectionLabel(
        displayLanguageCode = displayLanguageCode,
        languageDisplayNameProvider = languageDisplayNameProvider,
        selectedLanguage = selectedLanguage,
        languageNames = languageNames,
    )

    // Resolves the language display names once, off the main thread.
    fun ensureLanguageNamesLoaded() {
        // The names are computed at most once per remembered state. A finished load or one still
        // running makes later expansions a no-op.
        if (languageNames != null || languageNamesLoading) return

        loadNamesJob?.cancel()
        languageNamesLoading = true
        loadNamesJob = scope.launch {
            try {
                // Every language is resolved on the Default dispatcher. The map is assigned back
                // in the composition scope's context, so the list appears only after all names are
                // ready.
                languageNames = withContext(Dispatchers.Default) {
                    languages.associateWith { code ->
                        languageDisplayNameProvider.languageDisplayName(displayLanguageCode, code)
                    }
                }
            } finally {
                loadNamesJob = null
                languageNamesLoading = false
            }
        }
    }

    // Remembered against the inputs the loader reads, so a new language list, display language or
    // provider yields a fresh callback.
    val onExpandedChange = remember(
        languages, scope, displayLanguageCode, languageDisplayNameProvider,
    ) {
        { newExpanded: Boolean ->
            if (newExpanded) {
                ensureLanguageNamesLoaded()
            } else {
                // Collapsing clears the filter, so the menu always reopens unfiltered.
                languageFilterQuery = ""
            }
        }
    }

    // Menu header: the search field once the names are known, a progress row while they load.
    val content: @Composable (Boolean) -> Unit = {
        Column(modifier = Modifier.fillMaxWidth()) {
            // This uses the same condition as the list below, so the search field and the filtered
            // list always appear together.
            if (!languageNamesLoading && languageNames != null) {
                SearchFilterTextField(
                    value = languageFilterQuery,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = UiDimensions.spaceSm, vertical = UiDimensions.spaceXs),
                    clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
                    autoFocus = true,
                    onValueChange = remember { { text: String -> languageFilterQuery = text } },
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = UiDimensions.spaceMd + UiDimensions.spaceSm,
                            end = UiDimensions.spaceSm,
                            top = UiDimensions.spaceMd,
                            bottom = UiDimensions.spaceMd,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(UiDimensions.spaceMd + UiDimensions.spaceXs),
                        strokeWidth = UiDimensions.compactOutlinedFieldBorderThickness,
                        color = colors.foreground,
                    )
                    Text(
                        text = loadingLanguagesText,
                        style = rememberInterfaceSearchTextStyle(),
                        color = colors.foreground,
                    )
                }
            }
        }
    }

    val dropdownContentModifier = remember {
        Modifier
            .background(colors.background)
            .fillMaxWidth()
    }

    // Expansion changes are ignored while a language selection is pending. The anchor is also
    // disabled then, so the menu can neither open nor close until the selection settles.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { newExpanded ->
            if (!languageSelectionPending) {
                expanded = newExpanded
                onExpandedChange(newExpanded)
            }
        },
        modifier = modifier.fillMaxWidth(),
    ) {
        OutlinedTextField(
            value = selectedLanguageLabel,
            onValueChange = {},
            enabled = !languageSelectionPending,
            readOnly = true,
            singleLine = true,
            label = { Text(stringResource(Res.string.module)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, !languageSelectionPending)
                .fillMaxWidth(),
            colors = hostOutlinedFieldColors(),
            textStyle = StyleTextClickableCompact,
            shape = RoundedCornerShape(UiDimensions.compactOutlinedFieldShapeCornerRadius),
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = dropdownContentModifier,
        ) {
            content(expanded)
            if (!languageNamesLoading && languageNames != null) {
                // Keying on the query and the expanded flag rebuilds the list on every keystroke
                // and every reopening, discarding any state it held from before.
                key(languageFilterQuery, expanded) {
                    ModuleLanguageSelectionMenu(
                        languages = languages,
                        selectedLanguage = selectedLanguage,
                        languageNames = languageNames,
                        languageFilterQuery = languageFilterQuery,
                        onLanguageSelected = { language ->
                            expanded = false
                            languageFilterQuery = ""
                            onLanguageSelected(language)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Builds the anchor text for the current selection. A null selection gives an empty string.
 * Otherwise it prefers the name already loaded and falls back to a synchronous provider call while
 * the names are missing.
 */
private fun selectedLanguageSelectionLabel(
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    selectedLanguage: String?,
    languageNames: Map<String, String>?,
): String {
    val language = selectedLanguage ?: return ""
    val name = languageNames?.get(language)
    // A name that is blank, or that just repeats the code, counts as unresolved. The label then
    // asks the provider directly instead of showing the code twice.
    val hasResolvedName = !name.isNullOrBlank() && name != language
    return if (hasResolvedName) {
        languageCodeWithDisplayName(name, language)
    } else {
        languageCodeWithDisplayName(
            languageDisplayNameProvider.languageDisplayName(displayLanguageCode, language),
            language,
        )
    }
}
