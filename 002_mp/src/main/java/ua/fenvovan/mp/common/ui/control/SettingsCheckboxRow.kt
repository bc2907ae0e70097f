/*
 * Builds settings rows that pair a checkbox or radio button with a label, plus a standalone
 * checkbox. The String overloads wrap the label in an AnnotatedString, the AnnotatedString
 * overloads turn it into a label slot, and every row then goes through SettingsBinaryControlRow.
 * That function puts the click, toggle or select handling on the whole row, so the inner Checkbox
 * or RadioButton gets a null handler and only draws state. A custom measure policy places the
 * control at the start and the label after a fixed gap, with the control centred on the label's
 * first text line. Colors come from interfaceStyleColors through two private mapping helpers.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonColors
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha

/**
 * The row's measure policy finds its two children with first { layoutId == ... }, so each id must
 * be on exactly one slot, or measuring throws.
 */
private const val ControlLayoutId = "settings_binary_control"
private const val LabelLayoutId = "settings_binary_label"

/**
 * Wraps the plain label in an AnnotatedString and forwards every other argument unchanged.
 */
@Composable
fun SettingsCheckboxRow(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(),
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    expandHorizontally: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    minHeight: Dp = UiDimensions.minimumTouchTargetSize,
    explanation: String? = null,
) = SettingsCheckboxRow(
    checked = checked,
    label = AnnotatedString(label),
    onCheckedChange = onCheckedChange,
    modifier = modifier,
    enabled = enabled,
    contentPadding = contentPadding,
    textStyle = textStyle,
    expandHorizontally = expandHorizontally,
    onLongClick = onLongClick,
    minHeight = minHeight,
    explanation = explanation,
)

@Composable
fun SettingsCheckboxRow(
    checked: Boolean,
    label: AnnotatedString,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(),
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    expandHorizontally: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    minHeight: Dp = UiDimensions.minimumTouchTargetSize,
    explanation: String? = null,
) {
    val colors = interfaceStyleColors()
    // Keyed on checked and the callback so the lambda is rebuilt when the state flips; with
    // checked = true a click calls onCheckedChange(false).
    val onClick = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } }
    // onToggle is passed as well, so the toggleable and long-click paths can report the new value
    // straight to onCheckedChange instead of going through onClick.
    SettingsBinaryControlRow(
        selected = checked,
        enabled = enabled,
        role = Role.Checkbox,
        onClick = onClick,
        onToggle = onCheckedChange,
        modifier = modifier,
        contentPadding = contentPadding,
        control = {
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                colors = settingsCheckboxColors(colors),
            )
        },
        label = { SettingsRowLabel(label, explanation, enabled, textStyle) },
        minHeight = minHeight,
        expandHorizontally = expandHorizontally,
        onLongClick = onLongClick,
    )
}

/**
 * Slot-label variant with no minHeight parameter, so the row uses SettingsBinaryControlRow's
 * default minimumTouchTargetSize.
 */
@Composable
fun SettingsCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(),
    expandHorizontally: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    label: @Composable () -> Unit,
) {
    val colors = interfaceStyleColors()
    val onClick = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } }
    SettingsBinaryControlRow(
        selected = checked,
        enabled = enabled,
        role = Role.Checkbox,
        onClick = onClick,
        onToggle = onCheckedChange,
        modifier = modifier,
        contentPadding = contentPadding,
        control = {
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                colors = settingsCheckboxColors(colors),
            )
        },
        label = label,
        expandHorizontally = expandHorizontally,
        onLongClick = onLongClick,
    )
}

/**
 * Wraps the plain label in an AnnotatedString and forwards; the default minimum height is
 * radioRowHeight rather than the checkbox rows' touch-target size.
 */
@Composable
fun SettingsRadioRow(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(),
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    minHeight: Dp = UiDimensions.radioRowHeight,
    expandHorizontally: Boolean = true,
    explanation: String? = null,
) = SettingsRadioRow(
    selected = selected,
    label = AnnotatedString(label),
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    contentPadding = contentPadding,
    textStyle = textStyle,
    minHeight = minHeight,
    expandHorizontally = expandHorizontally,
    explanation = explanation,
)

/**
 * Unlike the checkbox rows, this also passes selected to SettingsRowLabel.
 */
@Composable
fun SettingsRadioRow(
    selected: Boolean,
    label: AnnotatedString,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(),
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    minHeight: Dp = UiDimensions.radioRowHeight,
    expandHorizontally: Boolean = true,
    explanation: String? = null,
) = SettingsRadioRow(
    selected = selected,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    contentPadding = contentPadding,
    minHeight = minHeight,
    expandHorizontally = expandHorizontally,
    label = {
        SettingsRowLabel(label, explanation, enabled, textStyle, selected)
    },
)

@Composable
fun SettingsRadioRow(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(),
    minHeight: Dp = UiDimensions.radioRowHeight,
    expandHorizontally: Boolean = true,
    label: @Composable () -> Unit,
) {
    // onToggle is null and no long click is passed, so the row always takes the selectable branch
    // and each click calls onClick, including on a row that is already selected.
    SettingsBinaryControlRow(
        selected = selected,
        enabled = enabled,
        role = Role.RadioButton,
        onClick = onClick,
        modifier = modifier,
        onToggle = null,
        contentPadding = contentPadding,
        control = {
            val colors = interfaceStyleColors()
            RadioButton(
                selected = selected,
                onClick = null,
                enabled = enabled,
                colors = settingsRadioButtonColors(colors),
            )
        },
        label = label,
        minHeight = minHeight,
        expandHorizontally = expandHorizontally,
    )
}

/**
 * A bare checkbox outside any row that keeps its own click handling; the minimum interactive size
 * is set to Unspecified so the Checkbox is not enlarged to the touch-target minimum.
 */
@Composable
fun SettingsCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = interfaceStyleColors()
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = modifier,
            enabled = enabled,
            colors = settingsCheckboxColors(colors),
        )
    }
}

/**
 * Maps the style colors onto checkbox states; each disabled color is the enabled one passed
 * through withDisabledAlpha, and the disabled indeterminate state reuses primaryActionBackground.
 */
@Composable
private fun settingsCheckboxColors(colors: InterfaceStyleColors): CheckboxColors = CheckboxDefaults.colors(
    checkedColor = colors.primaryActionBackground,
    uncheckedColor = colors.separator,
    checkmarkColor = colors.primaryActionForeground,
    disabledCheckedColor = withDisabledAlpha(colors.primaryActionBackground),
    disabledUncheckedColor = withDisabledAlpha(colors.separator),
    disabledIndeterminateColor = withDisabledAlpha(colors.primaryActionBackground),
)

/**
 * Same mapping for radio buttons: primaryActionBackground when selected, separator when not, with
 * disabled alpha versions of both.
 */
@Composable
private fun settingsRadioButtonColors(colors: InterfaceStyleColors): RadioButtonColors = RadioButtonDefaults.colors(
    selectedColor = colors.primaryActionBackground,
    unselectedColor = colors.separator,
    disabledSelectedColor = withDisabledAlpha(colors.primaryActionBackground),
    disabledUnselectedColor = withDisabledAlpha(colors.separator),
)

@Composable
private fun SettingsBinaryControlRow(
    selected: Boolean,
    enabled: Boolean,
    role: Role,
    onClick: () -> Unit,
    onToggle: ((Boolean) -> Unit)?,
    modifier: Modifier,
    contentPadding: PaddingValues,
    control: @Composable () -> Unit,
    label: @Composable () -> Unit,
    minHeight: Dp = UiDimensions.minimumTouchTargetSize,
    expandHorizontally: Boolean = true,
    onLongClick: (() -> Unit)? = null,
) {
    val density = LocalDensity.current
    // The first-line height comes from the theme's bodyLarge, not from any textStyle given to the
    // public rows, which only reaches SettingsRowLabel.
    val textStyle = MaterialTheme.typography.bodyLarge
    // At density 2: a 24.sp line height gives 48px; 1.5.em on a 16sp font gives 32 × 1.5 = 48px;
    // with neither set, 16sp × 1.25 gives 40px.
    val firstLineHeight = with(density) {
        when {
            textStyle.lineHeight.isSp -> textStyle.lineHeight.toPx()
            textStyle.lineHeight.isEm -> textStyle.fontSize.toPx() * textStyle.lineHeight.value
            else -> textStyle.fontSize.toPx() * 1.25f
        }
    }
    // The same pixel gap is reserved when measuring the label and added to its x offset, so the
    // two uses must stay in sync.
    val labelSpacePx = with(density) { UiDimensions.checkboxLabelSpacing.roundToPx() }
    val interactionModifier =
        if (onLongClick != null) {
            // combinedClickable has no toggle value of its own, so this action works out the next
            // state itself, and the semantics block restores the on/off state for accessibility.
            val action = remember(selected, onToggle, onClick) {
                { if (onToggle != null) onToggle(!selected) else onClick() }
            }
            Modifier.combinedClickable(
                enabled = enabled,
                role = role,
                onClick = action,
                onLongClick = onLongClick,
            ).semantics { toggleableState = ToggleableState(selected) }
        } else if (role == Role.Checkbox) {
            // toggleable already passes the negated value; if onToggle is null, onClick is used
            // instead.
            val onValueChange = remember(onToggle, onClick) {
                { checkedState: Boolean ->
                    if (onToggle != null) onToggle(checkedState) else onClick()
                }
            }
            Modifier.toggleable(value = selected, enabled = enabled, role = Role.Checkbox, onValueChange = onValueChange)
        } else {
            Modifier.selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
        }
    // Clip comes before the interaction modifier so the ripple follows the rounded corners, and
    // padding comes after it so the padded margin is also clickable.
    val rowModifier = modifier
        .then(if (expandHorizontally) Modifier.fillMaxWidth() else Modifier)
        .heightIn(min = minHeight)
        .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
        .then(interactionModifier)
        .padding(contentPadding)
    // Places the label beside the control and centres the control on the label's first line.
    val measurePolicy = remember(labelSpacePx, expandHorizontally, firstLineHeight) {
        // Remembered on the gap, the expand flag and the line height, so the policy is rebuilt
        // only when one of these changes.
        MeasurePolicy { measurables, constraints ->
            val controlPlaceable = measurables.first { it.layoutId == ControlLayoutId }.measure(Constraints())
            // The label gets what is left: with maxWidth 300, control 20 and gap 12 it may use
            // 268px, and 0 if the control and gap alone overflow.
            val labelMaxWidth = if (constraints.hasBoundedWidth) {
                (constraints.maxWidth - controlPlaceable.width - labelSpacePx).coerceAtLeast(0)
            } else {
                Constraints.Infinity
            }
            val labelPlaceable = measurables.first { it.layoutId == LabelLayoutId }
                .measure(Constraints(maxWidth = labelMaxWidth))
            val naturalWidth = controlPlaceable.width + labelSpacePx + labelPlaceable.width
            // When expanding with a bounded width the row fills maxWidth; otherwise it hugs
            // control + gap + label, but never less than minWidth.
            val width = when {
                expandHorizontally && constraints.hasBoundedWidth -> constraints.maxWidth
                else -> naturalWidth.coerceAtLeast(constraints.minWidth)
            }
            // At least 1px so the line-centring arithmetic below always has a positive line
            // height.
            val singleLineHeight = firstLineHeight.roundToInt().coerceAtLeast(1)
            // Equals max(singleLineHeight, minHeight), so the extra height a one-line label would
            // need to reach minHeight is also added around taller labels.
            val labelCenteredHeight = singleLineHeight +
                (constraints.minHeight - singleLineHeight).coerceAtLeast(0)
            val height = maxOf(
                constraints.minHeight,
                controlPlaceable.height,
                labelPlaceable.height + labelCenteredHeight - singleLineHeight,
            )
            val labelY = (height - labelPlaceable.height) / 2
            // Guards labels shorter than one line, such as an empty one, so the centre point stays
            // inside the label.
            val visualLineHeight = singleLineHeight.coerceAtMost(labelPlaceable.height)
            val labelCenterY = labelY + visualLineHeight / 2
            // With height 96, a 48px label and a 40px control: labelY 24, line centre 48, controlY
            // 28; the clamp keeps the control inside the row.
            val controlY = (labelCenterY - controlPlaceable.height / 2)
                .coerceIn(0, (height - controlPlaceable.height).coerceAtLeast(0))
            // placeRelative mirrors both x positions in right-to-left layouts, so the control
            // stays at the start edge.
            layout(width, height) {
                controlPlaceable.placeRelative(x = 0, y = controlY)
                labelPlaceable.placeRelative(x = controlPlaceable.width + labelSpacePx, y = labelY)
            }
        }
    }
    Layout(
        content = {
            SettingsBinaryControlSlot(layoutId = ControlLayoutId) {
                // Removing the minimum interactive size keeps the control at its drawn size, so
                // the policy's centring math sees the visible box.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                    control()
                }
            }
            SettingsBinaryControlSlot(layoutId = LabelLayoutId, content = label)
        },
        modifier = rowModifier,
        measurePolicy = measurePolicy,
    )
}

/**
 * Wraps a slot in a Layout tagged with layoutId so the parent policy can find it, stacking all
 * children at the origin and sizing to the largest.
 */
@Composable
private fun SettingsBinaryControlSlot(
    layoutId: Any,
    content: @Composable () -> Unit,
) {
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val placeables = measurables.map { it.measure(constraints) }
            val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
            val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
            layout(width, height) {
                placeables.forEach { it.placeRelative(x = 0, y = 0) }
            }
        }
    }
    Layout(
        content = content,
        modifier = Modifier.layoutId(layoutId),
        measurePolicy = measurePolicy,
    )
}

/**
 * Applies the same start spacing that the rows put between control and label.
 */
fun Modifier.settingsCheckboxLabelPadding(): Modifier = padding(start = UiDimensions.checkboxLabelSpacing)
