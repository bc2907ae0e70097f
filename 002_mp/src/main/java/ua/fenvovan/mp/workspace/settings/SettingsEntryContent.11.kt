package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_chapters
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_chapters_always
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_in_minutes
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_intro
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_minutes

// Text-to-speech auto-off section: an intro, then a switch and a stepper each for the
// chapter-based and the time-based auto-off.
@Composable
fun SettingsTtsAutoOffContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    val colors = interfaceStyleColors()
    // Every control reads from this one snapshot. Nothing is held locally, so a toggle or step
    // shows its new value only after the event yields a new profilePrefs.
    val tts = profilePrefs.tts
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)
    ) {
        // The intro gets the same horizontal padding as the switch rows' content, so its text
        // lines up with their labels.
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_intro)),
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall
        )
        // remember(onEvent) keeps the same callback instance across recompositions, so the row
        // sees an unchanged parameter; a new lambda is built only when onEvent itself changes.
        SettingsSwitchRow(
            checked = tts.autoOffNumChaptersAlways,
            onCheckedChange = remember(onEvent) {
                { checked: Boolean ->
                    onEvent(WorkspaceSettingsUiEvent.ProfilePreferenceChanged(PreferenceChange.AutoOffNumChaptersAlways(checked)))
                }
            },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
        ) {
            Text(
                text = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_chapters_always)),
                color = colors.text
            )
        }
        // Setting the chapter count also clears the "always" flag of the switch above.
        TtsAutoOffChaptersStepper(
            chapters = tts.autoOffNumChapters,
            label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_chapters)),
            onChaptersChange = remember(onEvent) {
                { chapters: Int ->
                    onEvent(
                        WorkspaceSettingsUiEvent.ProfilePreferenceChanged(
                            PreferenceChange.AutoOffNumChaptersAlwaysAndChapters(
                                alwaysChapters = false,
                                chapters = chapters
                            )
                        )
                    )
                }
            }
        )
        // This switch is sent as a separate preference from the minute count below.
        SettingsSwitchRow(
            checked = tts.autoOffInMinutes,
            onCheckedChange = remember(onEvent) {
                { checked: Boolean ->
                    onEvent(WorkspaceSettingsUiEvent.ProfilePreferenceChanged(PreferenceChange.AutoOffInMinutes(checked)))
                }
            },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
        ) {
            Text(
                text = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_in_minutes)),
                color = colors.text
            )
        }
        // Unlike the chapter stepper, a new minute count is sent on its own and leaves the
        // time-based switch as it is.
        TtsAutoOffMinutesStepper(
            minutes = tts.autoOffMinutes,
            label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_minutes)),
            onMinutesChange = remember(onEvent) {
                { minutes: Int -> onEvent(WorkspaceSettingsUiEvent.ProfilePreferenceChanged(PreferenceChange.AutoOffMinutes(minutes))) }
            }
        )
    }
}
