/*
 * Compose editors for a widget text element's style and for standalone day/night text colors.
 * WidgetTextAppearanceEditor and WidgetColorSelectionRow both pick which color to show from a
 * DayNightColor, display it with WidgetColorSwatch, and keep a local flag that opens
 * AppearanceStyleColorPickerDialog. On confirm, the picked hex is normalized, written into the
 * right slot by withEditedHex, and passed to the caller. Neither editor stores the edited value:
 * each control builds a copy of the input and hands it to the callback, so the caller must pass
 * the new value back in for the UI to change. Font sizes move in half-sp steps between 8 and 40
 * and are shown through formatHalfStep.
 */
package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.widget.WidgetTextAlignment
import ua.fenvovan.mp.domain.widget.WidgetTextAppearance
import ua.fenvovan.mp.feature.style.AppearanceStyleColorPickerDialog
import ua.fenvovan.mp.feature.style.normalizeHexColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_dialog_title
import ua.fenvovan.mp.shared.generated.resources.widget_alignment_center
import ua.fenvovan.mp.shared.generated.resources.widget_alignment_end
import ua.fenvovan.mp.shared.generated.resources.widget_alignment_start
import ua.fenvovan.mp.shared.generated.resources.widget_bold
import ua.fenvovan.mp.shared.generated.resources.widget_font_size
import ua.fenvovan.mp.shared.generated.resources.widget_italic
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Style editor for one widget text element: an alignment combo, a font-size label and stepper in
 * one row, then the Bold/Italic toggles and a text-color swatch in a second row.
 */
@Composable
fun WidgetTextAppearanceEditor(
    appearance: WidgetTextAppearance,
    useNightColors: Boolean,
    separateNightColors: Boolean,
    colorLabel: String,
    onChange: (WidgetTextAppearance) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // The picker flag is remembered UI state, kept across recompositions but separate from the
    // appearance, so opening or closing the dialog never calls onChange.
    var colorPickerOpen by remember { mutableStateOf(false) }
    // The night slot is read only when both flags are true. With separate night colors off, the
    // day value shows even in night mode, which stays consistent because withEditedHex then writes
    // the same hex to both slots.
    val resolvedColorHex = appearance.color.resolve(useNightColors && separateNightColors)
    val alignments = WidgetTextAlignment.entries
    val selectedAlignmentLabel = alignmentLabel(appearance.alignment)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = UiDimensions.minimumTouchTargetSize),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Choosing an option calls onChange with only the alignment replaced.
            // AlignmentIconAndLabel draws both the selected value and each option, so the closed
            // combo and its list look the same.
            InterfaceComboBox(
                selectedAlignmentLabel,
                alignments,
                { alignmentLabel(it) },
                { onChange(appearance.copy(alignment = it)) },
                AnnotatedString(""),
                Modifier
                    .weight(1f)
                    // Lifts the combo by half of its floating-label clearance.
                    .offset(y = -UiDimensions.outlinedFieldFloatingLabelClearance / 2)
                    .padding(end = UiDimensions.space2xl),
                appearance.alignment,
                selectedContent = {
                    AlignmentIconAndLabel(appearance.alignment)
                },
                optionContent = { option, _ -> AlignmentIconAndLabel(option) },
            )
            Text(
                text = stringResource(Res.string.widget_font_size),
                color = colors.foreground,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Each tap moves the size by 0.5 sp and clamps it. For example, 8.5 decremented gives
            // 8, which disables decrement, and 39.7 incremented gives 40.2, which is coerced to
            // 40. A size off the half grid, such as 9.3, steps to 8.8 or 9.8 and is not snapped.
            StepperValueControls(
                valueText = formatHalfStep(appearance.fontSizeSp),
                onDecrement = {
                    onChange(appearance.copy(
                        fontSizeSp = (appearance.fontSizeSp - 0.5f).coerceAtLeast(8f)
                    ))
                },
                onIncrement = {
                    onChange(appearance.copy(
                        fontSizeSp = (appearance.fontSizeSp + 0.5f).coerceAtMost(40f)
                    ))
                },
                canDecrement = appearance.fontSizeSp > 8f,
                canIncrement = appearance.fontSizeSp < 40f,
                valueModifier = Modifier.width(FontSizeValueWidth),
                valueStyle = MaterialTheme.typography.bodyLarge,
                valueColor = colors.foreground,
            )
        }
        // The bold and italic toggles each copy only their own flag. The weighted Spacer then
        // pushes the swatch to the row's end edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = UiDimensions.minimumTouchTargetSize),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SettingsCheckboxRow(
                checked = appearance.bold,
                label = stringResource(Res.string.widget_bold),
                onCheckedChange = { onChange(appearance.copy(bold = it)) },
                expandHorizontally = false,
            )
            SettingsCheckboxRow(
                checked = appearance.italic,
                label = stringResource(Res.string.widget_italic),
                onCheckedChange = { onChange(appearance.copy(italic = it)) },
                expandHorizontally = false,
            )
            Spacer(
                Modifier.weight(1f)
            )
            WidgetColorSwatch(
                colorHex = resolvedColorHex,
                contentDescription = colorLabel,
                onClick = { colorPickerOpen = true },
            )
        }
    }

    // The dialog is emitted only while the flag is set. Confirm reports the new color through
    // onChange first and then clears the flag, and dismiss just clears it, so the appearance is
    // left unchanged.
    if (colorPickerOpen) {
        AppearanceStyleColorPickerDialog(
            title = stringResource(Res.string.appearance_style_edit_color_dialog_title, colorLabel),
            initialColor = resolvedColorHex,
            onDismiss = { colorPickerOpen = false },
            onConfirm = { hex ->
                onChange(
                    appearance.copy(
                        color = appearance.color.withEditedHex(
                            hex = normalizeHexColor(hex),
                            separateNightColors = separateNightColors,
                            useNightColors = useNightColors,
                        )
                    )
                )
                colorPickerOpen = false
            },
        )
    }
}

/**
 * The value column has a fixed width so the stepper buttons keep their place as the text changes
 * length, for example from "9" to "10.5".
 */
private val ColorSwatchSize: Dp = 28.dp
private val ColorSwatchCorner: Dp = 4.dp
private val FontSizeValueWidth: Dp = 40.dp

/**
 * The when covers every WidgetTextAlignment entry without an else branch, so adding an entry fails
 * to compile here until it gets a label.
 */
@Composable
private fun alignmentLabel(alignment: WidgetTextAlignment): String = stringResource(
    when (alignment) {
        WidgetTextAlignment.START -> Res.string.widget_alignment_start
        WidgetTextAlignment.CENTER -> Res.string.widget_alignment_center
        WidgetTextAlignment.END -> Res.string.widget_alignment_end
    }
)

@Composable
private fun alignmentIcon(alignment: WidgetTextAlignment): ImageVector {
    // START and END are logical sides. In a right-to-left layout START is the right edge, so it
    // shows the right-align icon, and END shows the left-align icon.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    return when (alignment) {
        WidgetTextAlignment.START -> if (rtl) FenvoVanIcons.formatAlignRight else FenvoVanIcons.formatAlignLeft
        WidgetTextAlignment.CENTER -> FenvoVanIcons.formatAlignCenter
        WidgetTextAlignment.END -> if (rtl) FenvoVanIcons.formatAlignLeft else FenvoVanIcons.formatAlignRight
    }
}

/** Renders a font size as a half-step value: "1" for whole numbers, "1.5" for the half steps. */
fun formatHalfStep(value: Float): String {
    // The value is rounded to tenths before checking for a whole number, which absorbs float
    // error. For example, 12.0 gives 120 and prints "12", 12.5 gives 125 and prints "12.5", and
    // 12.04 also rounds to 120 and prints "12".
    val tenths = (value * 10).roundToInt()
    return if (tenths % 10 == 0) (tenths / 10).toString() else (tenths / 10f).toString()
}

/** A labelled text-color row: the label and a tappable color swatch, opening the color picker. */
@Composable
fun WidgetColorSelectionRow(
    label: String,
    color: DayNightColor,
    useNightColors: Boolean,
    separateNightColors: Boolean,
    onColorChange: (DayNightColor) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This follows the same resolve, swatch and picker flow as the text editor, but it edits a
    // bare DayNightColor and reports it through onColorChange.
    var pickerOpen by remember { mutableStateOf(false) }
    val resolvedHex = color.resolve(useNightColors && separateNightColors)
    val colors = interfaceStyleColors()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all the width left over, so the swatch sits at the end edge and long
        // labels shrink instead of pushing it off the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        WidgetColorSwatch(
            colorHex = resolvedHex,
            contentDescription = label,
            onClick = { pickerOpen = true },
        )
    }
    // Confirm passes the edited color out before closing, and dismiss closes without calling
    // onColorChange.
    if (pickerOpen) {
        AppearanceStyleColorPickerDialog(
            title = stringResource(Res.string.appearance_style_edit_color_dialog_title, label),
            initialColor = resolvedHex,
            onDismiss = { pickerOpen = false },
            onConfirm = { hex ->
                onColorChange(
                    color.withEditedHex(
                        hex = normalizeHexColor(hex),
                        separateNightColors = separateNightColors,
                        useNightColors = useNightColors,
                    )
                )
                pickerOpen = false
            },
        )
    }
}

/** Applies [hex] to this color: only the current day/night slot when separate night colors are on. */
fun DayNightColor.withEditedHex(
    hex: String,
    separateNightColors: Boolean,
    useNightColors: Boolean,
): DayNightColor = when {
    // With separate night colors off, both slots get the same hex, so a later switch to separate
    // mode starts from matching colors. Otherwise only the slot that resolve reads is replaced.
    // For example, with day "A", night "B" and useNightColors on, the result keeps day "A" and
    // sets night to the new hex.
    !separateNightColors -> DayNightColor(day = hex, night = hex)
    useNightColors -> copy(night = hex)
    else -> copy(day = hex)
}

/** An icon + label row showing an alignment in the alignment combo. */
@Composable
internal fun AlignmentIconAndLabel(alignment: WidgetTextAlignment) {
    // The label is limited to one line with an ellipsis, so a long translated name is cut off
    // instead of growing the combo's height.
    val colors = interfaceStyleColors()
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = alignmentIcon(alignment),
            contentDescription = null,
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = colors.foreground,
        )
        Text(
            text = alignmentLabel(alignment),
            color = colors.foreground,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = rememberInterfaceSearchTextStyle()
        )
    }
}

@Composable
internal fun WidgetColorSwatch(
    colorHex: String,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // runCatching catches any exception from parsing or converting the hex, so an unparseable
    // string shows the separator color instead of breaking composition.
    val swatchColor = runCatching { toComposeColorFromArgb(DayNightColor.parseColorArgb(colorHex)) }
        .getOrElse { interfaceStyleColors().separator }
    // The semantics description gives screen readers the caller's label for a box that has no
    // text. Clip comes before clickable so the press indication stays inside the rounded corners.
    Box(
        modifier = modifier
            .semantics { this.contentDescription = contentDescription }
            .size(ColorSwatchSize)
            .clip(RoundedCornerShape(ColorSwatchCorner))
            .border(1.dp, interfaceStyleColors().separator, RoundedCornerShape(ColorSwatchCorner))
            .background(swatchColor)
            .clickable(onClick = onClick)
    )
}
