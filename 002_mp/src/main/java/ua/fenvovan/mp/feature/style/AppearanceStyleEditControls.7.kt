package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.style.DayNightColor

@Composable
fun <T> AppearanceStyleRadioGroupRow(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    val previewController = LocalAppearanceStylePreviewController.current
    // selectableGroup groups the radio rows for accessibility.
    Column(
        modifier = modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.SpaceXs),
    ) {
        AppearanceStyleSettingLabel(label, Modifier.fillMaxWidth(), previewTarget = previewTarget)
        // Rows are marked selected by equality with selected, so duplicate values show several
        // rows selected, and a selected value absent from options shows none.
        options.forEach { (value, optionLabel) ->
            val isSelected = selected == value
            // Keyed on every captured input so the click lambda stays the same object across
            // recompositions, yet is rebuilt when the target, callback, controller or value
            // changes instead of calling a stale one.
            val onClick =
                remember(previewTarget, onSelected, previewController, value) {
                    { selectRadioOption(previewTarget, onSelected, value, previewController) }
                }
            SettingsRadioRow(selected = isSelected, label = optionLabel, onClick = onClick)
        }
    }
}

@Composable
private fun AppearanceStyleColorSwatch(
    colorHex: String,
    emphasized: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An unparsable color falls back to the separator color.
    val color =
        runCatching { DayNightColor.parseColorArgb(colorHex).toComposeColorFromArgb() }
            .getOrElse { interfaceStyleColors().separator }
    // Clip comes before clickable so the press indication stays inside the rounded corners.
    Box(
        modifier =
            modifier
                .semantics { colorSwatchSemantics(contentDescription, emphasized, this) }
                .size(ColorSwatchSize)
                .clip(RoundedCornerShape(ColorSwatchCorner))
                .clickable(onClick = onClick)
                .contrastColorChip(color, ColorSwatchCorner),
    )
}

fun Modifier.contrastColorChip(fill: Color, corner: Dp): Modifier =
    drawWithContent {
        contrastColorChipDraw(corner, fill, this)
    }
