package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Stepper row for a float style value. Tapping the row, or stepping the value,
 * makes the preview blink the given [previewTarget].
 */
@Composable
internal fun AppearanceStyleFloatValueRow(
  label: String,
  value: Float,
  onValueChange: (Float) -> Unit,
  modifier: Modifier = Modifier,
  description: String? = null,
  step: Float = 1f,
  minValue: Float = 0f,
  maxValue: Float = 100f,
  formatValue: (Float) -> String = { value -> value.toInt().toString() },
  previewTarget: AppearanceStylePreviewTarget? = null,
) {
  val previewController = LocalAppearanceStylePreviewController.current
  val colors = interfaceStyleColors()
  // The default formatter truncates toward zero, so 12.7 shows as "12" and -0.5 as "0".
  val currentValue = formatValue(value)
  // Strict comparisons: a value sitting exactly on a bound disables that direction's step button.
  val canDecrease = value > minValue
  val canIncrease = value < maxValue
  // Only rows with a preview target get a tap handler, with no ripple shown. The handler is
  // disabled when no preview controller is provided.
  val rowManipulationStyle =
    previewTarget?.let { target ->
      Modifier.clickable(
        indication = null,
        interactionSource = remember { MutableInteractionSource() },
        enabled = previewController != null,
      ) {
        previewController?.requestBlink(target)
      }
    } ?: Modifier

  // Each step reports the new value before requesting the blink, so both step directions also
  // blink the preview target.
  SettingStepperRow(
    value = currentValue,
    canDecrease = canDecrease,
    canIncrease = canIncrease,
    onIncrease =
      {
        onValueChange(
          AppearanceStyleFloatStep.nextValue(
            value,
            step,
            true,
            minValue,
            maxValue,
          ),
        )
        previewTarget?.let { target -> previewController?.requestBlink(target) }
      },
    onDecrease =
      {
        onValueChange(
          AppearanceStyleFloatStep.nextValue(
            value,
            step,
            false,
            minValue,
            maxValue,
          ),
        )
        previewTarget?.let { target -> previewController?.requestBlink(target) }
      },
    modifier = modifier,
    label =
      {
        Column(modifier = Modifier.weight(1f)) {
          Text(text = label, style = MaterialTheme.typography.bodyLarge)
          // The muted second line appears only when a description is given.
          description?.let {
            Text(text = it, color = colors.mutedText, style = MaterialTheme.typography.bodyMedium)
          }
        }
      },
    manipulationStyle = rowManipulationStyle,
  )
}
