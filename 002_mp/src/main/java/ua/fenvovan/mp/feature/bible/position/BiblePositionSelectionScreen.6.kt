package ua.fenvovan.mp.feature.bible.position

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import ua.fenvovan.mp.common.ui.control.SelectionGridButton

/**
 * Keypad entry field built on a selection grid button: the entered digits are the short name,
 * always underlined, and bold only while the field is active. maximumNumber, possibly null, sets
 * the minimum end width of the underline.
 */
@Composable
private fun KeypadEntryField(
    digits: String,
    maximumNumber: Int?,
    active: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shortNameStyle: TextStyle,
    childCountStyle: TextStyle,
    showButtonsBackground: Boolean,
) {
    // The caller's description is attached without merging child semantics.
    SelectionGridButton(
        text = AnnotatedString(
            // Show a single space while no digits have been entered
            digits.ifEmpty { " " }
        ),
        onClick = onClick,
        modifier = modifier.semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        shortNameUnderlineEnabled = true,
        shortNameUnderlineEndMinWidth = maximumNumber,
        shortNameBold = active,
        textContentPadding = BiblePositionSelectionDimensions.keypadEntryFieldPadding,
        buttonContentPadding = BiblePositionSelectionDimensions.keypadEntryFieldPadding,
        shortNameTextStyle = shortNameStyle,
        childCountTextStyle = childCountStyle,
        showButtonsBackground = showButtonsBackground,
        activeStateBorderWidth = BiblePositionSelectionDimensions.keypadActiveFieldBorderWidth,
    )
}
