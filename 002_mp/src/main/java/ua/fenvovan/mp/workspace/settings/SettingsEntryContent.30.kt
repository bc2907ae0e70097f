package ua.fenvovan.mp.workspace.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_screen_off_minutes
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_pause_between_units_seconds
import ua.fenvovan.mp.shared.generated.resources.label_smooth_scroll_duration
import ua.fenvovan.mp.shared.generated.resources.label_smooth_scroll_duration_ms

/**
 * Renders the automatic screen-off minutes as a stepper. The screen shows only the value passed in
 * and never changes it: each step is sent as an event, so the number moves only after the owner of
 * the settings state applies it and recomposes.
 */
@Composable
internal fun SettingsAutomaticScreenOffContent(
    automaticScreenOff: AutomaticScreenOff,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The minutes come from automaticScreenOff.minutesValue, so any limit on that value is kept by
    // AutomaticScreenOff or by the event handler, not by this row.
    AutomaticScreenOffMinutesStepper(
        minutes = automaticScreenOff.minutesValue,
        onMinutesChange = { value ->
            onEvent(WorkspaceSettingsUiEvent.AutomaticScreenOffMinutesChanged(value))
        },
    )
}

@Composable
private fun AutomaticScreenOffMinutesStepper(minutes: Int, onMinutesChange: (Int) -> Unit) {
    val colors = workspaceColors()
    // Modifier.weight is a Row or Column scope extension, so the label lambda must run with that
    // scope as its receiver. A weight of 1f lets the label fill the space left over by the stepper
    // controls.
    SettingStepperRow(
        value = minutes,
        onValueChange = onMinutesChange,
        label = {
            Text(
                text = stringResource(Res.string.label_screen_off_minutes),
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
    )
}

/**
 * The value is in milliseconds, and the suffix text next to it tells the user which unit they are
 * adjusting.
 */
@Composable
private fun SmoothScrollDurationStepper(valueMs: Int, onValueChange: (Int) -> Unit) {
    val colors = workspaceColors()
    SettingStepperRow(
        value = valueMs,
        onValueChange = onValueChange,
        label = {
            Text(
                text = stringResource(Res.string.label_smooth_scroll_duration),
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
        // Unit shown next to the stepper value
        valueSuffix = {
            Text(
                text = stringResource(Res.string.label_smooth_scroll_duration_ms),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.ancillaryText,
            )
        },
    )
}

/**
 * The rate is a Float, so this row and the pitch row take Float values while the other rows take
 * Int values.
 */
@Composable
private fun TtsRateStepper(rate: Float, label: AnnotatedString, onRateChange: (Float) -> Unit) {
    val colors = workspaceColors()
    SettingStepperRow(
        value = rate,
        onValueChange = onRateChange,
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
    )
}

@Composable
private fun TtsPitchStepper(pitch: Float, label: AnnotatedString, onPitchChange: (Float) -> Unit) {
    val colors = workspaceColors()
    SettingStepperRow(
        value = pitch,
        onValueChange = onPitchChange,
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
    )
}

/**
 * The label arrives already built as an AnnotatedString, so any styling inside it comes from the
 * caller.
 */
@Composable
private fun TtsPauseBetweenUnitsStepper(pauseMs: Int, label: AnnotatedString, onSecondsChange: (Int) -> Unit) {
    val colors = workspaceColors()
    SettingStepperRow(
        value = pauseMs,
        onValueChange = onSecondsChange,
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
        // Unit shown next to the stepper value
        valueSuffix = {
            Text(
                text = stringResource(Res.string.label_settings_tts_pause_between_units_seconds),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.ancillaryText,
            )
        },
    )
}

@Composable
private fun TtsAutoOffChaptersStepper(chapters: Int, label: AnnotatedString, onChaptersChange: (Int) -> Unit) {
    val colors = workspaceColors()
    SettingStepperRow(
        value = chapters,
        onValueChange = onChaptersChange,
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
    )
}

@Composable
private fun TtsAutoOffMinutesStepper(minutes: Int, label: AnnotatedString, onMinutesChange: (Int) -> Unit) {
    val colors = workspaceColors()
    SettingStepperRow(
        value = minutes,
        onValueChange = onMinutesChange,
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
    )
}
