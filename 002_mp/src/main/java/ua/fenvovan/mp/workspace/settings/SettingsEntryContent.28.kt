package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.checkbox_automatically_mark_selected_dictionary_as_preferred
import ua.fenvovan.mp.shared.generated.resources.checkbox_cancel_individual_words_selection_mode_after_usage
import ua.fenvovan.mp.shared.generated.resources.checkbox_capitalize_sentences
import ua.fenvovan.mp.shared.generated.resources.checkbox_copy_tapped_word_to_clipboard
import ua.fenvovan.mp.shared.generated.resources.checkbox_make_script_show_versification_where_differs
import ua.fenvovan.mp.shared.generated.resources.checkbox_show_cognate_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.checkbox_show_synonymous_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.radio_hide_control_buttons_until_explicitly_called
import ua.fenvovan.mp.shared.generated.resources.radio_module_defined
import ua.fenvovan.mp.shared.generated.resources.radio_show_control_buttons_under_balloon
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_order_of_books_standard
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_verse_copying_and_sharing

@Composable
private fun SettingsBalloonShowControlButtonsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Both radio rows are driven by one boolean, so exactly one of them is always selected. Each
    // sends a fixed value rather than toggling.
    val showLabel = entryContext.highlightedLabel(stringResource(Res.string.radio_show_control_buttons_under_balloon))
    SettingsRadioRow(
        selected = profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
        text = showLabel,
        onSelect = { onEvent(WorkspaceSettingsUiEvent.ShowControlButtonsUnderBalloonChanged(true)) },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
    // This row shows the inverse of the same preference. Picking it sends false, which deselects
    // the row above.
    val hideLabel = entryContext.highlightedLabel(stringResource(Res.string.radio_hide_control_buttons_until_explicitly_called))
    SettingsRadioRow(
        selected = !profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
        text = hideLabel,
        onSelect = { onEvent(WorkspaceSettingsUiEvent.ShowControlButtonsUnderBalloonChanged(false)) },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

@Composable
private fun SettingsAutoMarkSelectedDictionaryAsPreferredContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The switch shows only what profilePrefs holds. It flips once the event handler has updated
    // the preference, not on tap.
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.markSelectedDictionaryAsPreferred,
        label = stringResource(Res.string.checkbox_automatically_mark_selected_dictionary_as_preferred),
        entryContext = entryContext,
        horizontalPadding = dialogHorizontalPadding(),
        onCheckedChange = { onEvent(WorkspaceSettingsUiEvent.AutoMarkingSelectedDictionaryAsPreferredChanged(it)) },
    )
}

@Composable
private fun SettingsCopyTappedWordToClipboardContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.copyTappedWordToClipboard,
        label = stringResource(Res.string.checkbox_copy_tapped_word_to_clipboard),
        entryContext = entryContext,
        horizontalPadding = dialogHorizontalPadding(),
        onCheckedChange = { onEvent(WorkspaceSettingsUiEvent.CopyingTappedWordToClipboardChanged(it)) },
    )
}

@Composable
private fun SettingsShowCognateStrongNumbersContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Cognate and synonymous rows share one helper, so they keep identical padding and layout.
    SettingsRelatedStrongNumbersCheckbox(
        checked = profilePrefs.bible.balloon.showCognateStrongNumbers,
        title = stringResource(Res.string.checkbox_show_cognate_strong_numbers),
        entryContext = entryContext,
        onCheckedChange = { onEvent(WorkspaceSettingsUiEvent.ShowingCognateStrongNumbersChanged(it)) },
    )
}

@Composable
private fun SettingsShowSynonymousStrongNumbersContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsRelatedStrongNumbersCheckbox(
        checked = profilePrefs.bible.balloon.showSynonymousStrongNumbers,
        title = stringResource(Res.string.checkbox_show_synonymous_strong_numbers),
        entryContext = entryContext,
        onCheckedChange = { onEvent(WorkspaceSettingsUiEvent.ShowingSynonymousStrongNumbersChanged(it)) },
    )
}

@Composable
private fun SettingsRelatedStrongNumbersCheckbox(
    checked: Boolean,
    title: String,
    entryContext: SettingsEntryContext,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Full-width wrapper shared by both Strong-number toggles. The switch row inside carries the
    // dialog padding itself.
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingsSwitchRow(
            checked = checked,
            label = title,
            entryContext = entryContext,
            horizontalPadding = dialogHorizontalPadding(),
            onCheckedChange = onCheckedChange,
        )
    }
}

@Composable
private fun SettingsVersificationContent(
    state: WorkspaceSettingsState,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Read once so every row compares against the same id. If it matches no option's id, no row
    // shows as selected.
    val selectedId = state.activeModuleVersificationId

    Column(modifier = Modifier.fillMaxWidth()) {
        state.versificationOptions.forEach { option ->
            SettingsRadioRow(
                selected = option.id == selectedId,
                text = entryContext.highlightedLabel(
                    VerseSchemeDisplay.versificationMenuLabel(
                        schemeId = option.id,
                        isDefault = option.id == state.defaultVersificationId,
                        includeParenthesizedSlugWhenBroken = true,
                    ),
                ),
                enabled = !state.isApplyingVersification,
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
                onSelect = { onEvent(WorkspaceSettingsUiEvent.VersificationIdChanged(option.id)) },
            )
        }
        // Separates the list of versification schemes from the unrelated display switch below it.
        HorizontalDivider(color = Color.LightGray)
        // This switch reads from state, not from profilePrefs like the other entries, so its value
        // comes with the versification options.
        SettingsSwitchRow(
            checked = state.showModuleVersificationWhereDiffers,
            label = stringResource(Res.string.checkbox_make_script_show_versification_where_differs),
            entryContext = entryContext,
            horizontalPadding = dialogHorizontalPadding(),
            onCheckedChange = { onEvent(WorkspaceSettingsUiEvent.ShowModuleVersificationWhereDiffersChanged(it)) },
        )
    }
}

@Composable
private fun SettingsOrderOfBooksContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val colors = LocalInterfaceStyleColors.current
    // Horizontal padding sits on the Column so the switch and the text below share one inset. That
    // is why this switch row, unlike the others, gets no horizontalPadding argument.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SettingsSwitchRow(
            checked = profilePrefs.bible.orderOfBooks.useModuleDefinedBooksOrder,
            label = stringResource(Res.string.radio_module_defined),
            entryContext = entryContext,
            onCheckedChange = { onEvent(WorkspaceSettingsUiEvent.ModuleDefinedBooksOrderChanged(it)) },
        )
        // Plain text with no click handler. It sends no event, and only the switch above changes
        // the setting.
        Text(
            text = stringResource(Res.string.workspace_settings_order_of_books_standard),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun SettingsCancelIndividualWordsSelectionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.cancelIndividualWordsSelectionModeAfterUsage,
        label = stringResource(Res.string.checkbox_cancel_individual_words_selection_mode_after_usage),
        entryContext = entryContext,
        horizontalPadding = dialogHorizontalPadding(),
        onCheckedChange = { onEvent(WorkspaceSettingsUiEvent.CancelIndividualWordsSelectionModeAfterUsageChanged(it)) },
    )
}

/**
 * Unlike the other entries this one is public and takes no profilePrefs. It shows no setting value
 * and only asks for the sharing settings to be opened.
 */
@Composable
fun SettingsOpenVersesSharingSettingsContent(
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    TextButton(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        onClick = { onEvent(WorkspaceSettingsUiEvent.OpenVersesSharingSettingsRequested) },
    ) {
        // fillMaxWidth plus TextAlign.Start keeps the label at the start edge instead of centred
        // inside the TextButton.
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_verse_copying_and_sharing)),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun SettingsCapitalizeSentencesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Same pattern as the other switches. The new checked value is forwarded unchanged in the
    // event.
    SettingsSwitchRow(
        checked = profilePrefs.bible.capitalizeSentences,
        label = stringResource(Res.string.checkbox_capitalize_sentences),
        entryContext = entryContext,
        horizontalPadding = dialogHorizontalPadding(),
        onCheckedChange = { onEvent(WorkspaceSettingsUiEvent.CapitalizeSentencesChanged(it)) },
    )
}
