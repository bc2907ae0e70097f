package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle
import ua.fenvovan.mp.domain.style.DayNightColor

// Content of the font format popup: font family, font size and font colour rows,
// each with a button that clears the corresponding formatting.
@Composable
private fun noteFontFormatPopupContent(
    onApplyFontFamily: (String?) -> Unit,
    fontSizePxState: MutableState<Float>,
    baseSize: Int,
    onApplyFontSizePx: (Int?) -> Unit,
    onApplyFontColor: (Int?) -> Unit,
    activeFormats: NoteInlineStyle,
    anchorPosition: InterfaceDropdownAnchorPosition,
    menuColors: InterfaceStyleColors,
    fontMenuExpandedState: MutableState<Boolean>,
    availableFonts: List<FontFamily>,
    underlineColors: List<DayNightColor>,
    colorIndex: Int,
    useNightMode: Boolean,
) {
    // Width is held between 160 and 280 dp whatever the row contents are.
    Column(
        modifier = Modifier
            .padding(UiDimensions.spaceSm)
            .widthIn(min = 160.dp, max = 280.dp),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        // Passing null to a callback means removing that formatting.
        FormatPopupClearableRow(onClear = { onApplyFontFamily(null) }) {
            fontFamilyRowContent(
                activeFormats,
                anchorPosition,
                menuColors,
                fontMenuExpandedState,
                onApplyFontFamily,
                availableFonts
            )
        }
        // Unlike the family and colour rows, which clear by passing null, the size row clears by
        // applying baseSize together with fontSizePxState, the same state fontSizeRowContent
        // reads.
        FormatPopupClearableRow(onClear = { applyFontSizePx(baseSize, onApplyFontSizePx, fontSizePxState) }) {
            fontSizeRowContent(fontSizePxState, onApplyFontSizePx, baseSize, menuColors)
        }
        FormatPopupClearableRow(onClear = { onApplyFontColor(null) }) {
            fontColorRowContent(underlineColors, colorIndex, onApplyFontColor, useNightMode, anchorPosition)
        }
    }
}

// Applies the background colour of the annotation category at the given index.
private fun applyBackgroundColor(
    onApplyBackgroundColor: (Int?) -> Unit,
    annotationCategoryColors: List<DayNightColor>,
    useNightMode: Boolean,
    index: Int,
) {
    // index must lie within annotationCategoryColors, or the lookup throws
    // IndexOutOfBoundsException. The colour is resolved for useNightMode at call time, so a later
    // mode switch does not change an already applied value.
    onApplyBackgroundColor(annotationCategoryColors[index].resolveArgb(useNightMode).toInt())
}
