package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.rememberDebouncedFilterQuery
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_all_languages
import ua.fenvovan.mp.shared.generated.resources.module_management_loading_languages
import ua.fenvovan.mp.shared.generated.resources.module_management_show_all_languages_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_language_label

@Composable
private fun ModuleManagementLanguageCombo(
    languages: List<String>,
    selectedLanguage: String?,
    languageSelectionPending: Boolean,
    displayLanguageCode: String?,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    onLanguageSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val allLanguagesText = stringResource(Res.string.module_management_all_languages)
    val loadingLanguagesText = stringResource(Res.string.module_management_loading_languages)
    var languageFilterQuery by remember { mutableStateOf("") }
    val debouncedLanguageFilterQuery = rememberDebouncedFilterQuery(languageFilterQuery)
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the same inputs as the reset effect below, so a change of language list, display
    // language or provider drops the names and they are fetched again on the next popup open.
    var languageNames by remember(languages, displayLanguageCode, languageDisplayNameProvider) { mutableStateOf<Map<String, String>?>(null) }
    var languageNamesLoading by remember { mutableStateOf(false) }
    var loadNamesJob by remember { mutableStateOf<Job?>(null) }

    // Loads the display names of all languages once, when the list is first needed.
    fun ensureLanguageNamesLoaded() {
        // Both onPopupOpen and onPopupExpandedChange(true) call this, so the guard keeps a second
        // call from starting a duplicate load while the first is still running.
        if (languageNames != null || languageNamesLoading) {
            return
        }
        languageNamesLoading = true
        loadNamesJob = coroutineScope.launch {
            languageNames = languages.associateWith { language ->
                localizedLanguageName(language, displayLanguageCode, languageDisplayNameProvider)
            }
            // If the job is cancelled, these resets never run; the effect below clears the flags
            // itself.
            languageNamesLoading = false
            loadNamesJob = null
        }
    }

    // Cancels an in-flight load for the old inputs so its result can't overwrite the names for the
    // new ones.
    LaunchedEffect(languages, displayLanguageCode, languageDisplayNameProvider) {
        loadNamesJob?.cancel()
        loadNamesJob = null
        languageNamesLoading = false
        languageNames = null
    }

    val filteredLanguages = remember(
        languages,
        languageNames,
        debouncedLanguageFilterQuery,
        allLanguagesText,
    ) {
        // No options are offered until names are loaded; the popup body shows the loading text
        // instead.
        val mappedLanguageNames = languageNames ?: return@remember emptyList()
        val allOptions = buildList {
            // The null option stands for all languages, is always first, and is matched by the
            // all-languages text.
            add(ModuleManagementLanguageFilterOption(language = null))
            languages.forEach { language -> add(ModuleManagementLanguageFilterOption(language = language)) }
        }
        allOptions.filterBySearchQuery(debouncedLanguageFilterQuery) { option ->
            option.language?.let { language -> mappedLanguageNames[language] ?: language } ?: allLanguagesText
        }
    }
    val selectedOption = ModuleManagementLanguageFilterOption(language = selectedLanguage)
    val currentDisplayText =
        when {
            languageSelectionPending -> loadingLanguagesText
            selectedLanguage != null -> {
                // The field can show the selected language before the popup is ever opened, so its
                // name is computed directly when the map isn't loaded yet.
                languageNames?.get(selectedLanguage)
                    ?: localizedLanguageName(
                        selectedLanguage,
                        displayLanguageCode,
                        languageDisplayNameProvider,
                    )
            }
            else -> allLanguagesText
        }
    val colors = interfaceStyleColors()

    InterfaceComboBox(
        label = AnnotatedString(stringResource(Res.string.module_selection_language_label)),
        enabled = languages.isNotEmpty() && !languageSelectionPending,
        clearSelection =
            if (selectedLanguage != null && !languageSelectionPending) {
                { onLanguageSelected(null) }
            } else {
                null
            },
        clearAccessibilityDescription = stringResource(Res.string.module_management_show_all_languages_cd),
        placeholder =
            if (languageSelectionPending) {
                {
                    Text(
                        text = loadingLanguagesText,
                        color = colors.textMuted,
                    )
                }
            } else {
                null
            },
        modifier = modifier.width(UiDimensions.ModuleSelectionLanguageComboWidth),
        value = currentDisplayText,
        options = filteredLanguages,
        optionText = { option ->
            option.language?.let { language -> languageNames?.get(language) ?: language } ?: allLanguagesText
        },
        onOptionClick = { option ->
            onLanguageSelected(option.language)
        },
        selectedOption = selectedOption,
        itemContent = { option, selected ->
            Text(
                text = option.language?.let { language -> languageNames?.get(language) ?: language }
                    ?: allLanguagesText,
                color = if (selected) colors.text else colors.textMuted,
            )
        },
        onPopupOpen = {
            ensureLanguageNamesLoaded()
        },
        onPopupExpandedChange = { expanded ->
            if (expanded) {
                ensureLanguageNamesLoaded()
            } else {
                // Clearing the query on close makes the next open start with the full list.
                languageFilterQuery = ""
            }
        },
        bodyContent = { expanded ->
            if (languageNamesLoading || (expanded && languageNames == null)) {
                Text(
                    text = loadingLanguagesText,
                    color = colors.textMuted,
                )
            }
        },
    )
}
