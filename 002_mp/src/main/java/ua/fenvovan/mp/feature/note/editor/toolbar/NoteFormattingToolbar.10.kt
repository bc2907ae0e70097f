package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexDropdown
import ua.fenvovan.mp.common.ui.control.dayNightColorIndexTwoDigitLabelWidth
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.style.DayNightColor

// Content of the font size row: - / + steppers around the current size.
// Each tap moves the size by one within 8..72; a size equal to the base size
// is applied as null.
@Composable
private fun RowScope.NoteFontSizeRowContent(
    fontSizePxState: MutableState<Int>,
    onApplyFontSizePx: (Int?) -> Unit,
    baseSize: Int,
    menuColors: InterfaceStyleColors,
) {
    // Writing through this delegate updates the caller's state, so the shown size stays in step
    // with what was applied.
    var fontSizePx by fontSizePxState
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button is disabled at 8, and the clamp also keeps the size from going below 8. For
        // example, with base 14, stepping from 15 to 14 applies null rather than 14.
        FormatPopupStepButton(
            label = "\u2212",
            onClick = {
                val next = (fontSizePx - 1).coerceAtLeast(8)
                fontSizePx = next
                onApplyFontSizePx(next.takeIf { it != baseSize })
            },
            enabled = fontSizePx > 8,
        )
        // The minimum width keeps the steppers from shifting when the size goes from one digit to
        // two.
        Text(
            text = fontSizePx.toString(),
            modifier = Modifier.widthIn(min = 28.dp),
            color = menuColors.foreground,
        )
        // The button is disabled at 72, and the clamp also keeps the size from going above 72.
        FormatPopupStepButton(
            label = "+",
            onClick = {
                val next = (fontSizePx + 1).coerceAtMost(72)
                fontSizePx = next
                onApplyFontSizePx(next.takeIf { it != baseSize })
            },
            enabled = fontSizePx < 72,
        )
    }
}

// Content of the font colour row. The colour index is 1-based; 0 means no colour.
@Composable
private fun RowScope.NoteFontColorRowContent(
    underlineColors: List<DayNightColor>,
    colorIndex: Int,
    onApplyFontColor: (Int) -> Unit,
    useNightMode: Boolean,
    anchorPosition: InterfaceDropdownAnchorPosition,
) {
    // A 1-based index of 0 maps to no selection. The callback receives the ARGB colour resolved
    // for the current day/night mode, not the index.
    DayNightColorIndexDropdown(
        labelWidth = dayNightColorIndexTwoDigitLabelWidth,
        maxIndex = 99,
        colors = underlineColors,
        selectedIndex = colorIndex.takeIf { it > 0 }?.let { it - 1 },
        onSelect = { index ->
            onApplyFontColor(underlineColors[index].resolveArgb(useNightMode).toInt())
        },
        anchorPosition = anchorPosition,
        showNoneItem = false,
    )
}
