package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StyleTextStyle

/**
 * Zero spacing places the toggles edge to edge.
 */
private val FontControlGroupSpacing = 0.dp

@Composable
private fun AppearanceStyleFontSizeStepperRow(
    textStyle: StyleTextStyle,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    fontSizeLabel: String,
    typographyPreviewTarget: AppearanceStylePreviewTarget,
    stepperHeight: Dp,
) {
    // Steps of 0.5 stay within 8..72.
    AppearanceStyleCompactFloatStepper(
        value = textStyle.textSizeDp,
        onValueChange = { size ->
            onTextStyleChange(
                fontSizeLabel,
                textStyle.copy(textSizeDp = size),
            )
        },
        step = 0.5f,
        minValue = 8f,
        maxValue = 72f,
        // Whole sizes are shown without a fractional part.
        formatValue = { size ->
            if (size % 1f == 0f) {
                // For example, 14.0 is shown as "14" and 12.5 as "12.5".
                size.toInt().toString()
            } else {
                size.toString()
            }
        },
        previewTarget = typographyPreviewTarget,
        buttonHeight = stepperHeight,
    )
}

@Composable
private fun AppearanceStyleTypographyToggles(
    textStyle: StyleTextStyle,
    boldLabel: String,
    italicLabel: String,
    underlineLabel: String,
    showUnderlineControl: Boolean,
    typographyPreviewTarget: AppearanceStylePreviewTarget,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
) {
    // Every toggle has weight 1, so they split the row evenly: thirds with underline shown, halves
    // without it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(FontControlGroupSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        AppearanceStyleTypographyToggle(
            label = boldLabel,
            checked = textStyle.bold,
            modifier = Modifier.weight(1f),
            weight = FontWeight.Bold,
            previewTarget = typographyPreviewTarget,
            onToggle = { onTextStyleChange(boldLabel, textStyle.copy(bold = !textStyle.bold)) },
        )
        AppearanceStyleTypographyToggle(
            label = italicLabel,
            checked = textStyle.italic,
            modifier = Modifier.weight(1f),
            style = FontStyle.Italic,
            previewTarget = typographyPreviewTarget,
            onToggle = { onTextStyleChange(italicLabel, textStyle.copy(italic = !textStyle.italic)) },
        )
        if (showUnderlineControl) {
            AppearanceStyleTypographyToggle(
                label = underlineLabel,
                checked = textStyle.underline,
                modifier = Modifier.weight(1f),
                decoration = TextDecoration.Underline,
                previewTarget = typographyPreviewTarget,
                onToggle = { onTextStyleChange(underlineLabel, textStyle.copy(underline = !textStyle.underline)) },
            )
        }
    }
}

/**
 * Only the half being edited (day or night) is replaced; the other half keeps its current value.
 * The color editing mode is cleared only after onColorChange has run.
 */
private fun AppearanceStyleHeaderColorChange(
    color: DayNightColor,
    editingDay: Boolean,
    newHex: String,
    onColorChange: (DayNightColor) -> Unit,
    editingDayMode: MutableState<Boolean?>,
) {
    // The normalized hex, not the raw input, is what gets stored.
    val new = normalizeHexColor(newHex)
    val updated = if (editingDay) color.copy(day = new) else color.copy(night = new)
    onColorChange(updated)
    // Leaves the color editing mode.
    editingDayMode.value = null
}
