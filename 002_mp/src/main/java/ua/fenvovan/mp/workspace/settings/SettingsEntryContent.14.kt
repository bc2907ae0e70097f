package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_add_share
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_all
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_copy
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_dictionaries
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_highlight_control_colored
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_highlight_control_palette
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_none
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_notes
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_select
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_switch_translations
import ua.fenvovan.mp.shared.generated.resources.check_box_auto_mark_selected_dictionary_as_preferred
import ua.fenvovan.mp.shared.generated.resources.check_box_auto_mark_selected_dictionary_as_preferred_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_show_copy_tapped_word
import ua.fenvovan.mp.shared.generated.resources.settings_balloon_control_buttons_ancillary
import ua.fenvovan.mp.shared.generated.resources.settings_label_balloon_control_buttons

/**
 * Settings entry for which buttons the balloon toolbar shows. Each row reads its selected state
 * from profilePrefs, not from local state, so a row changes only after onEvent updates the prefs
 * and the screen recomposes.
 */
@Composable
fun SettingsBalloonShowControlButtonsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the group label goes through highlightedLabel. The option titles are shown as plain
        // strings.
        SettingsLabeledRadioGroup(
            label = entryContext.highlightedLabel(stringResource(Res.string.settings_label_balloon_control_buttons)),
        ) {
            // NONE and ALL are presets applied through applyTo. All the other rows flip a single
            // flag, so this group is not a true radio group and several rows can be selected at
            // once.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_none),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.none,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        balloonControlButtons = SettingsBalloonShowControlButtonsChoice.NONE.applyTo(selected)
                    })
                },
            )
            // Applied the same way as NONE. Its selected state comes from the all flag, not from
            // checking every other row.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_all),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.all,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        balloonControlButtons = SettingsBalloonShowControlButtonsChoice.ALL.applyTo(selected)
                    })
                },
            )
            // Each toggle row inverts only its own flag and keeps the rest. Tapping a row twice
            // brings the flags back to where they were.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_add_share),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.addShare,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(addShare = !addShare)
                    })
                },
            )
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_switch_translations),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.switchTranslations,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(switchTranslations = !switchTranslations)
                    })
                },
            )
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_notes),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.notes,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(notes = !notes)
                    })
                },
            )
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_highlight_control_colored),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.highlightControlColored,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(highlightControlColored = !highlightControlColored)
                    })
                },
            )
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_highlight_control_palette),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.highlightControlPalette,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(highlightControlPalette = !highlightControlPalette)
                    })
                },
            )
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_dictionaries),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.dictionaries,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(dictionaries = !dictionaries)
                    })
                },
            )
            // In copy(copy = !copy), the argument name is the copy flag and !copy reads the
            // receiver's property. The outer call is still the data-class copy.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_copy),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.copy,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(copy = !copy)
                    })
                },
            )
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_select),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.select,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(select = !select)
                    })
                },
            )
        }
        // This text sits outside the group, so it shows once below all the rows. It uses the
        // dialog's horizontal padding to line up with the group.
        Text(
            text = stringResource(Res.string.settings_balloon_control_buttons_ancillary),
            style = MaterialTheme.typography.bodySmall,
            color = colors.ancillaryText,
            modifier = Modifier.padding(
                start = dialogHorizontalPadding(),
                top = UiDimensions.spaceSm,
                end = dialogHorizontalPadding(),
            ),
        )
    }
}

/**
 * Switch entry for auto-marking the selected dictionary as preferred. The checked state comes from
 * profilePrefs.dictionary, and a change is sent as an event without updating anything locally.
 */
@Composable
fun SettingsAutoMarkSelectedDictionaryAsPreferredContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Unlike the clipboard entry below, this switch has explanatory ancillary text under its
    // title.
    SettingsSwitchRow(
        checked = profilePrefs.dictionary.autoMarkingSelectedAsPreferred,
        title = entryContext.highlightedLabel(stringResource(Res.string.check_box_auto_mark_selected_dictionary_as_preferred)),
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        ancillaryText = stringResource(Res.string.check_box_auto_mark_selected_dictionary_as_preferred_ancillary),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.SetAutoMarkSelectedDictionaryAsPreferred(checked))
        },
    )
}

/**
 * Switch entry for copying a tapped word to the clipboard. It shows the title only, with no
 * ancillary text, and every change goes through onEvent.
 */
@Composable
fun SettingsCopyTappedWordToClipboardContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.dictionary.copyingTappedWordToClipboard,
        title = entryContext.highlightedLabel(stringResource(Res.string.check_box_show_copy_tapped_word)),
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.SetCopyTappedWordToClipboard(checked))
        },
    )
}
