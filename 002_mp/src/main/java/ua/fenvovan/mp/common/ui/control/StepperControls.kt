/*
 * Stepper controls for Compose built from one square icon button, which either fires once per tap
 * or repeats while held depending on LocalTipOnLongTouch. That button is paired around a text
 * value, the pair is wrapped in a full-width settings row between caller slots, and it frames an
 * editable whole-number field. The caller owns every value, bound and enabled flag. Presses and
 * edits only report back through callbacks, and the caller's updated value arrives again on
 * recomposition. The only local state is the typed text in StepperIntField, which is re-seeded
 * whenever its value key changes.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.gesture.repeatingPress
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceScaleMultiplier
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_repeat

/**
 * Small square icon-button used by stepper values.
 *
 * When long-touch tips are enabled the button clicks once per tap; otherwise it auto-repeats
 * while pressed.
 */
@Composable
fun StepperSquareIconButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = interfaceStyleColors().foreground,
    iconSize: Dp = UiDimensions.smallIconSize,
    buttonSize: Dp = UiDimensions.iconButtonSize.scaledByInterface(),
    buttonWidth: Dp = UiDimensions.narrowerControlButtonWidth.scaledByInterface(),
) {
    // The enabled flag is used twice: here to dim the icon, and again in the click modifier so
    // presses are ignored.
    val iconTint = if (enabled) tint else tint.withDisabledAlpha()
    // The icon size is scaled here even when the caller passes it. The buttonSize and buttonWidth
    // defaults are already scaled, but explicit values for them are used exactly as given.
    val scaledIconSize = iconSize * interfaceScaleMultiplier()
    // This composition local alone decides which press handler the box gets below.
    val tipOnLongTouch = LocalTipOnLongTouch.current

    // The content description doubles as the tooltip text, and a null description is turned into
    // an empty string. The long-press text is always the repeat tip.
    WindowControlTooltipBox(
        text = contentDescription.orEmpty(),
        modifier = modifier,
        longPressText = longTouchTipText(Res.string.tip_long_touch_repeat),
    ) {
        // The clip comes before the click modifier, so the press area follows the rounded corners
        // rather than the full rectangle.
        Box(
            modifier = Modifier
                .size(width = buttonWidth, height = buttonSize)
                .clip(RoundedCornerShape(UiDimensions.iconButtonCornerRadius))
                .then(
                    if (tipOnLongTouch) {
                        // In this branch each tap gives exactly one onClick, with no repetition on
                        // hold.
                        Modifier.nonFocusableClickable(enabled = enabled, onClick = onClick)
                    } else {
                        // Holding the button can call onClick many times in a row, so callers must
                        // handle a quick series of steps.
                        Modifier.repeatingPress(enabled = enabled, onClick = onClick)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The same description is also passed to the icon for accessibility; a null value
            // leaves the icon without a label.
            Icon(
                imageVector,
                contentDescription,
                Modifier.size(scaledIconSize),
                iconTint,
            )
        }
    }
}

/**
 * Decrement/value/increment group for compact stepper controls. Callers provide the bounds
 * and formatted value.
 */
@Composable
fun StepperValueControls(
    valueText: String,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    canDecrement: Boolean,
    canIncrement: Boolean,
    modifier: Modifier = Modifier,
    valueModifier: Modifier = Modifier,
    valueStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    valueColor: Color = interfaceStyleColors().ancillaryText,
    buttonSize: Dp = UiDimensions.iconButtonSize.scaledByInterface(),
    buttonWidth: Dp = UiDimensions.narrowerControlButtonWidth.scaledByInterface(),
    spacing: Dp = UiDimensions.spaceXs,
    decrementContentDescription: String? = null,
    incrementContentDescription: String? = null,
) {
    // Children are laid out in order (decrement, value, increment) with equal spacing between
    // them.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both buttons share buttonSize and buttonWidth, which keeps the group symmetric; only the
        // icon, description and enabled flag differ.
        StepperSquareIconButton(
            onClick = onDecrement,
            imageVector = FenvoVanIcons.remove,
            contentDescription = decrementContentDescription,
            enabled = canDecrement,
            buttonSize = buttonSize,
            buttonWidth = buttonWidth,
        )

        // The valueModifier applies only to the text, for example to give it a fixed width.
        Text(
            text = valueText,
            modifier = valueModifier,
            color = valueColor,
            textAlign = TextAlign.Center,
            style = valueStyle,
        )

        StepperSquareIconButton(
            onClick = onIncrement,
            imageVector = FenvoVanIcons.add,
            contentDescription = incrementContentDescription,
            enabled = canIncrement,
            buttonSize = buttonSize,
            buttonWidth = buttonWidth,
        )
    }
}

/**
 * Full-width settings row with a leading slot, the shared stepper-value group and an optional
 * trailing slot.
 */
@Composable
fun SettingStepperRow(
    valueText: String,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    canDecrement: Boolean,
    canIncrement: Boolean,
    modifier: Modifier = Modifier,
    leadingContent: @Composable RowScope.() -> Unit,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
    valueModifier: Modifier = Modifier,
    valueStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    buttonSize: Dp = UiDimensions.iconButtonSize.scaledByInterface(),
    buttonWidth: Dp = UiDimensions.narrowerControlButtonWidth.scaledByInterface(),
    spacing: Dp = UiDimensions.spaceXs,
) {
    // The row fills the width and is at least one touch target tall, even when the leading content
    // is shorter.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading content runs in RowScope, so it can use weight to push the stepper group toward
        // the end.
        leadingContent()
        StepperValueControls(
            valueText = valueText,
            onDecrement = onDecrement,
            onIncrement = onIncrement,
            canDecrement = canDecrement,
            canIncrement = canIncrement,
            valueModifier = valueModifier,
            valueStyle = valueStyle,
            buttonSize = buttonSize,
            buttonWidth = buttonWidth,
            spacing = spacing,
        )
        // When no trailing content is given, nothing is emitted, so no extra spacing gap appears
        // after the group.
        if (trailingContent != null) {
            trailingContent()
        }
    }
}

/**
 * Whole-number field between decrement and increment buttons. Typed digits are applied once they
 * parse to a value inside [range]; the buttons step by [decrementValue] and [incrementValue],
 * clamped to [range].
 */
@Composable
fun StepperIntField(
    value: Int,
    onValueChange: (Int) -> Unit,
    range: IntRange,
    incrementValue: (Int) -> Int,
    decrementValue: (Int) -> Int,
    modifier: Modifier = Modifier,
    valueDescription: String? = null,
    decreaseDescription: String? = null,
    increaseDescription: String? = null,
) {
    // The colours are read once and shared by the text style and the cursor brush.
    val colors = interfaceStyleColors()
    // The typed text is kept apart from value, so a half-typed number is not reset on recomposition.
    var text by remember(value) { mutableStateOf(value.toString()) }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stepped value is clamped to the range. For example, with range 1..10 and value 2, a
        // step of minus 5 gives -3, which is coerced to 1. The button is disabled once value
        // equals range.first.
        StepperSquareIconButton(
            onClick = { onValueChange(decrementValue(value).coerceIn(range)) },
            imageVector = FenvoVanIcons.remove,
            contentDescription = decreaseDescription,
            enabled = value > range.first,
        )
        // Edits keep only digits, capped at the digit count of range.last. With range 0..250,
        // typing "12a34" becomes "1234", which is cut to "123". That value is out of range, so the
        // text shows "123" while the value is not reported. A minus sign is filtered out, and
        // empty text parses to null, so neither reports a value. If the typed text parses to the
        // current value (for example "007" when the value is 7), the remember key does not change
        // and "007" stays shown.
        BasicTextField(
            value = text,
            onValueChange = { typed ->
                val digits = typed.filter { it.isDigit() }.take(range.last.toString().length)
                text = digits
                digits.toIntOrNull()?.takeIf { it in range }?.let(onValueChange)
            },
            modifier = Modifier
                .width(UiDimensions.dataTableLeadingControlWidth.scaledByInterface())
                .semantics { valueDescription?.let { contentDescription = it } },
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = colors.foreground,
                textAlign = TextAlign.Center,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(colors.selectionForeground),
        )
        // This mirrors the decrement button. With range 1..10 and value 9, a step of plus 5 gives
        // 14, which is clamped to 10. The button is disabled at range.last.
        StepperSquareIconButton(
            onClick = { onValueChange(incrementValue(value).coerceIn(range)) },
            imageVector = FenvoVanIcons.add,
            contentDescription = increaseDescription,
            enabled = value < range.last,
        )
    }
}
