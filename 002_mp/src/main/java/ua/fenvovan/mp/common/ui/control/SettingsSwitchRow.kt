/*
 * Builds a settings row with a label, an optional explanation under it, and a scaled-down switch
 * at the end, where the whole row is the tap target. The String and AnnotatedString overloads turn
 * their text into composable slots and forward to the slot-based overload. That overload picks the
 * click handling, builds the row modifier and passes three slots to a custom multi-content layout.
 * The switch inside the row gets no change callback, so only the row reacts to taps.
 * SettingsSwitch applies theme colours and a 0.75 scale drawn through a graphics layer.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.math.roundToInt

import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha

/**
 * Works out to 52 × 0.75 = 39.dp; the forward reference to SettingsSwitchScale works because a
 * const val is a compile-time constant.
 */
val SettingsSwitchWidth: Dp =
    52.dp * SettingsSwitchScale

@Composable
fun SettingsSwitchRow(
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
    explanation: String? = null
) {
    // Wraps the plain label in an AnnotatedString with no styles and passes every other argument
    // through unchanged.
    SettingsSwitchRow(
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
        explanation = explanation
    )
}

@Composable
fun SettingsSwitchRow(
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
    explanation: String? = null
) {
    // A null or empty explanation gives a null slot, so the row adds no extra vertical padding and
    // the layout measures an empty middle slot.
    val explanationContent = explanation?.takeIf(String::isNotEmpty)?.let { text ->
        @Composable { SettingsRowExplanation(text = text, enabled = enabled) }
    }

    SettingsSwitchRow(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        contentPadding = contentPadding,
        expandHorizontally = expandHorizontally,
        onLongClick = onLongClick,
        minHeight = minHeight,
        explanation = explanationContent
    ) {
        SettingsRowLabel(
            label = label,
            enabled = enabled,
            textStyle = textStyle,
            active = checked
        )
    }
}

@Composable
fun SettingsSwitchRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(),
    expandHorizontally: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    minHeight: Dp = UiDimensions.minimumTouchTargetSize,
    explanation: (@Composable () -> Unit)? = null,
    label: @Composable () -> Unit
) {
    // With no long-press handler, toggleable supplies both the click and the switch semantics, and
    // it passes the new value to onCheckedChange.
    val interaction = if (onLongClick == null) {
        Modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = onCheckedChange
        )
    } else {
        // Keyed on checked and onCheckedChange so the lambda is rebuilt when either changes; a
        // kept lambda would invert a stale value. With checked = true a click calls
        // onCheckedChange(false).
        val onClick = remember(checked, onCheckedChange) {
            { onCheckedChange(!checked) }
        }
        // combinedClickable reports no on/off state, so the semantics block adds
        // ToggleableState(checked) to give accessibility services the same state toggleable would.
        Modifier.combinedClickable(
            enabled = enabled,
            role = Role.Switch,
            onLongClick = onLongClick,
            onClick = onClick
        ).semantics { toggleableState = ToggleableState(checked) }
    }

    // Order matters: clip comes before the interaction so the press indication is cut to the
    // rounded corners, and contentPadding comes after it so the padded area still takes taps.
    val contentModifier = modifier
        .then(
            if (expandHorizontally) {
                Modifier.fillMaxWidth()
            } else {
                // Sizes the row to the maximum intrinsic width of its content instead of
                // stretching it.
                Modifier.width(IntrinsicSize.Max)
            }
        )
        .heightIn(min = minHeight)
        .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
        .then(interaction)
        .padding(contentPadding)
        .then(
            if (explanation == null) {
                Modifier
            } else {
                // Extra vertical space is added only when an explanation slot is present.
                Modifier.padding(vertical = UiDimensions.spaceSm)
            }
        )

    Column(
        modifier = contentModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // The switch gets onCheckedChange = null so it takes no input of its own; a tap is handled
        // once, by the row.
        SettingsSwitchRowLayout(
            label = label,
            explanation = explanation,
            switch = { SettingsSwitch(checked = checked, onCheckedChange = null, enabled = enabled) },
            modifier = if (expandHorizontally) Modifier.fillMaxWidth() else Modifier,
            fillWidth = expandHorizontally
        )
    }
}

@Composable
private fun SettingsSwitchRowLayout(
    label: @Composable () -> Unit,
    explanation: (@Composable () -> Unit)?,
    switch: @Composable () -> Unit,
    modifier: Modifier,
    fillWidth: Boolean
) {
    // A missing explanation becomes an empty composable so contents always has exactly three
    // slots, which the measure code reads by index 0, 1 and 2.
    val explanationContent: @Composable () -> Unit = explanation ?: {}
    val contents = listOf(label, explanationContent, switch)
    // Label and explanation are stacked at the start; the switch sits at the end, centered on the label line.
    val measurePolicy = remember(fillWidth) {
        object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>,
                constraints: Constraints
            ): MeasureResult {
                val labelMeasurables = measurables[0]
                val explanationMeasurables = measurables[1]
                // The switch slot emits one child, SettingsSwitch, and it is measured with
                // unbounded Constraints() so it keeps its natural size whatever the row allows.
                val switchMeasurable = measurables[2].first()
                val switchPlaceable = switchMeasurable.measure(Constraints())

                val horizontalSpacing =
                    UiDimensions.checkboxLabelSpacing.roundToPx()
                // The text gets whatever width the switch and the gap leave, floored at 0; for
                // example, maxWidth 300 px, switch 39 px and spacing 12 px leave 249 px for the
                // label.
                val labelMaxWidth = if (constraints.hasBoundedWidth) {
                    (constraints.maxWidth - switchPlaceable.width - horizontalSpacing)
                        .coerceAtLeast(0)
                } else {
                    Constraints.Infinity
                }
                // Only maxWidth is set, so the minimum width is 0 and the height is unbounded; the
                // explanation shares these constraints so it wraps at the same width as the label.
                val labelConstraints = Constraints(maxWidth = labelMaxWidth)
                val labelPlaceables =
                    labelMeasurables.map { it.measure(labelConstraints) }
                val explanationPlaceables =
                    explanationMeasurables.map { it.measure(labelConstraints) }

                // maxOfOrNull falls back to 0 when a slot emitted nothing, such as the empty
                // explanation.
                val labelWidth = labelPlaceables.maxOfOrNull { it.width } ?: 0
                val labelHeight = labelPlaceables.maxOfOrNull { it.height } ?: 0
                val explanationWidth =
                    explanationPlaceables.maxOfOrNull { it.width } ?: 0
                val explanationHeight =
                    explanationPlaceables.maxOfOrNull { it.height } ?: 0

                val contentWidth =
                    maxOf(labelWidth, explanationWidth) +
                        horizontalSpacing +
                        switchPlaceable.width
                // When filling width, the row takes the full max width so the switch is pinned to
                // the far edge. Otherwise the content width is clamped to the constraints: a 100
                // px label + 12 + 39 gives 151 px.
                val width = if (fillWidth && constraints.hasBoundedWidth) {
                    constraints.maxWidth
                } else {
                    contentWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
                }

                // The label and the switch are centred on a shared first line. With a 20 px label
                // and a 30 px switch, firstLineHeight is 30, labelTop is 5 and explanationTop is
                // 25.
                val firstLineHeight = maxOf(labelHeight, switchPlaceable.height)
                val labelTop = (firstLineHeight - labelHeight) / 2
                val explanationTop = labelTop + labelHeight
                // Height covers whichever is lower, the first line or the bottom of the
                // explanation, clamped to the incoming min and max height.
                val contentHeight = maxOf(firstLineHeight, explanationTop + explanationHeight)
                    .coerceIn(constraints.minHeight, constraints.maxHeight)

                return layout(width, contentHeight) {
                    labelPlaceables.forEach { placeable ->
                        placeable.placeRelative(0, labelTop)
                    }
                    explanationPlaceables.forEach { placeable ->
                        placeable.placeRelative(0, explanationTop)
                    }
                    // placeRelative mirrors x in right-to-left layouts, so the switch goes to the
                    // start edge there and the text to the end.
                    switchPlaceable.placeRelative(
                        x = width - switchPlaceable.width,
                        y = (firstLineHeight - switchPlaceable.height) / 2
                    )
                }
            }
        }
    }

    Layout(
        contents = contents,
        modifier = modifier,
        measurePolicy = measurePolicy
    )
}

@Composable
fun SettingsSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Reads the current interface colour set once per composition for settingsSwitchColors.
    val colors = interfaceStyleColors()

    // Setting the minimum interactive size to Unspecified stops Material from padding the switch
    // to a touch-target size, so it measures at its drawn size and the row's minHeight supplies
    // the touch target.
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentSize provides Dp.Unspecified
    ) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = modifier.scaledSettingsSwitch(),
            enabled = enabled,
            colors = settingsSwitchColors(colors)
        )
    }
}

/**
 * Maps theme colours onto every switch state; disabled colours use withDisabledAlpha, except the
 * disabled unchecked track, which keeps the plain background colour.
 */
@Composable
private fun settingsSwitchColors(colors: InterfaceStyleColors): SwitchColors =
    SwitchDefaults.colors(
        checkedThumbColor = colors.primaryActionForeground,
        checkedTrackColor = colors.primaryActionBackground,
        checkedBorderColor = colors.primaryActionBackground,
        uncheckedThumbColor = colors.separator,
        uncheckedTrackColor = colors.background,
        uncheckedBorderColor = colors.separator,
        disabledCheckedThumbColor =
            colors.primaryActionForeground.withDisabledAlpha(),
        disabledCheckedTrackColor =
            colors.primaryActionBackground.withDisabledAlpha(),
        disabledCheckedBorderColor =
            colors.primaryActionBackground.withDisabledAlpha(),
        disabledUncheckedThumbColor =
            colors.separator.withDisabledAlpha(),
        disabledUncheckedTrackColor = colors.background,
        disabledUncheckedBorderColor =
            colors.separator.withDisabledAlpha()
    )

/**
 * Reports a layout size smaller than the drawn Switch. It ignores the incoming constraints,
 * measures at natural size, reserves the scaled box and scales the drawing through a layer.
 */
private fun Modifier.scaledSettingsSwitch(): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(Constraints())
    // For a 52 × 32 px switch the reserved box is 39 × 24 px.
    val scaledWidth = (placeable.width * SettingsSwitchScale).roundToInt()
    val scaledHeight = (placeable.height * SettingsSwitchScale).roundToInt()

    layout(scaledWidth, scaledHeight) {
        // The layer scales around its centre, so offsetting the unscaled placeable by half the
        // size difference, (−6, −4) in the example, centres the scaled drawing in the reserved
        // box.
        placeable.placeWithLayer(
            x = (scaledWidth - placeable.width) / 2,
            y = (scaledHeight - placeable.height) / 2
        ) {
            scaleX = SettingsSwitchScale
            scaleY = SettingsSwitchScale
        }
    }
}

/**
 * Shared by SettingsSwitchWidth and the switch's layout scaling, so the published width matches
 * the laid-out switch.
 */
private const val SettingsSwitchScale = 0.75f
