/*
 * A dialog for editing a hex color string through an HSV model. It offers a saturation/brightness
 * square, a hue strip, a stepper button on each side of both, and an editable hex text field.
 * hsvState drives all drawing, and hexInputState holds the field text. Every drag or stepper press
 * writes hsvState and then rewrites the text through syncHexFromHsv, while typing writes hsvState
 * only when the text validates. Save hands the normalized field text to onConfirm and Cancel calls
 * onDismiss. Whether alpha digits are shown is fixed from the length of initialColor.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.StepperSquareIconButton
import ua.fenvovan.mp.common.ui.control.plainOutlinedTextFieldColors
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_save
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_brightness_decrease_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_brightness_increase_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_hue_decrease_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_hue_increase_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_saturation_decrease_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_saturation_increase_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_hex_color

/**
 * Fixed picker geometry: the square's width also sets the widest the picker column may grow, and
 * the handle size is used to centre each handle on its position.
 */
private val PickerSurfaceWidth = 280.dp
private val PickerSurfaceHeight = 160.dp
private val PickerHueHeight = 20.dp
private val PickerCorner = 8.dp
private val PickerHandleSize = 14.dp

/**
 * Hue is kept as a fraction from 0 to 1, so one hue stepper press moves it by 1/360, one degree of
 * the color circle.
 */
private const val HueSteps = 360
/**
 * Saturation and brightness steppers move on a grid of 0.01, from 0 to 1.
 */
private const val SaturationValueSteps = 100

// Digits and letters that can appear when hex text is shown — used to size the hex field to fit.
private const val HexGlyphs = "#0123456789ABCDEFabcdef"

// Top inset of the color chip beside the hex field, leaving room for the field's label.
private val OutlinedTextFieldLabelTopInset = 8.dp

/**
 * Shows the picker for initialColor and reports the edited color as hex text through onConfirm, or
 * nothing through onDismiss.
 */
@Composable
fun AppearanceStyleColorPickerDialog(
    title: String,
    initialColor: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Alpha is included only when the trimmed text without "#" is exactly 8 characters:
    // "#80FF0000" gives true and "#FF0000" gives false. The flag stays fixed while the dialog is
    // open, whatever length is typed later.
    val includeAlpha = initialColor.trim().removePrefix("#").length == 8
    // Both states are keyed on initialColor, so a new initial color discards edits and restarts
    // from it, while plain recomposition keeps them.
    val hsvState = remember(initialColor) { mutableStateOf(hexToHsv(initialColor)) }
    val hexInputState = remember(initialColor) { mutableStateOf(normalizeHexColor(initialColor)) }
    val horizontalStepperWidth = scaledByInterface(UiDimensions.narrowerControlButtonWidth)
    val horizontalStepperHeight = scaledByInterface(UiDimensions.iconButtonSize)
    // The side steppers get horizontalStepperHeight as their width, so the cap is the square plus
    // one stepper and one gap on each side. With a 40 dp stepper and 4 dp spacing that would be
    // 280 + 44 * 2 = 368 dp.
    val pickerMaxWidth = PickerSurfaceWidth + (horizontalStepperHeight + UiDimensions.spaceXs) * 2

    // Replaces whatever the user typed with text built from the HSV state. This keeps the field,
    // swatch and handles in agreement after every non-text edit.
    fun syncHexFromHsv() {
        hexInputState.value = hsvToHex(hsvState.value, includeAlpha)
    }

    // When parsing fails, the HSV state is left as it was. The text is not written back, so the
    // user's own formatting stays in the field while they type.
    fun applyHexInput() {
        parseHexColor(hexInputState.value)?.let { rgb ->
            hsvState.value = rgbToHsv(rgb)
        }
    }

    // Each press moves saturation one grid step of 0.01 in the direction of delta, snapped and
    // clamped by steppedFraction.
    fun stepSaturation(delta: Int) {
        hsvState.value = hsvState.value.copy(
            saturation = steppedFraction(hsvState.value.saturation, SaturationValueSteps, delta),
        )
        syncHexFromHsv()
    }

    // Same as stepSaturation, but for the brightness axis.
    fun stepValue(delta: Int) {
        hsvState.value = hsvState.value.copy(
            value = steppedFraction(hsvState.value.value, SaturationValueSteps, delta),
        )
        syncHexFromHsv()
    }

    // Unlike the other two axes, hue wraps around instead of clamping, so stepping left from 0
    // lands on 359/360.
    fun stepHue(delta: Int) {
        hsvState.value = hsvState.value.copy(
            hue = steppedHue(hsvState.value.hue, delta),
        )
        syncHexFromHsv()
    }

    StandardDialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(dialogContentPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StandardDialogTitle(title, Modifier, false)

            Column(modifier = Modifier.fillMaxWidth().widthIn(max = pickerMaxWidth)) {
                // The picker layout reads left-to-right regardless of UI language.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Arranges the brightness steppers above and below the square, with the
                    // saturation steppers at its sides, so each arrow points the way its axis
                    // grows.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Disabled at full brightness, since steppedFraction would clamp the press
                        // to the same value.
                        StepperSquareIconButton(
                            onClick = { stepValue(1) },
                            imageVector = FenvoVanIcons.arrowUpwardAlt,
                            contentDescription = stringResource(
                                Res.string.appearance_style_edit_color_brightness_increase_cd,
                            ),
                            enabled = hsvState.value.value < 1f,
                            buttonWidth = horizontalStepperWidth,
                            buttonSize = horizontalStepperHeight,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The side steppers receive width and size swapped relative to the top
                            // and bottom ones, so they stand upright beside the square.
                            StepperSquareIconButton(
                                onClick = { stepSaturation(-1) },
                                imageVector = FenvoVanIcons.arrowLeftAlt,
                                contentDescription = stringResource(
                                    Res.string.appearance_style_edit_color_saturation_decrease_cd,
                                ),
                                enabled = hsvState.value.saturation > 0f,
                                buttonWidth = horizontalStepperHeight,
                                buttonSize = horizontalStepperWidth,
                            )
                            // weight(1f) gives the square the width left over after both side
                            // steppers and their spacing.
                            SaturationValuePicker(
                                hue = hsvState.value.hue,
                                saturation = hsvState.value.saturation,
                                value = hsvState.value.value,
                                onSaturationValueChanged = { saturation, value ->
                                    hsvState.value = hsvState.value.copy(saturation = saturation, value = value)
                                    syncHexFromHsv()
                                },
                                modifier = Modifier.weight(1f),
                            )
                            StepperSquareIconButton(
                                onClick = { stepSaturation(1) },
                                imageVector = FenvoVanIcons.arrowRightAlt,
                                contentDescription = stringResource(
                                    Res.string.appearance_style_edit_color_saturation_increase_cd,
                                ),
                                enabled = hsvState.value.saturation < 1f,
                                buttonWidth = horizontalStepperHeight,
                                buttonSize = horizontalStepperWidth,
                            )
                        }
                        // Disabled at zero brightness, where a further step would clamp to 0 and
                        // change nothing.
                        StepperSquareIconButton(
                            onClick = { stepValue(-1) },
                            imageVector = FenvoVanIcons.arrowDownwardAlt,
                            contentDescription = stringResource(
                                Res.string.appearance_style_edit_color_brightness_decrease_cd,
                            ),
                            enabled = hsvState.value.value > 0f,
                            buttonWidth = horizontalStepperWidth,
                            buttonSize = horizontalStepperHeight,
                        )
                    }

                    // The hue steppers carry no enabled condition, because steppedHue wraps and
                    // every press changes the hue.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        StepperSquareIconButton(
                            onClick = { stepHue(-1) },
                            imageVector = FenvoVanIcons.arrowLeftAlt,
                            contentDescription = stringResource(Res.string.appearance_style_edit_color_hue_decrease_cd),
                            buttonWidth = horizontalStepperHeight,
                            buttonSize = horizontalStepperWidth,
                        )
                        HueSlider(
                            hue = hsvState.value.hue,
                            onHueChanged = { hue ->
                                hsvState.value = hsvState.value.copy(hue = hue)
                                syncHexFromHsv()
                            },
                            modifier = Modifier.weight(1f),
                        )
                        StepperSquareIconButton(
                            onClick = { stepHue(1) },
                            imageVector = FenvoVanIcons.arrowRightAlt,
                            contentDescription = stringResource(Res.string.appearance_style_edit_color_hue_increase_cd),
                            buttonWidth = horizontalStepperHeight,
                            buttonSize = horizontalStepperWidth,
                        )
                    }
                }

                Spacer(Modifier.height(UiDimensions.spaceMd))

                // IntrinsicSize.Min gives the row the height of its tallest child, the text field,
                // so the swatch's fillMaxHeight matches the field.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The swatch is drawn from hsvState, not from the text, so while the field
                    // holds invalid text it keeps showing the last valid color.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(top = OutlinedTextFieldLabelTopInset)
                            .clip(RoundedCornerShape(PickerCorner))
                            .contrastColorChip(
                                hsvToComposeColor(hsvState.value),
                                PickerCorner,
                            ),
                    )
                    // Every keystroke is stored as typed. Only text that validates is pushed into
                    // the HSV state, which moves the handles and the swatch.
                    OutlinedTextField(
                        value = hexInputState.value,
                        onValueChange = { value ->
                            hexInputState.value = value
                            if (isValidHexColor(value)) {
                                applyHexInput()
                            }
                        },
                        modifier = Modifier.width(hexFieldWidth(charCount = if (includeAlpha) 10 else 8))
                            .trackSoftwareKeyboardFocus(),
                        label = {
                            Text(text = stringResource(Res.string.appearance_style_edit_hex_color))
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        colors = plainOutlinedTextFieldColors(),
                        singleLine = true,
                    )
                }

                Spacer(Modifier.height(UiDimensions.spaceMd))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryActionButton(onClick = onDismiss) {
                        Text(text = stringResource(Res.string.action_cancel))
                    }
                    // Save is enabled only while the field validates. It returns the normalized
                    // field text rather than re-encoding the HSV state, so the result is what the
                    // user sees in the field.
                    PrimaryActionButton(
                        onClick = {
                            onConfirm(normalizeHexColor(hexInputState.value))
                        },
                        enabled = isValidHexColor(hexInputState.value),
                    ) {
                        Text(text = stringResource(Res.string.action_save))
                    }
                }
            }
        }
    }
}

/**
 * Measures every glyph in HexGlyphs with the current text style and multiplies the widest by
 * charCount. It converts that to dp and adds the field's start and end content padding. The result
 * is remembered per style, density, direction and count, so measuring repeats only when one of
 * those changes.
 */
@Composable
private fun hexFieldWidth(charCount: Int): Dp {
    val textStyle = LocalTextStyle.current
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val fieldPadding = OutlinedTextFieldDefaults.contentPadding()
    val layoutDirection = LocalLayoutDirection.current
    return remember(textStyle, density, layoutDirection, charCount) {
        // The widest of the 23 glyphs is used, so with a proportional font any mix of digits and
        // letters still fits.
        val widestGlyphPx = HexGlyphs.maxOf { glyph ->
            textMeasurer.measure(glyph.toString(), textStyle).size.width
        }
        // Measurement gives whole pixels. For example, a widest glyph of 20 px times 8 is 160 px,
        // which is 80 dp at density 2, before padding is added.
        with(density) { (widestGlyphPx * charCount).toDp() } +
            fieldPadding.calculateStartPadding(layoutDirection) +
            fieldPadding.calculateEndPadding(layoutDirection)
    }
}

/**
 * Rounds current to the nearest grid step, adds delta and clamps the step to 0..maxSteps. For
 * example, 0.537 with 100 steps rounds to 54, and +1 gives 0.55. An off-grid value therefore first
 * snaps, so one press can move it by more or less than 1/maxSteps. At 1.0, +1 gives step 101,
 * which clamps back to 1.0.
 */
private fun steppedFraction(current: Float, maxSteps: Int, delta: Int): Float {
    val step = (kotlin.math.round(current * maxSteps).toInt() + delta).coerceIn(0, maxSteps)
    return step.toFloat() / maxSteps
}

/**
 * Kotlin's % keeps the sign of the dividend, hence the add-and-modulo-again. Step -1 gives -1 %
 * 360 = -1, then 359, then 359 % 360 = 359, so 359/360. Step 360 gives 0.
 */
private fun steppedHue(current: Float, delta: Int): Float {
    val step = kotlin.math.round(current * HueSteps).toInt() + delta
    val wrapped = ((step % HueSteps) + HueSteps) % HueSteps
    return wrapped.toFloat() / HueSteps
}

/**
 * Saturation runs along x from 0 at the left edge to 1 at the right edge. Brightness runs along y
 * from 1 at the top edge to 0 at the bottom edge.
 */
@Composable
private fun SaturationValuePicker(
    hue: Float,
    saturation: Float,
    value: Float,
    onSaturationValueChanged: (Float, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints supplies maxWidth and maxHeight in dp for placing the handle below.
    BoxWithConstraints(
        modifier = modifier
            .height(PickerSurfaceHeight)
            .clip(RoundedCornerShape(PickerCorner))
            .border(1.dp, interfaceStyleColors().separator, RoundedCornerShape(PickerCorner))
            .pointerInput(hue) {
                awaitEachGesture {
                    // The press itself already reports a color, so a tap without movement still
                    // picks. Positions are in pixels, divided by the node size and clamped, so
                    // points past the edges stay on them. y is inverted: with a 320 px height, y =
                    // 80 gives 0.25 and a brightness of 0.75.
                    val down = awaitFirstDown()
                    onSaturationValueChanged(
                        (down.position.x / size.width).coerceIn(0f, 1f),
                        1f - (down.position.y / size.height).coerceIn(0f, 1f),
                    )
                    // Follows the same pointer until it lifts. Each change is consumed so other
                    // gesture handlers do not also act on it.
                    drag(down.id) { change ->
                        onSaturationValueChanged(
                            (change.position.x / size.width).coerceIn(0f, 1f),
                            1f - (change.position.y / size.height).coerceIn(0f, 1f),
                        )
                        change.consume()
                    }
                }
            },
    ) {
        // Layer order matters. The pure hue comes first, then a white-to-transparent wash making
        // the left edge saturation 0, then a transparent-to-black wash on top so the whole bottom
        // edge is black at brightness 0.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(color = hsvToComposeColor(HsvColor(hue = hue, saturation = 1f, value = 1f)))
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(Color.White, Color.Transparent),
                ),
            )
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Transparent, Color.Black),
                ),
            )
        }
        // Subtracting half the handle size centres the handle on the chosen point. With a 280 dp
        // width and saturation 0.5 the offset is 140 - 7 = 133 dp. At the edges half of the handle
        // falls outside the clip.
        val handleX = maxWidth * saturation - PickerHandleSize / 2
        // Brightness 1 puts the handle's centre on the top edge and brightness 0 on the bottom
        // edge, mirroring the inverted y used when picking.
        val handleY = maxHeight * (1f - value) - PickerHandleSize / 2
        Box(
            modifier = Modifier
                .offset(x = handleX, y = handleY)
                .size(PickerHandleSize)
                .border(2.dp, Color.White, CircleShape)
                .background(Color.Transparent, CircleShape),
        )
    }
}

/**
 * A horizontal strip where the x position of a touch, as a fraction of the width, becomes the hue.
 */
@Composable
private fun HueSlider(
    hue: Float,
    onHueChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(PickerHueHeight)
            .clip(RoundedCornerShape(PickerCorner))
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // The left edge gives hue 0 and the right edge gives 1. Positions past either
                    // edge are clamped.
                    onHueChanged((down.position.x / size.width).coerceIn(0f, 1f))
                    drag(down.id) { change ->
                        onHueChanged((change.position.x / size.width).coerceIn(0f, 1f))
                        change.consume()
                    }
                }
            },
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Seven stops at hues 0, 1/6 up to 1 at full saturation and brightness. They place one
            // sixth of the circle between stops, and the strip's gradient blends between them.
            val stops = (0..6).map { index ->
                hsvToComposeColor(HsvColor(hue = index / 6f, saturation = 1f, value = 1f))
            }
            drawRect(
                brush = Brush.horizontalGradient(colors = stops),
            )
        }
        val handleX = maxWidth * hue - PickerHandleSize / 2
        // The handle is centred vertically in the strip, and only its x follows the hue.
        val handleY = (maxHeight - PickerHandleSize) / 2
        Box(
            modifier = Modifier
                .offset(x = handleX, y = handleY)
                .size(PickerHandleSize)
                .border(2.dp, Color.White, CircleShape)
                .background(Color.Transparent, CircleShape),
        )
    }
}

/**
 * Converts through hsvToRgb and scales each channel by 255 with truncation, clamped to 0..255. It
 * packs alpha into bits 24 to 31, red into 16 to 23, green into 8 to 15 and blue into 0 to 7. For
 * example, red 1, green 0.5, blue 0 and alpha 1 give 0xFF7F0000, since 127.5 truncates to 127. The
 * infix shl and or share one precedence and group left to right, so the first term needs no
 * parentheses.
 */
private fun hsvToComposeColor(color: HsvColor): Color {
    val rgb = hsvToRgb(color)
    val argb =
        (rgb.alpha * 255).toInt().coerceIn(0, 255) shl 24 or
            ((rgb.red * 255).toInt().coerceIn(0, 255) shl 16) or
            ((rgb.green * 255).toInt().coerceIn(0, 255) shl 8) or
            (rgb.blue * 255).toInt().coerceIn(0, 255)
    return toComposeColorFromArgb(argb.toLong())
}
