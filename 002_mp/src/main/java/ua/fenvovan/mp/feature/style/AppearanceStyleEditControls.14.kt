package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StyleTextStyle

private fun appearanceStyleSingleColorRowCommit(
    onColorChange: (String) -> Unit,
    setEditing: (Boolean) -> Unit,
    value: String,
) {
    // The value is normalized before it is reported, and editing closes only afterwards.
    onColorChange(normalizeHexColor(value))
    setEditing(false)
}

@Composable
private fun RowScope.AppearanceStyleFloatValueRowContent(
    label: String,
    previewTarget: AppearanceStylePreviewTarget?,
    description: String?,
    colors: InterfaceStyleColors,
) {
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
    ) {
        AppearanceStyleSettingLabel(label, previewTarget = previewTarget)
        description?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = colors.ancillaryText,
            )
        }
    }
}

/**
 * Float.toString gives "1.0" for 1f, never "1".
 */
private fun appearanceStyleFloatValueRowFormat(value: Float) = value.toString()

private fun appearanceStyleBooleanRowChange(
    previewTarget: AppearanceStylePreviewTarget?,
    onBlink: AppearanceStylePreviewController?,
    onCheckedChange: (Boolean) -> Unit,
    checked: Boolean,
) {
    // The blink is skipped if either the target or the controller is null, but the change is still
    // forwarded.
    previewTarget?.let { target -> onBlink?.requestBlink(target) }
    onCheckedChange(checked)
}

@Composable
private fun AppearanceStyleBooleanRowCheckbox(
    checked: Boolean,
    checkboxColors: CheckboxColors,
) {
    // With onCheckedChange set to null the Checkbox only displays the state and handles no clicks
    // itself, so toggling has to come from elsewhere.
    Checkbox(checked = checked, onCheckedChange = null, colors = checkboxColors)
}

private fun <T> appearanceStyleRadioGroupRowSelect(
    previewTarget: AppearanceStylePreviewTarget?,
    onBlink: AppearanceStylePreviewController?,
    onSelected: (T) -> Unit,
    selected: T,
) {
    // The blink is skipped if either the target or the controller is null, but the selection is
    // still forwarded.
    previewTarget?.let { target -> onBlink?.requestBlink(target) }
    onSelected(selected)
}

private fun appearanceStyleColorSwatchSemantics(contentDescription: String, selected: Boolean): SemanticsPropertyReceiver.() -> Unit = {
    this.contentDescription = contentDescription
    this.selected = selected
}

private val ColorSwatchFrameWidth: Dp = 2.dp

private fun ContentDrawScope.contrastColorChipDraw(corner: Dp, displayColor: Color) {
    val radius = corner.toPx()
    drawRoundRect(color = displayColor, cornerRadius = CornerRadius(radius))
    // Half of ColorSwatchFrameWidth is split into two bands. At density 2 this gives frame = 2px,
    // with strokes at insets 1px and 3px.
    val frame = (ColorSwatchFrameWidth / 2).toPx()
    // A black outer band and a white inner band, so the frame stays visible on any fill colour.
    drawInsetStroke(Color.Black, inset = frame / 2, width = frame, cornerPx = radius)
    drawInsetStroke(Color.White, inset = frame * 1.5f, width = frame, cornerPx = radius)
}

private fun appearanceStyleTextStyleEditorDayNightChange(
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    label: String,
    style: StyleTextStyle,
    updated: DayNightColor,
) {
    onTextStyleChange(
        label,
        style.copy(color = updated),
    )
}

@Composable
private fun AppearanceStyleTextStyleEditorFonts(
    style: StyleTextStyle,
    fonts: List<String>,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    label: String,
    previewTarget: AppearanceStylePreviewTarget?,
) {
    // Keyed on style as well, so the lambda never copies a stale style and wipes out newer edits
    // to its other fields.
    val changeFont = remember(onTextStyleChange, label, style) {
        { newName: String -> onTextStyleChange(label, style.copy(fontName = newName)) }
    }
    AppearanceStyleFontDropdown(
        style = style,
        fonts = fonts,
        onFontChange = changeFont,
        modifier = Modifier.fillMaxWidth(),
        previewTarget = previewTarget,
    )
}

private fun appearanceStyleTextStyleEditorSizeChange(
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    sizeLabel: String,
    style: StyleTextStyle,
    value: Float,
) {
    // The change is reported under sizeLabel, not the style's own label. Only fontSize is
    // replaced.
    onTextStyleChange(
        sizeLabel,
        style.copy(fontSize = value),
    )
}
