package ua.fenvovan.mp.workspace.settings

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_ancillary_pitch
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_bible_pitch
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_pause_between_units
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_rate

/**
 * This is the only entry here without an entryContext, so its stepper gets no highlighted label.
 */
@Composable
internal fun SettingsSmoothScrollDurationContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SmoothScrollDurationStepper(
        valueMs = profilePrefs.bible.interaction.smoothScrollDurationMs,
        onValueChange = { onEvent(WorkspaceSettingsUiEvent.SmoothScrollDurationMsChanged(it)) },
    )
}

@Composable
internal fun SettingsTtsRateContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    TtsRateStepper(
        rate = profilePrefs.tts.rate,
        label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_rate)),
        onRateChange = { onEvent(WorkspaceSettingsUiEvent.TtsRateChanged(it)) },
    )
}

@Composable
internal fun SettingsTtsBiblePitchContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    TtsPitchStepper(
        pitch = profilePrefs.tts.biblePitch,
        label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_bible_pitch)),
        onPitchChange = { onEvent(WorkspaceSettingsUiEvent.TtsBiblePitchChanged(it)) },
    )
}

@Composable
internal fun SettingsTtsAncillaryPitchContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // This uses the same stepper as the Bible pitch but reads and writes the separate ancillary
    // pitch, so the two pitches are set independently.
    TtsPitchStepper(
        pitch = profilePrefs.tts.ancillaryPitch,
        label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_ancillary_pitch)),
        onPitchChange = { onEvent(WorkspaceSettingsUiEvent.TtsAncillaryPitchChanged(it)) },
    )
}

@Composable
internal fun SettingsTtsPauseBetweenUnitsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The stepper reports whole seconds while the preference is kept in milliseconds, so the value
    // is multiplied by 1,000 before the event is sent; 2 seconds is stored as 2000 ms.
    TtsPauseBetweenUnitsStepper(
        pauseMs = profilePrefs.tts.pauseBetweenUnitsMs,
        label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_pause_between_units)),
        onSecondsChange = { sec -> onEvent(WorkspaceSettingsUiEvent.TtsPauseBetweenUnitsChanged(sec * 1_000)) },
    )
}
