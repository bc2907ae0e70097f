/*
 * Builds the Compose form and dialog that edit appearance style generation parameters. The dialog
 * keeps the edited copy in its own state, passes it to the form and receives each edit back
 * through onParamsChange; the form itself never mutates what it is given. The seed and night seed
 * swatches open one shared color picker, chosen by a local target value, and the picker's
 * confirmed hex is parsed back into an ARGB Int on the matching field. Enum-to-string-resource
 * mappings at the end supply the labels and descriptions for the palette and contrast combo boxes.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.GenerationContrastLevel
import ua.fenvovan.mp.domain.style.GenerationPaletteStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_contrast
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_contrast_default
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_contrast_default_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_contrast_high
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_contrast_high_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_contrast_medium
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_contrast_medium_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_generate
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_generate_bible_book_colors
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_night_seed_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_content
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_content_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_expressive
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_expressive_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_fidelity
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_fidelity_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_fruit_salad
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_fruit_salad_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_monochrome
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_monochrome_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_neutral
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_neutral_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_rainbow
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_rainbow_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_style
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_tonal_spot
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_tonal_spot_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_vibrant
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_palette_vibrant_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_seed_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_seed_color_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generation_title
import ua.fenvovan.mp.shared.generated.resources.cancel

/**
 * Holds no copy of params, so every control reports a changed copy through onParamsChange and the
 * caller must pass that copy back as params, or the edit is not shown; only the open color picker
 * target is local state.
 */
@Composable
fun AppearanceStyleGenerationForm(
    params: AppearanceStyleGenerationParams,
    onParamsChange: (AppearanceStyleGenerationParams) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null means no picker is shown; a swatch click sets SEED or NIGHT, and both dismiss and
    // confirm reset it to null, so at most one picker exists at a time.
    var colorPickerTarget by remember { mutableStateOf<ColorPickerTarget?>(null) }
    // A null night seed means the night palette follows the day seed, so the checkbox and the
    // night swatch depend only on whether that field is set.
    val useSeparateNightSeed = params.nightSeedColorArgb != null
    // This is the effective night color: the stored value when set, otherwise the day seed. For
    // example, with seed 0xFF3366CC and no night seed, both the checkbox handler and the picker
    // start from 0xFF3366CC.
    val nightSeedColorArgb = params.nightSeedColorArgb ?: params.seedColorArgb
    val colors = interfaceStyleColors()

    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        horizontalAlignment = Alignment.Start,
        modifier = modifier,
    ) {
        ColorSwatchRow(
            label = stringResource(Res.string.appearance_style_generation_seed_color),
            description = stringResource(Res.string.appearance_style_generation_seed_color_description),
            colorArgb = params.seedColorArgb,
            onClick = { colorPickerTarget = ColorPickerTarget.SEED },
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
        ) {
            Checkbox(
                checked = useSeparateNightSeed,
                onCheckedChange = { checked ->
                    onParamsChange(
                        params.copy(
                            nightSeedColorArgb = if (checked) nightSeedColorArgb else null,
                        ),
                    )
                },
            )
            Text(
                text = stringResource(Res.string.appearance_style_generation_night_seed_color),
                color = colors.foreground,
            )
        }
        // The night swatch, and so the NIGHT picker target, can only be reached while a separate
        // night seed is enabled.
        if (useSeparateNightSeed) {
            ColorSwatchRow(
                label = stringResource(Res.string.appearance_style_generation_night_seed_color),
                colorArgb = nightSeedColorArgb,
                onClick = { colorPickerTarget = ColorPickerTarget.NIGHT },
            )
        }
        // Options follow the enum's declaration order, and the supporting text shows the
        // description of the current selection, not of the hovered item.
        InterfaceComboBox(
            label = AnnotatedString(stringResource(Res.string.appearance_style_generation_palette_style)),
            selectedText = stringResource(params.paletteStyle.labelRes()),
            options = GenerationPaletteStyle.entries.toList(),
            optionLabel = { stringResource(it.labelRes()) },
            selectedOption = params.paletteStyle,
            onOptionSelected = { onParamsChange(params.copy(paletteStyle = it)) },
            supportingText = stringResource(params.paletteStyle.descriptionRes()),
            optionContent = { style, _ ->
                PaletteMenuItemContent(stringResource(style.labelRes()), stringResource(style.descriptionRes()))
            },
        )
        // Built the same way as the palette combo box, over the contrast enum.
        InterfaceComboBox(
            label = AnnotatedString(stringResource(Res.string.appearance_style_generation_contrast)),
            selectedText = stringResource(params.contrastLevel.labelRes()),
            options = GenerationContrastLevel.entries.toList(),
            optionLabel = { stringResource(it.labelRes()) },
            selectedOption = params.contrastLevel,
            onOptionSelected = { onParamsChange(params.copy(contrastLevel = it)) },
            supportingText = stringResource(params.contrastLevel.descriptionRes()),
            optionContent = { level, _ ->
                PaletteMenuItemContent(stringResource(level.labelRes()), stringResource(level.descriptionRes()))
            },
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
        ) {
            // Writes only the book-colors flag; the seed fields are left untouched.
            Checkbox(
                checked = params.generateBibleBookColors,
                onCheckedChange = { checked ->
                    onParamsChange(params.copy(generateBibleBookColors = checked))
                },
            )
            Text(
                text = stringResource(Res.string.appearance_style_generation_generate_bible_book_colors),
                color = colors.foreground,
            )
        }
    }

    // Placed after the Column so the picker is emitted as a separate dialog rather than as a form
    // row; initial color and title both come from the same target.
    colorPickerTarget?.let { target ->
        val initialArgb = when (target) {
            ColorPickerTarget.SEED -> params.seedColorArgb
            // Uses the effective night color, so the picker opens on the day seed when no separate
            // night color has been stored.
            ColorPickerTarget.NIGHT -> nightSeedColorArgb
        }
        val title = stringResource(
            when (target) {
                ColorPickerTarget.SEED -> Res.string.appearance_style_generation_seed_color
                ColorPickerTarget.NIGHT -> Res.string.appearance_style_generation_night_seed_color
            },
        )
        // The initial color goes through argbToHex, which keeps only the low 24 bits, so
        // 0xFF3366CC opens as "#3366cc" and 0xFF0000FF as "#0000ff" thanks to the zero padding.
        // The confirmed hex is parsed by DayNightColor.parseColorArgb and narrowed with toInt
        // before it is stored.
        AppearanceStyleColorPickerDialog(
            title = title,
            initialColor = argbToHex(initialArgb),
            onDismiss = { colorPickerTarget = null },
            onConfirm = { hex ->
                val parsed = DayNightColor.parseColorArgb(hex).toInt()
                when (target) {
                    // Only the field that opened the picker is changed, and the target is cleared
                    // after the change is emitted, so the picker closes on confirm.
                    ColorPickerTarget.SEED -> onParamsChange(params.copy(seedColorArgb = parsed))
                    ColorPickerTarget.NIGHT -> onParamsChange(params.copy(nightSeedColorArgb = parsed))
                }
                colorPickerTarget = null
            },
        )
    }
}

/**
 * Two stacked lines, a title in the search text style and a smaller secondary description, used as
 * the menu item body by both combo boxes.
 */
@Composable
internal fun PaletteMenuItemContent(title: String, description: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = title,
            style = rememberInterfaceSearchTextStyle(),
            color = interfaceStyleColors().foreground,
        )
        Text(
            text = description,
            style = MaterialTheme.typography.bodySmall,
            color = interfaceStyleColors().ancillaryText,
        )
    }
}

/**
 * Wraps the form in an alert dialog that owns the edited parameters until Generate hands them to
 * the caller.
 */
@Composable
fun AppearanceStyleGenerationDialog(
    initialParams: AppearanceStyleGenerationParams,
    onDismiss: () -> Unit,
    onGenerate: (AppearanceStyleGenerationParams) -> Unit,
) {
    // Keyed on initialParams, so passing different initial parameters discards the edits in
    // progress and restarts from the new value.
    var params by remember(initialParams) { mutableStateOf(initialParams) }
    // The confirm button calls only onGenerate and never onDismiss, so closing the dialog after
    // generating is up to the caller. Cancel and an outside or back dismissal both call onDismiss,
    // and unconfirmed edits are dropped.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(
                onClick = { onGenerate(params) },
            ) {
                Text(stringResource(Res.string.appearance_style_generation_generate))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.cancel))
            }
        },
        title = {
            Text(stringResource(Res.string.appearance_style_generation_title))
        },
        text = {
            AppearanceStyleGenerationForm(
                params = params,
                onParamsChange = { params = it },
            )
        },
    )
}

/**
 * A full-width row with the text on the left and a clickable color chip on the right; description
 * is optional, and the night seed row passes none.
 */
@Composable
private fun ColorSwatchRow(
    label: String,
    colorArgb: Int,
    onClick: () -> Unit,
    description: String? = null,
) {
    val colors = interfaceStyleColors()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the text all the width the fixed 32 dp chip leaves, so a long label or
        // description wraps instead of pushing the chip out of view.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = UiDimensions.spaceMd),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = colors.foreground,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Without a description only the label line is drawn, so the row has no empty gap.
            if (description != null) {
                Text(
                    text = description,
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // clip comes before clickable so the touch indication stays inside the rounded corners.
        // The same 6 dp radius is passed to contrastColorChip, which receives the ARGB value
        // converted to a Compose color.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onClick)
                .contrastColorChip(colorArgb.toComposeColorFromArgb(), 6.dp),
        )
    }
}

// Formats the RGB part as "#rrggbb"; the alpha channel is dropped.
private fun argbToHex(argb: Int): String =
    "#${(argb and 0xFFFFFF).toString(16).padStart(6, '0')}"

/**
 * The when is exhaustive over the enum with no else branch, so a new palette style is a compile
 * error here until a label resource is mapped.
 */
internal fun GenerationPaletteStyle.labelRes(): StringResource =
    when (this) {
        GenerationPaletteStyle.TONAL_SPOT -> Res.string.appearance_style_generation_palette_tonal_spot
        GenerationPaletteStyle.VIBRANT -> Res.string.appearance_style_generation_palette_vibrant
        GenerationPaletteStyle.EXPRESSIVE -> Res.string.appearance_style_generation_palette_expressive
        GenerationPaletteStyle.NEUTRAL -> Res.string.appearance_style_generation_palette_neutral
        GenerationPaletteStyle.MONOCHROME -> Res.string.appearance_style_generation_palette_monochrome
        GenerationPaletteStyle.CONTENT -> Res.string.appearance_style_generation_palette_content
        GenerationPaletteStyle.FIDELITY -> Res.string.appearance_style_generation_palette_fidelity
        GenerationPaletteStyle.RAINBOW -> Res.string.appearance_style_generation_palette_rainbow
        GenerationPaletteStyle.FRUIT_SALAD -> Res.string.appearance_style_generation_palette_fruit_salad
    }

/**
 * Kept in step with labelRes: each palette style needs a matching description, and a missing
 * branch fails to compile for the same reason.
 */
internal fun GenerationPaletteStyle.descriptionRes(): StringResource =
    when (this) {
        GenerationPaletteStyle.TONAL_SPOT -> Res.string.appearance_style_generation_palette_tonal_spot_description
        GenerationPaletteStyle.VIBRANT -> Res.string.appearance_style_generation_palette_vibrant_description
        GenerationPaletteStyle.EXPRESSIVE -> Res.string.appearance_style_generation_palette_expressive_description
        GenerationPaletteStyle.NEUTRAL -> Res.string.appearance_style_generation_palette_neutral_description
        GenerationPaletteStyle.MONOCHROME -> Res.string.appearance_style_generation_palette_monochrome_description
        GenerationPaletteStyle.CONTENT -> Res.string.appearance_style_generation_palette_content_description
        GenerationPaletteStyle.FIDELITY -> Res.string.appearance_style_generation_palette_fidelity_description
        GenerationPaletteStyle.RAINBOW -> Res.string.appearance_style_generation_palette_rainbow_description
        GenerationPaletteStyle.FRUIT_SALAD -> Res.string.appearance_style_generation_palette_fruit_salad_description
    }

/**
 * The three contrast levels map to their label resources, and any added level must be mapped here
 * before the code compiles.
 */
internal fun GenerationContrastLevel.labelRes(): StringResource =
    when (this) {
        GenerationContrastLevel.DEFAULT -> Res.string.appearance_style_generation_contrast_default
        GenerationContrastLevel.MEDIUM -> Res.string.appearance_style_generation_contrast_medium
        GenerationContrastLevel.HIGH -> Res.string.appearance_style_generation_contrast_high
    }

/**
 * Supplies the supporting text under the contrast combo box and the second line of each of its
 * menu items.
 */
internal fun GenerationContrastLevel.descriptionRes(): StringResource =
    when (this) {
        GenerationContrastLevel.DEFAULT -> Res.string.appearance_style_generation_contrast_default_description
        GenerationContrastLevel.MEDIUM -> Res.string.appearance_style_generation_contrast_medium_description
        GenerationContrastLevel.HIGH -> Res.string.appearance_style_generation_contrast_high_description
    }
