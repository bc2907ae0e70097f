package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SelectionGridButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_entry_clear_cd

/** One cell of the number grid; number 0 is shown with the verse title text. */
@Composable
private fun numberFitGridItem(
    number: Int,
    verseTitleText: String,
    onSelectNumber: (Int) -> Unit,
    reserveMaximumNumberSpace: Boolean,
    maximumsByNumber: Map<Int, Int>,
    selectedNumber: Int?,
    shortNameStyle: TextStyle,
    childCountStyle: TextStyle,
    showButtonsBackground: Boolean,
    onGoToNumber: (Int) -> Unit,
) {
    val caption = AnnotatedString(if (number == 0) verseTitleText else number.toString())
    // Remembered per callback and number so each cell keeps the same lambda instance across
    // recompositions until either of them changes.
    val onSelect = remember(onSelectNumber, number) { { onSelectNumber(number) } }
    val contentModifier = Modifier
        .fillMaxSize()
    // Null when the map has no entry for this number, so the button gets no maximum to show.
    val maximum = maximumsByNumber[number]
    val hasSelectedPosition = selectedNumber != null
    // A null selectedNumber marks no cell as selected, including cell 0.
    val isSelected = hasSelectedPosition && number == selectedNumber
    // Long click on a cell goes straight to that number instead of only selecting it, and is
    // remembered the same way as onSelect.
    val onGo = remember(onGoToNumber, number) {
        { onGoToNumber(number) }
    }
    SelectionGridButton(
        caption,
        onSelect,
        contentModifier,
        reserveMaximumNumberSpace = reserveMaximumNumberSpace,
        maximumNumber = maximum,
        selected = isSelected,
        verticalPadding = 0.dp,
        startPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
        endPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
        textStyle = shortNameStyle,
        maximumTextStyle = childCountStyle,
        showBackground = showButtonsBackground,
        onLongClick = onGo,
    )
}

@Composable
private fun BoxWithConstraintsScope.numberFitGridContent(
    numbers: List<Int>,
    widestLabel: String,
    baseStyle: TextStyle,
    fitAll: Boolean,
    contentMinWidth: Dp,
    baseChildCountStyle: TextStyle,
    verseTitleText: String,
    onSelectNumber: (Int) -> Unit,
    reserveMaximumNumberSpace: Boolean,
    maximumsByNumber: Map<Int, Int>,
    selectedNumber: Int?,
    showButtonsBackground: Boolean,
    onGoToNumber: (Int) -> Unit,
) {
    // Text sizes are fitted so that every number button fits into the available box.
    // With an empty box nothing is drawn until the next measure pass.
    if (maxWidth <= 0.dp || maxHeight <= 0.dp) {
        return
    }

    // Both the Dp bounds and the pixel width of the constraints go into the metrics, along with
    // the unfitted child count size.
    val metrics = rememberNumberFitGridMetrics(
        numbers.size,
        widestLabel,
        baseStyle,
        maxWidth,
        maxHeight,
        fitAll,
        contentMinWidth,
        baseChildCountStyle.fontSize.value,
        constraints.maxWidth,
    )
    // Font size and line height both follow the fitted size.
    val shortNameStyle = baseStyle.copy(
        fontSize = metrics.textSizeSp.sp,
        lineHeight = metrics.textSizeSp.sp,
    )
    // The count text is fitted separately from the name text, starting from its own base size.
    val childCountStyle = baseChildCountStyle.copy(
        fontSize = metrics.childCountSizeSp.sp,
        lineHeight = metrics.childCountSizeSp.sp,
    )

    // Only the number is used by each cell; the other grid slot arguments are ignored.
    PositionFitSelectionGrid(
        numbers,
        metrics,
        Modifier.fillMaxSize(),
    ) { number, _, _, _, _ ->
        numberFitGridItem(
            number,
            verseTitleText,
            onSelectNumber,
            reserveMaximumNumberSpace,
            maximumsByNumber,
            selectedNumber,
            shortNameStyle,
            childCountStyle,
            showButtonsBackground,
            onGoToNumber,
        )
    }
}

/** The clear (X) button at the right edge of the entry field. */
@Composable
private fun entryPositionClearIcon(
    onEntryTextChanged: (String) -> Unit,
    fieldValue: MutableState<TextFieldValue>,
) {
    val onClearClick = remember(onEntryTextChanged) {
        {
            // The field is emptied before the listener hears about it, so the listener always sees
            // an already cleared field.
            fieldValue.value = TextFieldValue("")
            onEntryTextChanged("")
        }
    }
    // The clear button itself never takes focus.
    val clearButtonFocusProperties: FocusProperties.() -> Unit = remember { { canFocus = false } }
    val uiColors = interfaceStyleColors()
    SquareIconButton(
        onClick = onClearClick,
        icon = FenvoVanIcons.ClearField,
        contentDescription = stringResource(Res.string.bible_position_entry_clear_cd),
        modifier = Modifier.focusProperties(clearButtonFocusProperties),
        contentColor = uiColors.ancillaryText,
        iconSize = UiDimensions.fieldClearIconSize,
    )
}

// ===========================================================================
// Entry callbacks.
// ===========================================================================

private fun KeyboardActionScope.onKeyboardGo(goEnabled: Boolean, onGo: () -> Unit) {
    goIfEnabled(goEnabled, onGo)
}

private fun onEntryValueChanged(
    onEntryTextChanged: (String) -> Unit,
    fieldValue: androidx.compose.runtime.MutableState<TextFieldValue>,
    fieldValueUpdate: TextFieldValue,
) {
    // The full value, with cursor and selection, stays in the field state; only the plain text is
    // reported onward.
    fieldValue.value = fieldValueUpdate
    onEntryTextChanged(fieldValueUpdate.text)
}
