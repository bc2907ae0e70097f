package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.settings_interface_language
import ua.fenvovan.mp.shared.generated.resources.settings_interface_particular_language
import ua.fenvovan.mp.shared.generated.resources.settings_interface_system_language
import ua.fenvovan.mp.shared.generated.resources.settings_select_interface_language

// Interface language section: a radio row for the system language, a radio row for a
// particular language and a combo box that is enabled only when a particular language is chosen.
@Composable
internal fun SettingsInterfaceLanguageContent(
    state: WorkspaceSettingsState,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // A stored language that is blank or only whitespace counts as unset, so the system-language
    // row is selected.
    val localizationLanguage = state.profilePrefs.localizationLanguage?.trim()?.takeIf(String::isNotEmpty)
    val particularSelected = localizationLanguage != null
    val availableInterfaceLanguages = state.availableUiLanguages
    // With no stored language the effective system code stands in, so the combo box still shows a
    // meaningful entry while disabled.
    val interfaceLanguageCode = localizationLanguage ?: state.effectiveSystemUiLanguageCode
    // Codes match case-insensitively. An unknown code falls back to the first available language,
    // and an empty list gives null, which shows empty text.
    val selectedInterfaceLanguage = availableInterfaceLanguages.firstOrNull { option ->
        option.code.equals(interfaceLanguageCode, ignoreCase = true)
    } ?: availableInterfaceLanguages.firstOrNull()
    val colors = interfaceStyleColors()
    // selectableGroup lets accessibility services treat the two radio rows as one choice.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.settings_interface_language)),
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Sending null clears the stored language, so the effective system language applies again.
        SettingsRadioRow(
            selected = !particularSelected,
            onClick = {
                onEvent(WorkspaceSettingsUiEvent.LocalizationLanguageSelected(null))
            },
            padding = PaddingValues(horizontal = dialogHorizontalPadding()),
            label = {
                Text(
                    text = entryContext.highlightedLabel(stringResource(Res.string.settings_interface_system_language)),
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
        )
        // Switching from the system language stores the code that is currently shown, which is the
        // effective system code, so the chosen language starts out the same as before.
        SettingsRadioRow(
            selected = particularSelected,
            onClick = {
                onEvent(WorkspaceSettingsUiEvent.LocalizationLanguageSelected(interfaceLanguageCode))
            },
            padding = PaddingValues(horizontal = dialogHorizontalPadding()),
            label = {
                Text(
                    text = entryContext.highlightedLabel(stringResource(Res.string.settings_interface_particular_language)),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
        )
        InterfaceComboBox(
            items = availableInterfaceLanguages,
            selectedItem = selectedInterfaceLanguage,
            onSelectedItemChange = { option ->
                onEvent(WorkspaceSettingsUiEvent.LocalizationLanguageSelected(option.code))
            },
            itemLabel = { it.displayName },
            prompt = AnnotatedString(stringResource(Res.string.settings_select_interface_language)),
            enabled = particularSelected,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding())
                .padding(start = UiDimensions.settingsBinaryControlLabelInset),
            selectedText = selectedInterfaceLanguage?.displayName.orEmpty(),
        )
    }
}
