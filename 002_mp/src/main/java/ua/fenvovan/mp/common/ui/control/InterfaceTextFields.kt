/*
 * Builds the app's outlined text fields from the interface palette. Two colour sets come first:
 * the accent set, and a plain one copied from it. The TextFieldValue field draws a BasicTextField
 * inside Material's outlined DecorationBox, sharing one interaction source so focus drives border
 * and label colours, and can focus itself on appear. The String field wraps it, keeps caret and
 * selection in local state and passes only text changes up. The search field wraps the String
 * field as a single-line field with a chosen text style and a clear button.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberBibleModuleListSearchTextStyle
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha

/**
 * Outlined field colors from the interface style: the accent (selection foreground) marks the
 * focused border, label and caret; the container stays transparent.
 */
@Composable
fun interfaceTextFieldColors(): TextFieldColors {
    // Error states take the destructive background for caret, border, label, trailing icon and
    // supporting text. Placeholder, unfocused border and unfocused label use ancillaryText.
    val colors = interfaceStyleColors()
    // Text, border, label, placeholder, trailing icon and supporting text are set for each state,
    // so these slots do not fall back to theme colours.
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.foreground,
        unfocusedTextColor = colors.foreground,
        disabledTextColor = colors.foreground.withDisabledAlpha(),
        errorTextColor = colors.foreground,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        errorContainerColor = Color.Transparent,
        cursorColor = colors.selectionForeground,
        errorCursorColor = colors.destructiveActionBackground,
        selectionColors = null,
        focusedBorderColor = colors.selectionForeground,
        unfocusedBorderColor = colors.ancillaryText,
        disabledBorderColor = colors.ancillaryText.withDisabledAlpha(),
        errorBorderColor = colors.destructiveActionBackground,
        focusedLabelColor = colors.selectionForeground,
        unfocusedLabelColor = colors.ancillaryText,
        disabledLabelColor = colors.ancillaryText.withDisabledAlpha(),
        errorLabelColor = colors.destructiveActionBackground,
        focusedPlaceholderColor = colors.ancillaryText,
        unfocusedPlaceholderColor = colors.ancillaryText,
        disabledPlaceholderColor = colors.ancillaryText.withDisabledAlpha(),
        errorPlaceholderColor = colors.ancillaryText,
        focusedTrailingIconColor = colors.ancillaryText,
        unfocusedTrailingIconColor = colors.ancillaryText,
        disabledTrailingIconColor = colors.ancillaryText.withDisabledAlpha(),
        errorTrailingIconColor = colors.destructiveActionBackground,
        focusedSupportingTextColor = colors.ancillaryText,
        unfocusedSupportingTextColor = colors.ancillaryText,
        disabledSupportingTextColor = colors.ancillaryText.withDisabledAlpha(),
        errorSupportingTextColor = colors.destructiveActionBackground,
    )
}

/**
 * Like [interfaceTextFieldColors], without the accent: focused and unfocused fields look the
 * same apart from the caret.
 */
@Composable
fun plainOutlinedTextFieldColors(): TextFieldColors {
    val colors = interfaceStyleColors()
    // Only the focused border (focusedIndicatorColor) and focused label change, to their unfocused
    // ancillaryText values. Error and disabled colours stay as in interfaceTextFieldColors.
    return interfaceTextFieldColors().copy(
        focusedIndicatorColor = colors.ancillaryText,
        focusedLabelColor = colors.ancillaryText,
    )
}

/**
 * Outlined text field in the interface colors. [autoFocus] and [requestFocusAndKeyboardOnAppear]
 * focus the field once when it appears.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InterfaceOutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    contentPadding: PaddingValues = OutlinedTextFieldDefaults.contentPadding(),
    autoFocus: Boolean = false,
    requestFocusAndKeyboardOnAppear: Boolean = false,
) {
    // One TextFieldColors object serves both DecorationBox and Container, so the label and the
    // border agree.
    val colors = interfaceTextFieldColors()
    // The same instance goes to BasicTextField, DecorationBox and Container. It is how focus
    // reaches the border and label colours; separate instances would leave them in the unfocused
    // look.
    val interactionSource = remember { MutableInteractionSource() }
    // Attached by the focusRequester modifier below. requestFocus only works once that modifier is
    // in place, which holds because LaunchedEffect runs after composition.
    val focusRequester = remember { FocusRequester() }
    // Null where there is no software keyboard controller, and showing the keyboard is then
    // skipped.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Either flag asks for focus. They differ only in whether the keyboard is shown as well.
    val requestFocus = autoFocus || requestFocusAndKeyboardOnAppear
    // Keyed on the combined flag, so it runs on first composition and again only when the flag
    // changes; recompositions with the same flag do not pull focus back. A flag turning false does
    // nothing.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            focusRequester.requestFocus()
            if (requestFocusAndKeyboardOnAppear) keyboardController?.show()
        }
    }
    // BasicTextField takes no TextFieldColors, so the text colour is merged into textStyle here,
    // overriding any colour in the caller's style. Disabled text is dimmed through
    // withDisabledAlpha, as in interfaceTextFieldColors.
    val textColor = interfaceStyleColors().foreground.let { if (enabled) it else it.withDisabledAlpha() }
    // Same corner radius as the action buttons.
    val shape = RoundedCornerShape(UiDimensions.cornerRadiusSm)
    // defaultMinSize gives Material's outlined minimum size but lets an explicit size in the
    // caller's modifier, which comes first, take precedence. DecorationBox gets
    // VisualTransformation.None, matching this BasicTextField, which is given no transformation;
    // the two must agree for label and placeholder to follow the shown text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .defaultMinSize(
                minWidth = OutlinedTextFieldDefaults.MinWidth,
                minHeight = OutlinedTextFieldDefaults.MinHeight,
            )
            .focusRequester(focusRequester),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.merge(TextStyle(color = textColor)),
        cursorBrush = SolidColor(interfaceStyleColors().selectionForeground),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        interactionSource = interactionSource,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        decorationBox = { innerTextField ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = value.text,
                innerTextField = innerTextField,
                enabled = enabled,
                singleLine = singleLine,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                isError = isError,
                label = label,
                placeholder = placeholder,
                trailingIcon = trailingIcon,
                supportingText = supportingText,
                colors = colors,
                contentPadding = contentPadding,
                container = {
                    OutlinedTextFieldDefaults.Container(
                        enabled = enabled,
                        isError = isError,
                        interactionSource = interactionSource,
                        colors = colors,
                        shape = shape,
                    )
                },
            )
        },
    )
}

/**
 * String form of the field above; it keeps the caret and selection between edits. With
 * [selectAllOnFocus] the text starts fully selected.
 */
@Composable
fun InterfaceOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    contentPadding: PaddingValues = OutlinedTextFieldDefaults.contentPadding(),
    autoFocus: Boolean = false,
    requestFocusAndKeyboardOnAppear: Boolean = false,
    selectAllOnFocus: Boolean = false,
) {
    // Remembered without a key, so the first selection is computed once. With selectAllOnFocus,
    // "abc" starts selected as 0..3; otherwise it starts with the caret at 3. Later values from
    // the owner are handled by shownValue below.
    var fieldValue by remember {
        mutableStateOf(
            TextFieldValue(
                text = value,
                selection = if (selectAllOnFocus) TextRange(0, value.length) else TextRange(value.length),
            ),
        )
    }
    // A text set by the owner replaces the field's text and puts the caret at its end.
    val shownValue = if (fieldValue.text == value) fieldValue else TextFieldValue(value, TextRange(value.length))
    // Every edit, caret move or selection change is kept in fieldValue, but the owner is called
    // only when the text differs from its value. Trace: the owner holds "ab" and the user types
    // "c", so fieldValue becomes "abc" and the owner gets "abc". If the owner keeps "ab",
    // shownValue falls back to "ab" with the caret at 2. Moving the caret in "ab" calls nothing.
    InterfaceOutlinedTextField(
        value = shownValue,
        onValueChange = { newValue ->
            fieldValue = newValue
            if (newValue.text != value) onValueChange(newValue.text)
        },
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        isError = isError,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        contentPadding = contentPadding,
        autoFocus = autoFocus,
        requestFocusAndKeyboardOnAppear = requestFocusAndKeyboardOnAppear,
    )
}

/**
 * Single-line filter field with a clear button that shows while there is text.
 */
@Composable
fun SearchFilterTextField(
    value: String,
    onValueChange: (String) -> Unit,
    clearContentDescription: String? = null,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    autoFocus: Boolean = false,
    requestFocusAndKeyboardOnAppear: Boolean = false,
    selectAllOnAppear: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    fontStyle: SearchFieldFontStyle = SearchFieldFontStyle.Interface,
) {
    // Used for the placeholder and the clear icon tint. The label takes its colour from
    // DecorationBox.
    val colors = interfaceStyleColors()
    // Only the text style differs between the two font style cases.
    val textStyle = when (fontStyle) {
        SearchFieldFontStyle.Interface -> rememberInterfaceSearchTextStyle()
        SearchFieldFontStyle.BibleModuleList -> rememberBibleModuleListSearchTextStyle()
    }
    // Goes through the String overload, so caret and selection are kept locally. singleLine makes
    // maxLines default to 1. selectAllOnAppear becomes that overload's selectAllOnFocus, which
    // applies only when the field's state is first created.
    InterfaceOutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = colors.ancillaryText) } },
        trailingIcon = if (value.isNotEmpty()) {
            {
                // Clearing calls onValueChange("") directly rather than going through the field's
                // state. The text empties when the owner passes "" back, and shownValue then puts
                // the caret at 0. The button carries nonFocusable and its own icon size.
                SquareIconButton(
                    onClick = { onValueChange("") },
                    imageVector = FenvoVanIcons.clearField,
                    contentDescription = clearContentDescription,
                    modifier = Modifier.nonFocusable(),
                    tint = colors.ancillaryText,
                    iconSize = UiDimensions.fieldClearIconSize,
                )
            }
        } else {
            // There is no trailing slot while the text is empty, so the button and the space it
            // takes disappear.
            null
        },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        autoFocus = autoFocus,
        requestFocusAndKeyboardOnAppear = requestFocusAndKeyboardOnAppear,
        selectAllOnFocus = selectAllOnAppear,
    )
}
