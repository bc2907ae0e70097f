/*
 * Builds the Compose controls an appearance style editor is assembled from: collapsible groups,
 * colour rows with day and night swatches, float and size steppers, checkbox and radio rows, and a
 * text style editor that combines a font combo box, a size stepper and typography toggles. The
 * controls keep no style values of their own. Each edit leaves through a callback that receives a
 * new value, often a copy of the incoming DayNightColor or StyleTextStyle with one field changed.
 * The only local state is transient UI state, such as which swatch's picker dialog is open or the
 * font filter query. Many controls read LocalAppearanceStylePreviewController and call
 * requestBlink with their preview target when they are touched. That blink happens only when both
 * the target and the controller are non-null, so the same controls also work where no preview
 * exists.
 */
package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_day_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_dialog_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_night_cd
import androidx.compose.foundation.interaction.MutableInteractionSource
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.Role
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_font_label
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_text_size_label
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_typography_bold_toggle
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_typography_italic_toggle
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_typography_underline_toggle
import androidx.compose.ui.layout.Layout
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.rememberDebouncedFilterQuery
import ua.fenvovan.mp.domain.style.StyleFontPresets
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CheckboxColors
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.rememberComposeFontFamily
import ua.fenvovan.mp.common.ui.style.styleFontSize

// Dimension and spacing constants used by the appearance style edit controls.

private val ColorSwatchSize: Dp = 28.dp

/**
 * Corner radius of the swatch clip. contrastColorChipDraw also uses it as the outer radius of the
 * frame.
 */
private val ColorSwatchCorner: Dp = 4.dp

/**
 * The total frame thickness. contrastColorChipDraw splits it into two equal bands: at 1.5dp,
 * 0.75dp is black on the outside and 0.75dp is white inside it.
 */
private val ColorSwatchFrameWidth: Dp = 1.5.dp

/**
 * Vertical padding inside the collapsible header, added within the row's minimum touch-target
 * height.
 */
private val GroupHeaderVerticalPadding: Dp = 4.dp

/**
 * Start indent that sets a group's expanded content apart from its header.
 */
private val NestedRowStartPadding: Dp = 8.dp

/**
 * Fixed height of each bold, italic and underline toggle chip, so the chips share one height
 * whatever their label style.
 */
private val TypographyToggleHeight: Dp = 24.dp

/**
 * Horizontal gap between the typography toggles, and the base for the dropdown-to-stepper spacing.
 */
private val FontControlGroupSpacing: Dp = UiDimensions.spaceSm

/**
 * Twice FontControlGroupSpacing; with spaceSm at 4dp this would be 8dp.
 */
internal val FontDropdownToStepperSpacing: Dp = FontControlGroupSpacing * 2

internal val FontDropdownToTogglesSpacing: Dp = 2.dp

/**
 * Added above a text style group only when its colour header row is shown.
 */
private val TextStyleGroupTopSpacing: Dp = UiDimensions.spaceMd

/**
 * Sample text of the same form as the literal that AppearanceStyleCompactFloatStepper measures to
 * fix its value width.
 */
private const val FontSizeValueWidthSample = "00.0"

// Collapsible group: a clickable header row with an expand or collapse icon and a title,
// with the group's content shown below it only while the group is expanded.
@Composable
fun AppearanceStyleCollapsibleGroup(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The modifier applies to the whole group, so header and content together fill the width.
    Column(modifier = modifier.fillMaxWidth()) {
        // The whole header row is the click target and is at least one touch target tall, so the
        // group can be toggled from anywhere on the title line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = UiDimensions.minimumTouchTargetSize)
                .clickable(onClick = onToggle)
                .padding(vertical = GroupHeaderVerticalPadding),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so accessibility services read the group
            // through its title text.
            Icon(
                imageVector = if (expanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
                contentDescription = null,
                modifier = Modifier.size(UiDimensions.collapsibleSectionIconSize),
                tint = interfaceStyleColors().ancillaryText,
            )
            // The title takes the remaining width, keeping the icon at the start.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = interfaceStyleColors().foreground,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // When collapsed, the content is not composed at all, so any state it holds with remember
        // is dropped and created again on the next expand.
        if (expanded) {
            // Children are indented and spaced by spaceXs, independently of the header spacing.
            Column(
                modifier = Modifier.padding(start = NestedRowStartPadding),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            ) {
                // The caller's content is placed inside the indented column.
                content()
            }
        }
    }
}

/**
 * Edits a DayNightColor through two swatches, one for day and one for night, with an optional
 * label, description and warning beside them. The emphasized swatch follows previewAppearanceMode:
 * day is emphasized for every mode except NIGHT, and night only for NIGHT, so exactly one of them
 * is marked selected. Tapping a swatch opens AppearanceStyleColorPickerDialog for that side.
 * Confirming reports a new DayNightColor with the other side unchanged, then closes the dialog.
 */
@Composable
public fun AppearanceStyleDayNightColorRow(
    label: String,
    color: DayNightColor,
    previewAppearanceMode: AppearanceMode,
    onColorChange: (DayNightColor) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    warning: String? = null,
    showLabel: Boolean = true,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    // Holds the side whose colour is being edited in the picker; null means no dialog is open.
    var editingDay by remember { mutableStateOf<Boolean?>(null) }
    // Colours are read once and reused for the description text.
    val colors = interfaceStyleColors()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label area pushes both swatches to the end of the row, with or without a label.
        if (showLabel) {
            // The label column takes the free width, so long labels wrap instead of pushing the
            // swatches off the row.
            Column(modifier = Modifier.weight(1f)) {
                AppearanceStyleSettingLabel(text = label, previewTarget = previewTarget)
                // The description is rendered only when non-null, in small ancillary-coloured
                // text.
                description?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.ancillaryText) }
                // A warning, when present, is shown under the label through ErrorMessage.
                warning?.let { ErrorMessage(it) }
            }
        } else {
            // An empty weighted spacer takes the label's place, so the swatches end at the same
            // position as in labelled rows.
            Box(modifier = Modifier.weight(1f))
        }
        // Each swatch shows one side's colour; tapping it opens the picker for that side.
        AppearanceStyleColorSwatch(color.day, previewAppearanceMode != AppearanceMode.NIGHT, stringResource(Res.string.appearance_style_edit_color_day_cd), { editingDay = true })
        // The night swatch uses the complementary condition of the day swatch above.
        AppearanceStyleColorSwatch(color.night, previewAppearanceMode == AppearanceMode.NIGHT, stringResource(Res.string.appearance_style_edit_color_night_cd), { editingDay = false })
    }
    // The dialog is composed only while a side is being edited; editingIsDay captures which side,
    // as a non-null Boolean.
    editingDay?.let { editingIsDay ->
        AppearanceStyleColorPickerDialog(
            title = stringResource(Res.string.appearance_style_edit_color_dialog_title, label),
            initialColor = if (editingIsDay) color.day else color.night,
            onDismiss = { editingDay = null },
            onConfirm = remember(onColorChange, editingIsDay, color) {
                { newHex ->
                    onColorChange(if (editingIsDay) DayNightColor(newHex, color.night) else DayNightColor(color.day, newHex))
                    // The state is cleared after onColorChange, so the dialog leaves composition
                    // only once the new colour has been reported. The confirm lambda is remembered
                    // with color as a key, so a colour that changed while the dialog was open is
                    // still carried over. For example, with day A and night B, confirming C for
                    // day reports DayNightColor(C, B).
                    editingDay = null
                }
            },
        )
    }
}

// A row with a label and a color swatch; tapping the swatch opens a color picker dialog.
@Composable
fun AppearanceStyleSingleColorRow(
    label: String,
    colorHex: String,
    onColorChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // True while the picker dialog is open for this single colour.
    var editing by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the free width, pushing the swatch to the end of the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A single swatch is always emphasized and uses the label as its accessibility
        // description.
        AppearanceStyleColorSwatch(colorHex = colorHex, emphasized = true, onClick = { editing = true }, contentDescription = label)
    }
    // The dialog opens from the current hex. On confirm it closes first, then passes the picked
    // string to onColorChange unchanged.
    if (editing) {
        AppearanceStyleColorPickerDialog(
            title = stringResource(Res.string.appearance_style_edit_color_dialog_title, label),
            initialColor = colorHex,
            onDismiss = { editing = false },
            onConfirm = {
                editing = false
                onColorChange(it)
            },
        )
    }
}

/**
 * Shows secondary explanatory text in the small body style and the ancillary colour.
 */
@Composable
fun AppearanceStyleAncillaryNote(text: String) {
    Text(
        text = text,
        color = interfaceStyleColors().ancillaryText,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Stepper row for a float style value. Tapping the row, or stepping the value,
 * makes the preview blink the given [previewTarget].
 */
@Composable
internal fun AppearanceStyleFloatValueRow(
  label: String,
  value: Float,
  onValueChange: (Float) -> Unit,
  modifier: Modifier = Modifier,
  description: String? = null,
  step: Float = 1f,
  minValue: Float = 0f,
  maxValue: Float = 100f,
  formatValue: (Float) -> String = { value -> value.toInt().toString() },
  previewTarget: AppearanceStylePreviewTarget? = null,
) {
  // This is null when no preview controller is provided; every blink call below is skipped in that
  // case.
  val previewController = LocalAppearanceStylePreviewController.current
  val colors = interfaceStyleColors()
  // The default formatter truncates toward zero, so 2.7 is shown as "2" unless the caller supplies
  // formatValue.
  val currentValue = formatValue(value)
  // A button is disabled once the value reaches its bound. If minValue equals maxValue, both
  // buttons are disabled.
  val canDecrease = value > minValue
  val canIncrease = value < maxValue
  // Without a preview target, the row gets no extra click handling. With one, tapping the row only
  // blinks the target, with no ripple, and the click is disabled when no controller exists.
  val rowManipulationStyle =
    previewTarget?.let { target ->
      Modifier.clickable(
        indication = null,
        interactionSource = remember { MutableInteractionSource() },
        enabled = previewController != null,
      ) {
        previewController?.requestBlink(target)
      }
    } ?: Modifier

  // Each step computes the new value through AppearanceStyleFloatStep.nextValue, with true meaning
  // increment. It reports that value first and only then requests the blink.
  SettingStepperRow(
    valueText = currentValue,
    canDecrement = canDecrease,
    canIncrement = canIncrease,
    onIncrement =
      {
        onValueChange(
          AppearanceStyleFloatStep.nextValue(
            value,
            step,
            true,
            minValue,
            maxValue,
          ),
        )
        previewTarget?.let { target -> previewController?.requestBlink(target) }
      },
    onDecrement =
      {
        onValueChange(
          AppearanceStyleFloatStep.nextValue(
            value,
            step,
            false,
            minValue,
            maxValue,
          ),
        )
        previewTarget?.let { target -> previewController?.requestBlink(target) }
      },
    modifier = modifier.then(rowManipulationStyle),
    leadingContent =
      {
        AppearanceStyleFloatValueRowContent(label, previewTarget, description, colors)
      },
  )
}

// A full-width row with a label and a checkbox; tapping anywhere on the row toggles the value
// and notifies the style preview controller.
@Composable
internal fun AppearanceStyleBooleanRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    // Colours come from the interface style, not from the Material checkbox defaults.
    val colors = interfaceStyleColors()
    // Passed into appearanceStyleBooleanRowChange, which blinks before reporting the new value.
    val previewController = LocalAppearanceStylePreviewController.current

    // Checked uses the primary action colours. The disabled variants are the same colours passed
    // through withDisabledAlpha.
    val checkboxColors = CheckboxDefaults.colors(
        checkedColor = colors.primaryActionBackground,
        uncheckedColor = colors.separator,
        checkmarkColor = colors.primaryActionForeground,
        disabledCheckedColor = withDisabledAlpha(colors.primaryActionBackground),
        disabledUncheckedColor = withDisabledAlpha(colors.separator),
        disabledIndeterminateColor = withDisabledAlpha(colors.primaryActionBackground),
    )

    // The whole row is the toggleable element with Role.Checkbox, so one tap anywhere flips the
    // value and accessibility services announce it as a checkbox.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = {
                    appearanceStyleBooleanRowChange(previewTarget, previewController, onCheckedChange, it)
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // The label takes the free width, keeping the checkbox at the end.
        AppearanceStyleSettingLabel(
            text = label,
            modifier = Modifier.weight(1f),
            previewTarget = previewTarget,
        )

        // A box at least one touch target wide aligns the checkbox to its end edge, so checkboxes
        // line up across rows.
        Box(
            modifier = Modifier.widthIn(min = UiDimensions.minimumTouchTargetSize),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The row itself handles clicks, so the checkbox needs no extra touch padding.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                // A null onCheckedChange makes the checkbox display-only, so a tap is handled
                // once, by the row's toggleable, and not twice.
                Checkbox(
                    checked = checked,
                    onCheckedChange = null,
                    colors = checkboxColors,
                )
            }
        }
    }
}

/**
 * Shows a label followed by one radio row per option, inside a selectableGroup so that
 * accessibility services treat the options as one group. Each option is a value paired with its
 * display label. An option is shown as selected when its value equals selected, so duplicate
 * values would all appear selected. Choosing an option blinks the preview target, when there is
 * one, before calling onSelected.
 */
@Composable
fun <T> AppearanceStyleRadioGroupRow(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    // Read once and shared by every option's click handler.
    val previewController = LocalAppearanceStylePreviewController.current
    Column(
        modifier = modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        // The group label spans the full width above the options.
        AppearanceStyleSettingLabel(label, Modifier.fillMaxWidth(), previewTarget = previewTarget)
        // Options are composed in list order; each pair is split into the value and its display
        // text.
        options.forEach { (value, optionLabel) ->
            val isSelected = selected == value
            // The click lambda is remembered per option, keyed by its value and callbacks, so it
            // is rebuilt only when one of those changes.
            val onClick =
                remember(previewTarget, onSelected, previewController, value) {
                    { appearanceStyleRadioGroupRowSelect(previewTarget, previewController, onSelected, value) }
                }
            // SettingsRadioRow draws the radio button and label and forwards the tap.
            SettingsRadioRow(selected = isSelected, label = optionLabel, onClick = onClick)
        }
    }
}

/**
 * A small rounded square filled with the parsed colour. Its semantics carry the given description
 * and a selected state equal to emphasized.
 */
@Composable
private fun AppearanceStyleColorSwatch(
    colorHex: String,
    emphasized: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An unparsable color falls back to the separator color.
    val color =
        runCatching { DayNightColor.parseColorArgb(colorHex).toComposeColorFromArgb() }
            .getOrElse { interfaceStyleColors().separator }
    // The clip comes before clickable, so the ripple stays inside the rounded shape. The chip is
    // drawn last, over the whole swatch area.
    Box(
        modifier =
            modifier
                .semantics(properties = appearanceStyleColorSwatchSemantics(contentDescription, emphasized))
                .size(ColorSwatchSize)
                .clip(RoundedCornerShape(ColorSwatchCorner))
                .clickable(onClick = onClick)
                .contrastColorChip(color, ColorSwatchCorner),
    )
}

/**
 * Draws a rounded fill with a two-tone frame in place of the node's content; drawContent is not
 * called, so children of the modified element are not drawn.
 */
fun Modifier.contrastColorChip(fill: Color, corner: Dp): Modifier =
    drawWithContent {
        // The corner radius is converted to pixels inside the draw call, using the current
        // density.
        contrastColorChipDraw(corner, fill)
    }

/**
 * Strokes a rounded rectangle whose line is centred on a path inset from the bounds. An inset of
 * half the width therefore puts the stroke's outer edge exactly at the inset minus half the width.
 */
private fun DrawScope.drawInsetStroke(
    color: Color,
    inset: Float,
    width: Float,
    cornerPx: Float,
) {
    // The size shrinks by the inset on both sides, and the radius shrinks by the same amount so
    // the curves stay parallel to the outer corner. For example, an 8px corner with a 0.75px inset
    // gives 7.25px, clamped at zero for large insets.
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - inset * 2, size.height - inset * 2),
        cornerRadius = CornerRadius((cornerPx - inset).coerceAtLeast(0f)),
        style = Stroke(width = width),
    )
}

/**
 * Edits one StyleTextStyle through an optional colour header and optional typography controls.
 * Every change reports a whole copied style, together with a string: the text style label for
 * colour changes, and the control's own label for font, size, bold, italic and underline changes.
 * Typography controls blink the preview only when blinkTypographyControls is true, while the
 * header always uses previewTarget. The underline toggle appears only when showUnderlineControl is
 * set.
 */
@Composable
fun AppearanceStyleTextStyleEditor(
    label: String,
    textStyle: StyleTextStyle,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    modifier: Modifier = Modifier,
    showTypographyControls: Boolean = true,
    showColorEditor: Boolean = true,
    blinkTypographyControls: Boolean = true,
    previewTarget: AppearanceStylePreviewTarget? = null,
    showUnderlineControl: Boolean = false,
) {
    // The group gets extra top spacing only when the color header row is shown.
    val groupTopPadding =
        if (showColorEditor) TextStyleGroupTopSpacing else 0.dp

    // All sections stack from the top, with no spacing of their own between them.
    Column(
        modifier = modifier.fillMaxWidth().padding(top = groupTopPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The colour header edits only textStyle.color, through
        // appearanceStyleTextStyleEditorDayNightChange.
        if (showColorEditor) {
            AppearanceStyleTextStyleHeaderRow(
                label = label,
                color = textStyle.color,
                previewAppearanceMode = previewAppearanceMode,
                onColorChange = { updated ->
                    appearanceStyleTextStyleEditorDayNightChange(onTextStyleChange, label, textStyle, updated)
                },
                modifier = if (showTypographyControls) {
                    Modifier
                } else {
                    Modifier.heightIn(min = UiDimensions.minimumTouchTargetSize)
                },
                previewTarget = previewTarget,
            )
        }

        // Labels are resolved once here and passed down, so each control reports the same label it
        // displays.
        if (showTypographyControls) {
            val fontSizeLabel = stringResource(Res.string.appearance_style_edit_text_size_label)
            val fontLabel = stringResource(Res.string.appearance_style_edit_font_label)
            val boldLabel = stringResource(Res.string.appearance_style_edit_typography_bold_toggle)
            val italicLabel = stringResource(Res.string.appearance_style_edit_typography_italic_toggle)
            val underlineLabel = stringResource(Res.string.appearance_style_edit_typography_underline_toggle)
            // Setting this to null turns off blinking for the font, size and toggle controls
            // without affecting the header.
            val typographyPreviewTarget =
                if (blinkTypographyControls) previewTarget else null
            // The stepper buttons take the height of a compact search field built from the same
            // text style and padding as the combo box field.
            val stepperHeight =
                rememberCompactSearchFieldHeight(
                    textStyle = rememberInterfaceSearchTextStyle(),
                    contentPadding = UiDimensions.comboBoxFieldContentPadding,
                )

            // The three pieces are passed as separate slots, so the custom measure policy can size
            // them against each other.
            AppearanceStyleFontRowLayout(
                dropdown = {
                    AppearanceStyleTextStyleEditorFonts(textStyle, availableFonts, onTextStyleChange, fontLabel, typographyPreviewTarget)
                },
                stepper = {
                    AppearanceStyleFontSizeStepperRow(textStyle, onTextStyleChange, fontSizeLabel, typographyPreviewTarget, stepperHeight)
                },
                toggles = {
                    AppearanceStyleTypographyToggles(
                        textStyle,
                        boldLabel,
                        italicLabel,
                        underlineLabel,
                        showUnderlineControl,
                        typographyPreviewTarget,
                        onTextStyleChange,
                    )
                },
            )
        }
    }
}

// Lays out the font row, placing the dropdown, stepper and toggles together
// in a multi-content layout that fills the available width.
@Composable
private fun AppearanceStyleFontRowLayout(
    dropdown: @Composable () -> Unit,
    stepper: @Composable () -> Unit,
    toggles: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The measure policy takes no inputs, so it is remembered once for the life of this
    // composable.
    val measurePolicy = remember {
        AppearanceStyleFontRowMeasurePolicy
    }

    // With several content lambdas, the measure policy receives one list of measurables per slot,
    // in the order dropdown, stepper, toggles. It depends on that order.
    Layout(
        contents = listOf(dropdown, stepper, toggles),
        modifier = modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
    )
}

// Header row of the text style editor: a label, two colour swatches
// for day and night, and the colour picker dialog that opens when a swatch is chosen.
@Composable
private fun AppearanceStyleTextStyleHeaderRow(
    label: String,
    color: DayNightColor,
    previewAppearanceMode: AppearanceMode,
    onColorChange: (DayNightColor) -> Unit,
    modifier: Modifier = Modifier,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    // Null means no dialog; true and false select the day or night side.
    var editingDay by remember { mutableStateOf<Boolean?>(null) }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label uses a heavier style than in AppearanceStyleDayNightColorRow, since it heads a
        // whole text style group.
        AppearanceStyleSettingLabel(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            previewTarget = previewTarget,
        )
        // The emphasized swatch follows the preview mode, exactly as in
        // AppearanceStyleDayNightColorRow.
        AppearanceStyleColorSwatch(
            colorHex = color.day,
            emphasized = previewAppearanceMode != AppearanceMode.NIGHT,
            contentDescription = stringResource(Res.string.appearance_style_edit_color_day_cd),
            onClick = { editingDay = true },
        )
        AppearanceStyleColorSwatch(
            colorHex = color.night,
            emphasized = previewAppearanceMode == AppearanceMode.NIGHT,
            contentDescription = stringResource(Res.string.appearance_style_edit_color_night_cd),
            onClick = { editingDay = false },
        )
    }

    // Copied into a local value because a property delegated with by cannot be smart-cast to
    // non-null.
    val currentEditingDay = editingDay
    if (currentEditingDay != null) {
        AppearanceStyleColorPickerDialog(
            title = stringResource(Res.string.appearance_style_edit_color_dialog_title, label),
            initialColor = if (currentEditingDay) color.day else color.night,
            onDismiss = { editingDay = null },
            onConfirm = { newHex ->
                onColorChange(
                    if (currentEditingDay) {
                        // copy changes only the edited side, so the other side keeps its current
                        // value.
                        color.copy(day = newHex)
                    } else {
                        color.copy(night = newHex)
                    }
                )
                editingDay = null
            },
        )
    }
}

/**
 * Shows a value between minus and plus buttons, with a fixed-width value cell. The default
 * formatter rounds to one decimal place. The buttons are disabled at the bounds, and the new value
 * comes from AppearanceStyleFloatStep.nextValue. Tapping the value text only blinks the preview
 * target, when both a target and a controller exist.
 */
@Composable
private fun AppearanceStyleCompactFloatStepper(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    step: Float = 1f,
    minValue: Float = 0f,
    maxValue: Float = 100f,
    formatValue: (Float) -> String = remember { { currentValue -> formatCompactFloat(currentValue) } },
    previewTarget: AppearanceStylePreviewTarget? = null,
    buttonHeight: Dp = UiDimensions.minimumTouchTargetSize,
) {
    val previewController = LocalAppearanceStylePreviewController.current
    val valueStyle = MaterialTheme.typography.bodyMedium
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Fixed width wide enough for a typical compact value, so the layout doesn't jump while stepping.
    val valueWidth = remember(valueStyle, density, textMeasurer) {
        with(density) {
            // The measurement is remembered per style, density and measurer, so it is not repeated
            // on each recomposition.
            textMeasurer.measure(text = "00.0", style = valueStyle).size.width.toDp()
        }
    }
    // Without a preview target, the value text is not clickable.
    val valueBlinkModifier = previewTarget
        ?.let { target ->
            val valueInteractionSource = remember { MutableInteractionSource() }
            val onValueBlink = remember(previewController, target) {
                {
                    previewController?.requestBlink(target)
                    // Returning Unit explicitly makes the lambda a () -> Unit, whatever
                    // requestBlink returns.
                    Unit
                }
            }
            Modifier.clickable(
                interactionSource = valueInteractionSource,
                indication = null,
                enabled = previewController != null,
                onClick = onValueBlink,
            )
        }
        ?: Modifier
    // Both step callbacks are keyed on value, so each press steps from the current value and not
    // from a stale one captured earlier.
    StepperValueControls(
        valueText = formatValue(value),
        onDecrement = remember(onValueChange, value, step, minValue, maxValue) {
            { onValueChange(AppearanceStyleFloatStep.nextValue(value, step, false, minValue, maxValue)); Unit }
        },
        onIncrement = remember(onValueChange, value, step, minValue, maxValue) {
            { onValueChange(AppearanceStyleFloatStep.nextValue(value, step, true, minValue, maxValue)); Unit }
        },
        canDecrement = value > minValue,
        canIncrement = value < maxValue,
        modifier = modifier.heightIn(min = buttonHeight),
        valueModifier = Modifier
            .width(valueWidth)
            .then(valueBlinkModifier),
        valueStyle = valueStyle.copy(textAlign = TextAlign.Center),
        buttonSize = buttonHeight,
        spacing = UiDimensions.spaceSm,
    )
}

/**
 * Shows an integer stored at some scale as a float, using AppearanceStyleValueCodec for both
 * directions. The min, max and step are converted to floats and compared against the displayed
 * value, not the stored integer. The stepper always blinks AppearanceStylePreviewTarget.DIMEN.
 */
@Composable
private fun AppearanceStyleDimenStepper(
    value: Int,
    scale: Int,
    dimensions: AppearanceStyleSliderDimensions,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    step: Int = 1,
    minValue: Int = dimensions.minValue,
    maxValue: Int = dimensions.maxValue,
    buttonHeight: Dp = UiDimensions.minimumTouchTargetSize,
) {
    // Decoded on each composition from the stored integer; the stepper never sees the raw scaled
    // value.
    val displayedValue = AppearanceStyleValueCodec.fromScaledInt(value, scale, dimensions)

    AppearanceStyleCompactFloatStepper(
        value = displayedValue,
        onValueChange = { updatedValue ->
            onValueChange(AppearanceStyleValueCodec.toScaledInt(updatedValue, scale, dimensions))
        },
        step = step.toFloat(),
        minValue = minValue.toFloat(),
        maxValue = maxValue.toFloat(),
        formatValue = { currentValue -> formatCompactFloat(currentValue) },
        previewTarget = AppearanceStylePreviewTarget.DIMEN,
        modifier = modifier,
        buttonHeight = buttonHeight,
    )
}

/**
 * Single-line outlined text field whose label is rendered as plain Text.
 */
@Composable
private fun AppearanceStyleTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    InterfaceOutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        modifier = modifier,
    )
}

/**
 * Numeric text field: the caller chooses the keyboard type, and autocorrect and capitalization are
 * turned off so typed digits are not altered.
 */
@Composable
private fun AppearanceStyleNumberTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
) {
    AppearanceStyleTextField(
        label = label,
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            autoCorrectEnabled = false,
            capitalization = KeyboardCapitalization.None,
        ),
    )
}

/**
 * Rounds to one decimal place by scaling by ten. For example, 12.34 gives 123.4, which rounds to
 * 123 and is shown as "12.3", while 12.0 is shown as "12.0".
 */
private fun formatCompactFloat(value: Float): String {
    val rounded = (value * 10f).roundToInt() / 10f
    return rounded.toString()
}

/**
 * Combo box for choosing a font name from the available fonts, the current font and, as a
 * fallback, the presets. The options are filtered by a debounced query, and the filter is cleared
 * whenever the list closes. Opening the list blinks the preview target.
 */
@Composable
private fun AppearanceStyleFontDropdown(
    textStyle: StyleTextStyle,
    availableFonts: List<String>,
    onFontNameChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    val fontName = textStyle.fontName
    val fontLabel = stringResource(Res.string.appearance_style_edit_font_label)
    val clearSearchCd = stringResource(Res.string.module_selection_clear_search_cd)
    val previewController = LocalAppearanceStylePreviewController.current
    val colors = interfaceStyleColors()
    // The filter query lives here; it is reset to empty whenever the dropdown closes.
    val filterQuery = remember { mutableStateOf("") }
    // Filtering follows this debounced copy, not every keystroke.
    val debouncedFilter = rememberDebouncedFilterQuery(filterQuery.value)
    // The current font stays selectable even if it is not among the available fonts;
    // with no fonts at all, the presets are offered instead.
    val allFonts = remember(fontName, availableFonts) {
        buildList {
            // A blank current name is never added as an option.
            if (fontName.isNotBlank() && fontName !in availableFonts) {
                add(fontName)
            }
            addAll(availableFonts)
            // Presets are added only when the list is still empty. With fontName "X" and no
            // available fonts, the list is just ["X"], with no presets.
            if (isEmpty()) {
                addAll(StyleFontPresets.ALL)
            }
        }.distinct()
    }
    // Each font is matched only against its own name.
    val filteredFonts = remember(allFonts, debouncedFilter) {
        allFonts.filterBySearchQuery(debouncedFilter) { listOf(it) }
    }
    // Options are the filtered names, labelled by themselves. The selected option is matched by
    // name.
    InterfaceComboBox(
        selectedText = fontName,
        options = filteredFonts,
        optionLabel = { it },
        onOptionSelected = onFontNameChange,
        label = AnnotatedString(fontLabel),
        modifier = modifier,
        selectedOption = fontName,
        contentDescription = fontLabel,
        selectedContent = {
            Text(
                text = fontName.takeIf { name -> name.isNotBlank() } ?: textStyle.fontName,
                style = MaterialTheme.typography.bodySmall,
                color = colors.foreground,
            )
        },
        optionContent = { option, selected ->
            Text(
                text = option,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (selected) colors.selectionForeground else colors.foreground,
            )
        },
        onOpen = {
            if (previewTarget != null) {
                // The blink needs both a preview target and a controller in the composition;
                // otherwise opening does nothing more.
                previewController?.requestBlink(previewTarget)
            }
        },
        onExpandedChanged = {
            if (!it) {
                // Clearing on close means the next open starts with the full list.
                filterQuery.value = ""
            }
        },
    )
}

/**
 * A compact chip that previews its own effect: its label is drawn with the given weight, style or
 * decoration. When selected, it is tinted with the selection colour at 28% alpha. Tapping calls
 * onToggle, then blinks the preview target if one is set.
 */
@Composable
private fun AppearanceStyleTypographyToggle(
    label: String,
    selected: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = FontWeight.Normal,
    fontStyle: FontStyle = FontStyle.Normal,
    textDecoration: TextDecoration? = null,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    val previewController = LocalAppearanceStylePreviewController.current
    val colors = interfaceStyleColors()
    val shape = RoundedCornerShape(UiDimensions.cornerRadiusSm)
    Box(
        modifier = modifier
            .height(TypographyToggleHeight)
            .clip(shape)
            .background(if (selected) colors.selectionForeground.copy(alpha = 0.28f) else Color.Transparent)
            .toggleable(value = selected, role = Role.Checkbox) {
                onToggle()
                previewTarget?.let { previewController?.requestBlink(it) }
            }
            .padding(horizontal = UiDimensions.spaceXs, vertical = 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is limited to one line, so the chip keeps its fixed height.
        Text(
            text = label,
            color = colors.foreground,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = fontWeight,
                fontStyle = fontStyle,
                textDecoration = textDecoration,
            ),
        )
    }
}

/**
 * Trims the input, adds a leading '#' if absent and lowercases it. For example, "  FF00AA "
 * becomes "#ff00aa". The digits themselves are not checked.
 */
fun normalizeHexColor(input: String): String {
    val trimmed = input.trim()
    val withHash = if (trimmed.startsWith("#")) trimmed else "#$trimmed"
    return withHash.lowercase()
}

// Accepts 6 to 8 hex digits, with or without a leading '#'.
fun isValidHexColor(input: String): Boolean {
    // Whitespace is trimmed and at most one leading '#' is removed before counting.
    val hex = input.trim().removePrefix("#")
    // Lengths 6, 7 and 8 all pass the length check; "#12345" fails it.
    if (hex.length !in 6..8) return false
    // Hex letters are accepted in either case.
    return hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}

/**
 * Normalizes the hex before reporting it, then closes the editor through setEditing.
 */
private fun appearanceStyleSingleColorRowCommit(
    onColorChange: (String) -> Unit,
    setEditing: (Boolean) -> Unit,
    value: String,
) {
    onColorChange(normalizeHexColor(value))
    setEditing(false)
}

/**
 * Label and optional description for the float stepper row, taking all width the buttons leave.
 */
@Composable
private fun RowScope.AppearanceStyleFloatValueRowContent(
    label: String,
    previewTarget: AppearanceStylePreviewTarget?,
    description: String?,
    colors: InterfaceStyleColors,
) {
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
    ) {
        AppearanceStyleSettingLabel(label, previewTarget = previewTarget)
        description?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = colors.ancillaryText,
            )
        }
    }
}

/**
 * Full Float.toString form, for example "1.5".
 */
private fun appearanceStyleFloatValueRowFormat(value: Float) = value.toString()

/**
 * The blink is requested before onCheckedChange, and only when both a target and a controller are
 * present.
 */
private fun appearanceStyleBooleanRowChange(
    previewTarget: AppearanceStylePreviewTarget?,
    onBlink: AppearanceStylePreviewController?,
    onCheckedChange: (Boolean) -> Unit,
    checked: Boolean,
) {
    previewTarget?.let { target -> onBlink?.requestBlink(target) }
    onCheckedChange(checked)
}

/**
 * Display-only checkbox; a null onCheckedChange leaves input to an enclosing toggleable.
 */
@Composable
private fun AppearanceStyleBooleanRowCheckbox(
    checked: Boolean,
    checkboxColors: CheckboxColors,
) {
    Checkbox(checked = checked, onCheckedChange = null, colors = checkboxColors)
}

/**
 * Blinks first, then reports the chosen value; either step is skipped only when its target or
 * controller is null.
 */
private fun <T> appearanceStyleRadioGroupRowSelect(
    previewTarget: AppearanceStylePreviewTarget?,
    onBlink: AppearanceStylePreviewController?,
    onSelected: (T) -> Unit,
    selected: T,
) {
    previewTarget?.let { target -> onBlink?.requestBlink(target) }
    onSelected(selected)
}

/**
 * Builds the semantics block for a swatch: its accessibility description and its selected state.
 */
private fun appearanceStyleColorSwatchSemantics(contentDescription: String, selected: Boolean): SemanticsPropertyReceiver.() -> Unit = {
    this.contentDescription = contentDescription
    this.selected = selected
}

/**
 * Fills the rounded rectangle, then draws the two frame bands over it from the outside in.
 */
private fun ContentDrawScope.contrastColorChipDraw(corner: Dp, displayColor: Color) {
    val radius = corner.toPx()
    drawRoundRect(color = displayColor, cornerRadius = CornerRadius(radius))
    // Each band is half the frame width. At a density of 2, 1.5dp gives a 1.5px band, with the
    // black one inset 0.75px and the white one inset 2.25px.
    val frame = (ColorSwatchFrameWidth / 2).toPx()
    // A black outer band and a white inner band, so the frame stays visible on any fill colour.
    drawInsetStroke(Color.Black, inset = frame / 2, width = frame, cornerPx = radius)
    drawInsetStroke(Color.White, inset = frame * 1.5f, width = frame, cornerPx = radius)
}

/**
 * Reports the text style label with a copy of the style whose colour is replaced.
 */
private fun appearanceStyleTextStyleEditorDayNightChange(
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    label: String,
    style: StyleTextStyle,
    updated: DayNightColor,
) {
    onTextStyleChange(
        label,
        style.copy(color = updated),
    )
}

/**
 * Hooks the font dropdown to the text style: a chosen name is reported as a copy of the style with
 * only fontName changed.
 */
@Composable
private fun AppearanceStyleTextStyleEditorFonts(
    style: StyleTextStyle,
    fonts: List<String>,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    label: String,
    previewTarget: AppearanceStylePreviewTarget?,
) {
    // Remembered with the style as a key, so other fields of the style are never reported stale.
    val changeFont = remember(onTextStyleChange, label, style) {
        { newName: String -> onTextStyleChange(label, style.copy(fontName = newName)) }
    }
    AppearanceStyleFontDropdown(
        textStyle = style,
        availableFonts = fonts,
        onFontNameChange = changeFont,
        modifier = Modifier.fillMaxWidth(),
        previewTarget = previewTarget,
    )
}

/**
 * Reports a copy of the style with only the text size replaced, under the size label.
 */
private fun appearanceStyleTextStyleEditorSizeChange(
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    sizeLabel: String,
    style: StyleTextStyle,
    value: Float,
) {
    onTextStyleChange(
        sizeLabel,
        style.copy(textSizeDp = value),
    )
}

/**
 * Font size stepper: moves in 0.5 steps between 8 and 72, with its buttons as tall as the combo
 * box field.
 */
@Composable
private fun AppearanceStyleFontSizeStepperRow(
    textStyle: StyleTextStyle,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    fontSizeLabel: String,
    typographyPreviewTarget: AppearanceStylePreviewTarget?,
    stepperHeight: Dp,
) {
    AppearanceStyleCompactFloatStepper(
        value = textStyle.textSizeDp,
        onValueChange = { size ->
            onTextStyleChange(
                fontSizeLabel,
                textStyle.copy(textSizeDp = size),
            )
        },
        step = 0.5f,
        minValue = 8f,
        maxValue = 72f,
        // Whole sizes are shown without a fractional part.
        formatValue = { size ->
            if (size % 1f == 0f) {
                size.toInt().toString()
            } else {
                size.toString()
            }
        },
        previewTarget = typographyPreviewTarget,
        buttonHeight = stepperHeight,
    )
}

/**
 * Places the bold and italic toggles, and underline when enabled, in one row with equal weights.
 * Each therefore gets half or a third of the width. Each toggle reports its own label with a copy
 * of the style that has that flag flipped.
 */
@Composable
private fun AppearanceStyleTypographyToggles(
    textStyle: StyleTextStyle,
    boldLabel: String,
    italicLabel: String,
    underlineLabel: String,
    showUnderlineControl: Boolean,
    typographyPreviewTarget: AppearanceStylePreviewTarget?,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(FontControlGroupSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        // Flipping is based on textStyle as passed in, so rapid taps before recomposition report
        // the same flipped value.
        AppearanceStyleTypographyToggle(
            label = boldLabel,
            selected = textStyle.bold,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            previewTarget = typographyPreviewTarget,
            onToggle = { onTextStyleChange(boldLabel, textStyle.copy(bold = !textStyle.bold)) },
        )
        AppearanceStyleTypographyToggle(
            label = italicLabel,
            selected = textStyle.italic,
            modifier = Modifier.weight(1f),
            fontStyle = FontStyle.Italic,
            previewTarget = typographyPreviewTarget,
            onToggle = { onTextStyleChange(italicLabel, textStyle.copy(italic = !textStyle.italic)) },
        )
        // Without the underline toggle, the two remaining chips share the whole width.
        if (showUnderlineControl) {
            AppearanceStyleTypographyToggle(
                label = underlineLabel,
                selected = textStyle.underline,
                modifier = Modifier.weight(1f),
                textDecoration = TextDecoration.Underline,
                previewTarget = typographyPreviewTarget,
                onToggle = { onTextStyleChange(underlineLabel, textStyle.copy(underline = !textStyle.underline)) },
            )
        }
    }
}

/**
 * Normalizes the picked hex, replaces only the edited side of the colour, reports the result and
 * then clears the shared editing state so the dialog closes.
 */
private fun AppearanceStyleHeaderColorChange(
    color: DayNightColor,
    editingDay: Boolean,
    newHex: String,
    onColorChange: (DayNightColor) -> Unit,
    editingDayMode: MutableState<Boolean?>,
) {
    val new = normalizeHexColor(newHex)
    val updated = if (editingDay) color.copy(day = new) else color.copy(night = new)
    onColorChange(updated)
    // Leaves the color editing mode.
    editingDayMode.value = null
}
