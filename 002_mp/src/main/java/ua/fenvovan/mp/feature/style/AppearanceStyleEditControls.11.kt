package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.style.UiDimensions

@Composable
private fun AppearanceStyleCompactFloatStepper(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    step: Float = 1f,
    minValue: Float = 0f,
    maxValue: Float = 100f,
    formatValue: (Float) -> String = remember { { currentValue -> formatCompactFloat(currentValue) } },
    previewTarget: AppearanceStylePreviewTarget? = null,
    buttonHeight: Dp = UiDimensions.minimumTouchTargetSize,
) {
    val previewController = LocalAppearanceStylePreviewController.current
    val valueStyle = MaterialTheme.typography.bodyMedium
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Fixed width wide enough for a typical compact value, so the layout doesn't jump while stepping.
    val valueWidth = remember(valueStyle, density, textMeasurer) {
        with(density) {
            textMeasurer.measure(text = "00.0", style = valueStyle).size.width.toDp()
        }
    }
    // Without a preview target the value text is not clickable at all.
    val valueBlinkModifier = previewTarget
        ?.let { target ->
            val valueInteractionSource = remember { MutableInteractionSource() }
            val onValueBlink = remember(previewController, target) {
                {
                    previewController?.requestBlink(target)
                    // The explicit Unit keeps the lambda typed as () -> Unit, whatever the safe
                    // call yields.
                    Unit
                }
            }
            // Tapping the value makes the preview blink its target, with no ripple; the tap is
            // disabled when no preview controller is provided.
            Modifier.clickable(
                interactionSource = valueInteractionSource,
                indication = null,
                enabled = previewController != null,
                onClick = onValueBlink,
            )
        }
        ?: Modifier
    // Both callbacks are rebuilt whenever the value or bounds change, so each press steps from the
    // value currently shown rather than a stale one.
    StepperValueControls(
        value = formatValue(value),
        onDecrement = remember(onValueChange, value, step, minValue, maxValue) {
            { onValueChange(AppearanceStyleFloatStep.nextValue(value, step, increase = false, minValue, maxValue)); Unit }
        },
        onIncrement = remember(onValueChange, value, step, minValue, maxValue) {
            { onValueChange(AppearanceStyleFloatStep.nextValue(value, step, increase = true, minValue, maxValue)); Unit }
        },
        decrementEnabled = value > minValue,
        incrementEnabled = value < maxValue,
        modifier = modifier.heightIn(min = buttonHeight),
        valueModifier = Modifier
            .width(valueWidth)
            .then(valueBlinkModifier),
        valueStyle = valueStyle.copy(textAlign = TextAlign.Center),
        buttonHeight = buttonHeight,
        gap = UiDimensions.spaceSm,
    )
}

@Composable
private fun AppearanceStyleDimenStepper(
    value: Int,
    scale: Int,
    dimensions: AppearanceStyleSliderDimensions,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    step: Int = 1,
    minValue: Int = dimensions.minValue,
    maxValue: Int = dimensions.maxValue,
    buttonHeight: Dp = UiDimensions.minimumTouchTargetSize,
) {
    // The stored value is a scaled integer; the stepper works on this decoded float and every
    // change is encoded back before it reaches the caller.
    val displayedValue = AppearanceStyleValueCodec.fromScaledInt(value, scale, dimensions)

    // Step and bounds are in displayed units, and this stepper always blinks the dimension
    // preview.
    AppearanceStyleCompactFloatStepper(
        value = displayedValue,
        onValueChange = { updatedValue ->
            onValueChange(AppearanceStyleValueCodec.toScaledInt(updatedValue, scale, dimensions))
        },
        step = step.toFloat(),
        minValue = minValue.toFloat(),
        maxValue = maxValue.toFloat(),
        formatValue = { currentValue -> formatCompactFloat(currentValue) },
        previewTarget = AppearanceStylePreviewTarget.DIMEN,
        modifier = modifier,
        buttonHeight = buttonHeight,
    )
}

@Composable
private fun AppearanceStyleTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    BaseOutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        modifier = modifier,
    )
}

@Composable
private fun AppearanceStyleNumberTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
) {
    // Autocorrect and capitalization are off so typed numbers reach the field unaltered.
    AppearanceStyleTextField(
        label = label,
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            autoCorrectEnabled = false,
            capitalization = KeyboardCapitalization.None,
        ),
    )
}

private fun formatCompactFloat(value: Float): String {
    // Keeps one decimal place, e.g. 12.345 becomes 123.45, rounds to 123, then 12.3; whole values
    // still print a fraction, so 2 shows as "2.0".
    val rounded = (value * 10f).roundToInt() / 10f
    return rounded.toString()
}
