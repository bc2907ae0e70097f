package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_font_label
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_text_size_label
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_typography_bold_toggle
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_typography_italic_toggle
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_typography_underline_toggle

private val TextStyleGroupTopSpacing: Dp = 8.dp

/**
 * Strokes a rounded rectangle shrunk by inset on every side. Reducing the corner radius by the
 * same inset keeps the curve concentric with the outer shape. The radius is clamped at zero, so an
 * inset past the corner gives square corners.
 */
private fun DrawScope.drawInsetStroke(
    color: Color,
    inset: Float,
    width: Float,
    cornerPx: Float,
) {
    // For example, a 100x40 area with inset 2 and cornerPx 12 draws a 96x36 rect at (2, 2) with
    // radius 10.
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - inset * 2, size.height - inset * 2),
        cornerRadius = CornerRadius((cornerPx - inset).coerceAtLeast(0f)),
        style = Stroke(width = width),
    )
}

@Composable
fun AppearanceStyleTextStyleEditor(
    label: String,
    textStyle: StyleTextStyle,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    modifier: Modifier = Modifier,
    showTypographyControls: Boolean = true,
    showColorEditor: Boolean = true,
    blinkTypographyControls: Boolean = true,
    previewTarget: AppearanceStylePreviewTarget? = null,
    showUnderlineControl: Boolean = false,
) {
    // The group gets extra top spacing only when the color header row is shown.
    val groupTopPadding =
        if (showColorEditor) TextStyleGroupTopSpacing else 0.dp

    Column(
        modifier = modifier.fillMaxWidth().padding(top = groupTopPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showColorEditor) {
            AppearanceStyleTextStyleHeaderRow(
                label = label,
                color = textStyle.color,
                mode = previewAppearanceMode,
                onColorChange = { updated ->
                    onTextStyleChange(label, textStyle.withColor(updated))
                },
                modifier = if (showTypographyControls) {
                    Modifier
                } else {
                    // Without typography controls the header row is the whole group, so it alone
                    // must meet the minimum touch target height.
                    Modifier.heightIn(min = UiDimensions.minimumTouchTargetSize)
                },
                previewTarget = previewTarget,
            )
        }

        if (showTypographyControls) {
            // Each label is shown on its control and is also the first argument of
            // onTextStyleChange, which tells the caller which control changed.
            val fontSizeLabel = stringResource(Res.string.appearance_style_edit_text_size_label)
            val fontLabel = stringResource(Res.string.appearance_style_edit_font_label)
            val boldLabel = stringResource(Res.string.appearance_style_edit_typography_bold_toggle)
            val italicLabel = stringResource(Res.string.appearance_style_edit_typography_italic_toggle)
            val underlineLabel = stringResource(Res.string.appearance_style_edit_typography_underline_toggle)
            // When blinking is off, only the header row gets previewTarget and the typography
            // controls get null.
            val typographyPreviewTarget =
                if (blinkTypographyControls) previewTarget else null
            // The size control's previewHeight is computed from the interface search text style
            // and the combo-box content padding.
            val stepperHeight =
                rememberCompactSearchFieldHeight(
                    textStyle = rememberInterfaceSearchTextStyle(),
                    contentPadding = UiDimensions.comboBoxFieldContentPadding,
                )

            // Every callback copies the current textStyle with one field replaced, so an edit
            // keeps the other fields at this composition's values.
            AppearanceStyleFontRowLayout(
                fontRow = { ComboBoxValue(
            label = fontLabel,
            value = textStyle.face,
            onValueChange = { onTextStyleChange(fontLabel, textStyle.withFace(it)) },
            options = availableFonts,
            previewTarget = typographyPreviewTarget,
        ) },
                fontSize = { AppearanceStyleFontSizeControl(
            label = fontSizeLabel,
            value = textStyle.size,
            onValueChange = { onTextStyleChange(fontSizeLabel, textStyle.withSize(it)) },
            previewTarget = typographyPreviewTarget,
            previewHeight = stepperHeight,
        ) },
                typography = { AppearanceStyleTypographyToggles(
            bold = textStyle.bold,
            italic = textStyle.italic,
            underline = textStyle.underline,
            showUnderlineControl = showUnderlineControl,
            onBoldChange = { onTextStyleChange(boldLabel, textStyle.withBold(it)) },
            onItalicChange = { onTextStyleChange(italicLabel, textStyle.withItalic(it)) },
            onUnderlineChange = { onTextStyleChange(underlineLabel, textStyle.withUnderline(it)) },
            boldLabel = boldLabel,
            italicLabel = italicLabel,
            underlineLabel = underlineLabel,
            previewTarget = typographyPreviewTarget,
        ) },
            )
        }
    }
}
