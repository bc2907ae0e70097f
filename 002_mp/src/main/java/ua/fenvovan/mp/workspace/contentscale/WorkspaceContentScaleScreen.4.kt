package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.graphics.ensureReadableOn
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StyleTextStyle

private val ContentScaleSliderRowHeight = 44.dp

/**
 * M3 Slider з тією самою фізикою (drag/touch), але з візуалом у chrome-style.
 */
@Composable
private fun CompactContentScaleSlider(
    percentage: Int,
    onPercentageChange: (Int) -> Unit,
) {
    val chromeColors = interfaceStyleColors()
    // Remembered so the same interaction source survives recomposition while a drag is in
    // progress.
    val interactionSource = remember { MutableInteractionSource() }
    // The custom thumb below reads thumbColor from here, so it stays in step with the active
    // track.
    val sliderColors = SliderDefaults.colors(
        thumbColor = chromeColors.foreground,
        activeTrackColor = chromeColors.foreground,
        inactiveTrackColor = chromeColors.separator,
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ContentScaleSliderRowHeight),
        contentAlignment = Alignment.Center,
    ) {
        // Drags report floats in the range 10..500, which are rounded before the callback, so a
        // drag position of 123.6 arrives as 124. The custom thumb and track replace the default
        // look but keep the default drag and touch behaviour.
        Slider(
            modifier = Modifier
                .fillMaxWidth()
                .height(ContentScaleSliderRowHeight),
            value = percentage.toFloat(),
            onValueChange = { onPercentageChange(it.roundToInt()) },
            valueRange = 10f..500f,
            interactionSource = interactionSource,
            colors = sliderColors,
            thumb = {
                Box(
                modifier = Modifier
                    .size(width = 12.dp, height = 26.dp)
                    .background(
                        color = sliderColors.thumbColor,
                        shape = RoundedCornerShape(3.dp),
                    ),
                )
            },
            track = { sliderState ->
                SliderDefaults.Track(
                    sliderState = sliderState,
                    colors = sliderColors,
                    modifier = Modifier.height(3.dp),
                    thumbTrackGapSize = 0.dp,
                    trackInsideCornerSize = 0.dp,
                    drawStopIndicator = null,
                    drawTick = { _, _ -> },
                )
            },
        )
    }
}

/**
 * Previews body text at the chosen percentage, using the body style's weight and slant.
 */
@Composable
private fun ContentScaleSampleText(
    text: String,
    percentage: Int,
    bodyTextStyle: StyleTextStyle,
    modifier: Modifier = Modifier,
) {
    val chromeColors = interfaceStyleColors()
    val isNightMode = useAppearanceNightMode()
    val fontSizeMultiplier = WorkspaceContentScale.multiplier(percentage)
    // The sample is drawn on the chrome panel rather than the text background, so the body color
    // is adjusted to stay readable against that panel.
    val textColor = bodyTextStyle.color.resolveComposeColor(isNightMode)
        .ensureReadableOn(chromeColors.panelBackground)
    // The body text size in dp is scaled by the percentage multiplier before conversion, so the
    // sample matches what content will look like at that scale.
    val scaledTextSizeSp = styleFontSize(
        density = LocalDensity.current,
        textSizeDp = bodyTextStyle.textSizeDp * fontSizeMultiplier,
    )
    // Kept to one clipped line without wrapping, so large percentages cut the sample off at the
    // edge instead of making the row taller.
    Text(
        text = text,
        modifier = modifier,
        maxLines = 1,
        overflow = TextOverflow.Clip,
        softWrap = false,
        style = MaterialTheme.typography.bodyMedium.copy(
            color = textColor,
            fontSize = scaledTextSizeSp,
            fontWeight = if (bodyTextStyle.bold) FontWeight.Bold else FontWeight.Normal,
            fontStyle = if (bodyTextStyle.italic) FontStyle.Italic else FontStyle.Normal,
            fontFamily = FontFamily.SansSerif,
        ),
    )
}

private fun DayNightColor.resolveComposeColor(isNight: Boolean) =
    toComposeColorFromArgb(resolveArgb(isNight))
