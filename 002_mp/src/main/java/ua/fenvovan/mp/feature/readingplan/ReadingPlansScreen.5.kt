package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_abbreviation_blank
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_abbreviation_invalid
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_abbreviation_taken
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_description_blank
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_duration
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_insufficient_verses
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_no_chapters
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_save_failed

// Integer stepper field with minus and plus buttons and an optional explanation below it.
@Composable
private fun EditorIntStepperField(
    label: String,
    value: Int,
    minValue: Int,
    maxValue: Int,
    enabled: Boolean,
    onValueChange: (Int) -> Unit,
    explanation: String? = null,
) {
    val valueText = value.toString()
    // The value is a key because the lambda captures it. Without it, a remembered lambda would
    // keep sending the same old value minus one. The result is clamped, so with minValue 1 a value
    // of 0 steps up to 1 rather than down.
    val onDecrement = remember(enabled, onValueChange, value, minValue) {
        { if (enabled) onValueChange((value - 1).coerceAtLeast(minValue)) }
    }
    // This is keyed the same way as the decrement. At maxValue the result stays at maxValue, and
    // the enabled check blocks the change even if the row calls this while disabled.
    val onIncrement = remember(enabled, onValueChange, value, maxValue) {
        { if (enabled) onValueChange((value + 1).coerceAtMost(maxValue)) }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        // The buttons are disabled at the bounds and whenever the field is disabled. The label
        // also greys out when the field is disabled.
        SettingStepperRow(
            valueText = valueText,
            onDecrement = onDecrement,
            onIncrement = onIncrement,
            canDecrement = enabled && value > minValue,
            canIncrement = enabled && value < maxValue,
            label = {
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = if (enabled) Color.Unspecified else interfaceStyleColors().ancillaryText,
                )
            },
        )
        // A null or blank explanation adds no Text, so no extra gap appears below the row.
        if (!explanation.isNullOrBlank()) {
            Text(
                text = explanation,
                style = MaterialTheme.typography.bodySmall,
                color = interfaceStyleColors().ancillaryText,
            )
        }
    }
}

/**
 * The when has no else branch, so any new validation error must be mapped to a string here or the
 * code stops compiling.
 */
private val ReadingPlansEditorValidationError.stringResource: StringResource
    get() = when (this) {
        ReadingPlansEditorValidationError.ABBREVIATION_BLANK -> Res.string.reading_plans_editor_error_abbreviation_blank
        ReadingPlansEditorValidationError.DESCRIPTION_BLANK -> Res.string.reading_plans_editor_error_description_blank
        ReadingPlansEditorValidationError.ABBREVIATION_INVALID -> Res.string.reading_plans_editor_error_abbreviation_invalid
        ReadingPlansEditorValidationError.ABBREVIATION_TAKEN -> Res.string.reading_plans_editor_error_abbreviation_taken
        ReadingPlansEditorValidationError.DURATION_TOO_SHORT -> Res.string.reading_plans_editor_error_duration
        ReadingPlansEditorValidationError.NO_CHAPTERS -> Res.string.reading_plans_editor_error_no_chapters
        ReadingPlansEditorValidationError.INSUFFICIENT_VERSES -> Res.string.reading_plans_editor_error_insufficient_verses
        ReadingPlansEditorValidationError.SAVE_FAILED -> Res.string.reading_plans_editor_error_save_failed
    }
