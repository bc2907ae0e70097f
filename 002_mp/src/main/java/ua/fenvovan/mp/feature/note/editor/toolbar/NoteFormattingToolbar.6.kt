package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.gesture.repeatingPress
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.domain.style.DayNightColor

@Composable
private fun FormatPopupStepButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    val interfaceColors = interfaceStyleColors()
    Box(
        modifier = Modifier
            .size(windowControlButtonWidthDp())
            .repeatingPress(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (enabled) interfaceColors.secondaryActionForeground else interfaceColors.ancillaryText,
        )
    }
}

@Composable
private fun FormatPopupMenuRow(label: String, selected: Boolean, onClick: () -> Unit, fontFamily: FontFamily? = null) {
    val interfaceColors = interfaceStyleColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .nonFocusableClickable(onClick = onClick)
            .background(if (selected) interfaceColors.selectionBackground else Color.Transparent)
            .padding(horizontal = UiDimensions.spaceSm, vertical = UiDimensions.spaceXs),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = interfaceColors.secondaryActionForeground,
            fontFamily = fontFamily,
        )
    }
}

// Palette entries are 1-based; 0 means no matching palette colour.
private fun colorIndexOf(argb: Int?, palette: List<DayNightColor>, useNightMode: Boolean): Int {
    // A null colour gives the same 0 as a colour not in the palette.
    if (argb == null) return 0
    // Alpha is masked off on both sides, so only RGB decides a match: 0x80FF0000 matches a palette
    // entry resolving to 0xFFFF0000. Entries are resolved for the current day/night mode, and the
    // first equal entry wins when colours repeat.
    val index = palette.indexOfFirst { (it.resolveArgb(useNightMode).toInt() and 0x00FFFFFF) == (argb and 0x00FFFFFF) }
    return if (index >= 0) index + 1 else 0
}
