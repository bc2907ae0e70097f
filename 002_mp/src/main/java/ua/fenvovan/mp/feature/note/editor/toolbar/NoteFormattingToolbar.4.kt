package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexDropdownMenu
import ua.fenvovan.mp.common.ui.control.dayNightColorIndexTwoDigitLabelWidth
import ua.fenvovan.mp.common.ui.style.InterfaceAnchoredPopupMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle
import ua.fenvovan.mp.domain.style.DayNightColor

@Suppress(
    "LongMethod",
    "LongParameterList",
    "CyclomaticComplexMethod",
    "NestedBlockDepth",
    "SwallowedException",
    "TooGenericExceptionCaught",
)
@Composable
private fun NoteFontFormatPopup(
    activeFormats: NoteInlineStyle,
    availableFonts: List<String>,
    underlineColors: List<DayNightColor>,
    useNightMode: Boolean,
    notesBaseFontSizeDp: Float,
    anchorPosition: InterfaceDropdownAnchorPosition,
    onDismiss: () -> Unit,
    onApplyFontFamily: (String?) -> Unit,
    onApplyFontSizePx: (Int?) -> Unit,
    onApplyFontColor: (Int?) -> Unit
) {
    val menuColors = interfaceStyleColors()
    // Truncates and clamps the base size, so 5.5 becomes 8, 14.9 becomes 14 and 90 becomes 72.
    val baseSize = notesBaseFontSizeDp.toInt().coerceIn(8, 72)
    // Keyed on the active size and the base size, so the edited value resets whenever the
    // selection's size changes; a selection without an explicit size starts at the base size.
    val fontSizeState = remember(activeFormats.fontSizePx, baseSize) {
        mutableStateOf(activeFormats.fontSizePx ?: baseSize)
    }
    // Not keyed, so the font list keeps its open state across recompositions while this popup
    // stays shown.
    val fontMenuExpandedState = remember { mutableStateOf(false) }
    // Matches the active text color against the underline palette for the current day or night
    // mode.
    val colorIndex = colorIndexOf(activeFormats.colorArgb, underlineColors, useNightMode)

    // Always composed as expanded; the caller controls visibility by composing this popup or not,
    // and closing goes through onDismiss.
    InterfaceAnchoredPopupMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        anchorPosition = anchorPosition,
        modifier = Modifier.wrapContentWidth(),
        containerColor = menuColors.panelBackground,
        shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius),
        shadowElevation = panelElevationDp()
    ) {
        noteFontFormatPopupMenuContent(
            onApplyFontFamily,
            fontSizeState,
            baseSize,
            onApplyFontSizePx,
            onApplyFontColor,
            activeFormats,
            anchorPosition,
            menuColors,
            fontMenuExpandedState,
            availableFonts,
            underlineColors,
            colorIndex,
            useNightMode
        )
    }
}

@Composable
private fun FormatPopupClearableRow(
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clear button always comes before the row's own controls.
        FormatPopupClearButton(onClick = onClear)
        content()
    }
}

@Suppress(
    "LongParameterList",
    "SwallowedException",
    "TooGenericExceptionCaught",
)
@Composable
private fun NoteBackgroundFormatPopup(
    activeFormats: NoteInlineStyle,
    annotationCategoryColors: List<DayNightColor>,
    useNightMode: Boolean,
    anchorPosition: InterfaceDropdownAnchorPosition,
    onDismiss: () -> Unit,
    onApplyBackgroundColor: (Int?) -> Unit
) {
    // Only values above zero are treated as a palette match, counted from one.
    val oneBasedIndex = colorIndexOf(activeFormats.backgroundArgb, annotationCategoryColors, useNightMode)
    val labelWidth = dayNightColorIndexTwoDigitLabelWidth
    // The menu works with 0-based indices; nothing is selected when no color matched.
    val selectedIndex = if (oneBasedIndex > 0) oneBasedIndex - 1 else null
    // Remembered so the menu gets the same callback across recompositions until the colors, mode
    // or apply handler change.
    val onSelect = remember(onApplyBackgroundColor, annotationCategoryColors, useNightMode) {
        { index: Int ->
            noteBackgroundColorSelected(onApplyBackgroundColor, annotationCategoryColors, useNightMode, index)
        }
    }

    DayNightColorIndexDropdownMenu(
        true,
        onDismiss,
        annotationCategoryColors,
        99,
        labelWidth,
        selectedIndex,
        onSelect,
        anchorPosition
    )
}
