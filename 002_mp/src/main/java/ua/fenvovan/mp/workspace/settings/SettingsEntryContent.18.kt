package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_cancel_individual_words_selection_mode_after_usage
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_capitalize_sentences
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_capitalize_sentences_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_recognize_module_abbreviations_in_references
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_recognize_module_abbreviations_in_references_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_via_long_tap_on_remark_indicator
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_via_showing_keyboard
import ua.fenvovan.mp.shared.generated.resources.workspace_versesSharingSettings

/**
 * The switch state comes only from profilePrefs, and the callback only emits an event. The row
 * flips only once that event is handled and updated prefs are passed back in.
 */
@Composable
fun SettingsCancelIndividualWordsSelectionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // Only the title goes through highlightedLabel, so a search match is marked in the title and
    // never in the supporting text.
    SettingsSwitchRow(
        checked = profilePrefs.bible.selectionMode.cancelIndividualWordsSelectionModeAfterUsage,
        title = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage)),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.SetCancelIndividualWordsSelectionModeAfterUsage(checked))
        },
        supportingText = stringResource(Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary),
        horizontalPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * This entry holds no preference of its own, so it takes no profilePrefs and only asks for the
 * verses sharing settings to be opened.
 */
@Composable
fun SettingsOpenVersesSharingSettingsContent(
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The text colour comes from the interface style foreground instead of the Material default
    // text-button colour.
    TextButton(
        onClick = { onEvent(WorkspaceSettingsUiEvent.OpenVersesSharingSettings) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        colors = ButtonDefaults.textButtonColors(contentColor = interfaceStyleColors().foreground),
    ) {
        Text(entryContext.highlightedLabel(stringResource(Res.string.workspace_versesSharingSettings)))
    }
}

@Composable
fun SettingsCapitalizeSentencesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    SettingsSwitchRow(
        checked = profilePrefs.bible.remarkEditing.capitalizeSentences,
        title = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_capitalize_sentences)),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.SetCapitalizeSentences(checked))
        },
        supportingText = stringResource(Res.string.workspace_settings_capitalize_sentences_ancillary),
        horizontalPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

@Composable
fun SettingsRemarkEditingTriggerContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Only the group label is highlighted for search; the option labels are plain strings.
    SettingsLabeledRadioGroup(
        label = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_remark_editing)),
    ) {
        // Selecting an option sends a fixed value rather than a toggle, so tapping the option that
        // is already checked just resends the current value.
        SettingsButtonRadio(
            checked = profilePrefs.bible.remarkEditing.shouldBeActivatedViaShowingKeyboard,
            label = stringResource(Res.string.workspace_settings_remark_editing_via_showing_keyboard),
            onChecked = {
                onEvent(WorkspaceSettingsUiEvent.SetRemarkEditingShouldBeActivatedViaShowingKeyboard(true))
            },
            modifier = Modifier,
        )
        // Both radios read the same flag, and this one inverts it, so exactly one of the pair is
        // always shown checked. A third option would need a preference that is not a boolean.
        SettingsButtonRadio(
            checked = !profilePrefs.bible.remarkEditing.shouldBeActivatedViaShowingKeyboard,
            label = stringResource(Res.string.workspace_settings_remark_editing_via_long_tap_on_remark_indicator),
            onChecked = {
                onEvent(WorkspaceSettingsUiEvent.SetRemarkEditingShouldBeActivatedViaShowingKeyboard(false))
            },
            modifier = Modifier,
        )
    }
}

@Composable
fun SettingsRecognizeModuleAbbreviationsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    SettingsSwitchRow(
        checked = profilePrefs.bible.remarkEditing.recognizeModuleAbbreviationsInReferences,
        title = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_recognize_module_abbreviations_in_references)),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.SetRecognizeModuleAbbreviationsInReferences(checked))
        },
        supportingText = stringResource(Res.string.workspace_settings_recognize_module_abbreviations_in_references_ancillary),
        horizontalPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}
