package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_automatic_screen_off
import ua.fenvovan.mp.shared.generated.resources.label_milliseconds
import ua.fenvovan.mp.shared.generated.resources.label_never
import ua.fenvovan.mp.shared.generated.resources.label_smooth_scroll_duration

/**
 * Offers 1 to 30 minutes, with 31 as the top step meaning no automatic screen off.
 */
@Composable
private fun AutomaticScreenOffMinutesStepper(
    minutes: Int,
    onMinutesChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // 31 minutes and above means "never"
    val safeMinutes = minutes.coerceIn(1, 31)
    val neverLabel = stringResource(Res.string.label_never)

    // Steps start from the clamped value, so a stored 0 displays as 1, and a stored 45 shows the
    // never label and decrements to 30.
    SettingStepperRow(
        value = if (safeMinutes >= 31) neverLabel else safeMinutes.toString(),
        onDecrement = {
            onMinutesChange(
                (safeMinutes - 1)
                    .coerceAtLeast(1)
            )
        },
        onIncrement = {
            onMinutesChange(
                (safeMinutes + 1)
                    .coerceAtMost(31)
            )
        },
        decrementEnabled = safeMinutes > 1,
        incrementEnabled = safeMinutes < 31,
        modifier = Modifier
            .padding(horizontal = dialogHorizontalPadding())
            .padding(start = UiDimensions.settingsBinaryControlLabelInset),
        label = {
            Text(
                text = stringResource(Res.string.label_automatic_screen_off),
                color = colors.text,
                modifier = Modifier.weight(1f),
            )
        },
        valueTextStyle = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun SmoothScrollDurationStepper(
    valueMs: Int,
    onValueChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Clamping first keeps the rounding inside 0..2000: 1974 snaps to 1950, while 1975 and
    // anything above 2000 end at the 2000 cap.
    val safeValue = valueMs.coerceIn(0, 2000)
    // Round to the nearest 50 ms step
    val snappedValue = (((safeValue + 25) / 50) * 50)
        .coerceIn(0, 2000)

    // Steps start from the snapped value, so a stored 130 displays as 150 and decrements to 100;
    // every emitted value lands on the 50 ms grid.
    SettingStepperRow(
        value = snappedValue.toString(),
        onDecrement = {
            onValueChange(
                (snappedValue - 50).coerceAtLeast(0)
            )
        },
        onIncrement = {
            onValueChange(
                (snappedValue + 50).coerceAtMost(2000)
            )
        },
        decrementEnabled = snappedValue > 0,
        incrementEnabled = snappedValue < 2000,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        label = {
            Text(
                text = stringResource(Res.string.label_smooth_scroll_duration),
                color = colors.text,
                modifier = Modifier.weight(1f),
            )
        },
        valueSuffix = {
            Text(
                text = stringResource(Res.string.label_milliseconds),
                color = colors.text,
            )
        },
        valueTextStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * The label is passed in so the caller supplies the annotated text.
 */
@Composable
private fun TtsRateStepper(
    rate: Float,
    label: AnnotatedString,
    onRateChange: (Float) -> Unit,
) {
    val colors = interfaceStyleColors()
    // 0.05f has no exact binary form, so repeated steps drift slightly. The enable checks compare
    // the raw float, and the coerce calls keep any overshoot within 0.05..4.0.
    val safe = rate.coerceIn(0.05f, 4.0f)
    SettingStepperRow(
        value = formatTtsDecimal(safe, 2),
        onDecrement = { onRateChange((safe - 0.05f).coerceAtLeast(0.05f)) },
        onIncrement = { onRateChange((safe + 0.05f).coerceAtMost(4.0f)) },
        decrementEnabled = safe > 0.05f,
        incrementEnabled = safe < 4.0f,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        label = {
            Text(
                text = label,
                color = colors.text,
                modifier = Modifier.weight(1f),
            )
        },
        valueTextStyle = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun TtsPitchStepper(
    pitch: Float,
    label: AnnotatedString,
    onPitchChange: (Float) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Same pattern as the rate stepper, over 0.5..2.0 in 0.1 steps, with the same float drift.
    val safe = pitch.coerceIn(0.5f, 2.0f)
    SettingStepperRow(
        value = formatTtsDecimal(safe, 1),
        onDecrement = { onPitchChange((safe - 0.1f).coerceAtLeast(0.5f)) },
        onIncrement = { onPitchChange((safe + 0.1f).coerceAtMost(2.0f)) },
        decrementEnabled = safe > 0.5f,
        incrementEnabled = safe < 2.0f,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        label = {
            Text(
                text = label,
                color = colors.text,
                modifier = Modifier.weight(1f),
            )
        },
        valueTextStyle = MaterialTheme.typography.bodyLarge,
    )
}
