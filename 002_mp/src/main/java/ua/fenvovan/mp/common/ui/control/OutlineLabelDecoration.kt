package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.UiDimensions

/** Corner shape of the compact outlined fields (combo boxes). */
fun compactOutlinedFieldShape(): Shape = RoundedCornerShape(UiDimensions.cornerRadiusSm)

/** Combo box fields use the interface text field colors. */
@Composable
fun interfaceComboBoxFieldColors(): TextFieldColors = interfaceTextFieldColors()

/** Floating label of an outlined field, kept to one line. */
@Composable
fun OutlineFieldLabelText(text: AnnotatedString) {
    Text(text = text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Outlined-field frame around content that is not a text field: the outline, the floating
 * [label] (raised while [labelExpanded]) and the [trailingContent] of an outlined text field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OutlineLabelDecoration(
    enabled: Boolean,
    labelExpanded: Boolean,
    interactionSource: InteractionSource,
    colors: TextFieldColors,
    storedPadding: PaddingValues,
    shape: Shape,
    borderThickness: Dp,
    innerTextField: @Composable () -> Unit,
    label: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // The decoration raises the label when its value is not empty, so a blank stands in for the
    // content while the label has to stay raised.
    OutlinedTextFieldDefaults.DecorationBox(
        value = if (labelExpanded) " " else "",
        innerTextField = innerTextField,
        enabled = enabled,
        singleLine = true,
        visualTransformation = VisualTransformation.None,
        interactionSource = interactionSource,
        label = label,
        trailingIcon = trailingContent,
        colors = colors,
        contentPadding = storedPadding,
        container = {
            OutlinedTextFieldDefaults.Container(
                enabled = enabled,
                isError = false,
                interactionSource = interactionSource,
                colors = colors,
                shape = shape,
                focusedBorderThickness = borderThickness,
                unfocusedBorderThickness = borderThickness,
            )
        },
    )
}
