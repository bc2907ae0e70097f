package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_activated_hyperlink
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_annotation_or_highlight
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_reading_plan_item_bar
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_selected_text
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_number_of_colors
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_value_underline_thickness

/**
 * Style edits the bible view: selected text, activated hyperlinks, reading plan item bar,
 * annotation highlights and underlines.
 */
@Composable
internal fun BibleEditPage(
    bible: BibleAppearance,
    defaultBible: BibleAppearance,
    onBibleChange: (String, BibleAppearance) -> Unit,
    previewAppearanceMode: AppearanceMode,
) {
    // These labels are read once because each is used both as the row label and as the first
    // argument to onBibleChange.
    val selectedTextLabel = stringResource(Res.string.appearance_style_edit_color_selected_text)
    val activatedHyperlinkLabel = stringResource(Res.string.appearance_style_edit_color_activated_hyperlink)
    val numberOfColorsLabel = stringResource(Res.string.appearance_style_edit_value_number_of_colors)

    // Every change sends a copy of the whole bible with only one field replaced.
    AppearanceStyleDayNightColorRow(
        label = selectedTextLabel,
        dayNightColor = bible.selectedTextBackgroundColor,
        previewAppearanceMode = previewAppearanceMode,
        onDayNightColorChange = { updated ->
            onBibleChange(selectedTextLabel, bible.copy(selectedTextBackgroundColor = updated))
        },
        previewTarget = AppearanceStylePreviewTarget.SelectedText,
    )
    AppearanceStyleDayNightColorRow(
        label = activatedHyperlinkLabel,
        dayNightColor = bible.activatedHyperlinkBackgroundColor,
        previewAppearanceMode = previewAppearanceMode,
        onDayNightColorChange = { updated ->
            onBibleChange(activatedHyperlinkLabel, bible.copy(activatedHyperlinkBackgroundColor = updated))
        },
        previewTarget = AppearanceStylePreviewTarget.ActivatedHyperlink,
    )
    val readingPlanItemBarLabel = stringResource(Res.string.appearance_style_edit_color_reading_plan_item_bar)
    AppearanceStyleDayNightColorRow(
        label = readingPlanItemBarLabel,
        dayNightColor = bible.readingPlanItemBarColor,
        previewAppearanceMode = previewAppearanceMode,
        onDayNightColorChange = { updated ->
            onBibleChange(readingPlanItemBarLabel, bible.copy(readingPlanItemBarColor = updated))
        },
        previewTarget = AppearanceStylePreviewTarget.ReadingPlanItemBar,
    )
    // The count comes from the list size, so changing it adds or removes colour rows below. The
    // slider value is truncated, so 3.7 becomes 3. The 99 passed to withCount matches
    // maximumValue. The default is a fixed 1 and is not taken from defaultBible.
    AppearanceStyleFloatValueRow(
        label = numberOfColorsLabel,
        value = bible.annotationCategoryColors.size.toFloat(),
        onValueChange = { value ->
            onBibleChange(
                numberOfColorsLabel,
                bible.copy(annotationCategoryColors = bible.annotationCategoryColors.withCount(value.toInt(), 99))
            )
        },
        defaultValue = 1f,
        minimumValue = 1f,
        maximumValue = 99f,
        format = { value -> value.toInt().toString() },
        previewTarget = AppearanceStylePreviewTarget.AnnotationHighlightRow,
    )
    // There is one row per current colour, numbered from 1 (index 0 shows 1). The callback copies
    // the list and replaces only its own index, leaving the other colours unchanged.
    bible.annotationCategoryColors.forEachIndexed { index, color ->
        val label = stringResource(Res.string.appearance_style_edit_color_annotation_or_highlight, index + 1)
        AppearanceStyleDayNightColorRow(
            label = label,
            dayNightColor = color,
            previewAppearanceMode = previewAppearanceMode,
            onDayNightColorChange = { updated ->
                val newColors = bible.annotationCategoryColors.toMutableList()
                newColors[index] = updated
                onBibleChange(label, bible.copy(annotationCategoryColors = newColors))
            },
            previewTarget = AppearanceStylePreviewTarget.AnnotationHighlight(index),
        )
    }

    val underlineThicknessLabel = stringResource(Res.string.appearance_style_edit_value_underline_thickness)
    // coerceIn keeps the stored thickness within 0..20 even if the row reports a value outside its
    // bounds. A reported 7.9 is stored as 7.
    AppearanceStyleFloatValueRow(
        label = underlineThicknessLabel,
        value = bible.underlineThickness.toFloat(),
        onValueChange = { value ->
            onBibleChange(underlineThicknessLabel, bible.copy(underlineThickness = value.toInt().coerceIn(0, 20)))
        },
        defaultValue = defaultBible.underlineThickness.toFloat(),
        minimumValue = 0f,
        maximumValue = 20f,
        format = { value -> value.toInt().toString() },
        previewTarget = AppearanceStylePreviewTarget.UnderlineThickness,
    )

    // This reuses numberOfColorsLabel, so onBibleChange gets the same label here as for the
    // annotation count row. Only previewTarget tells the two apart.
    AppearanceStyleFloatValueRow(
        label = numberOfColorsLabel,
        value = bible.underlineColors.size.toFloat(),
        onValueChange = { value ->
            onBibleChange(
                numberOfColorsLabel,
                bible.copy(underlineColors = bible.underlineColors.withCount(value.toInt(), 99))
            )
        },
        defaultValue = 1f,
        minimumValue = 1f,
        maximumValue = 99f,
        format = { value -> value.toInt().toString() },
        previewTarget = AppearanceStylePreviewTarget.UnderlineRow,
    )
    // Underline colours use the annotation/highlight string, so their labels read the same as the
    // annotation rows. For example, both lists show "… 1" for index 0.
    bible.underlineColors.forEachIndexed { index, color ->
        val label = stringResource(Res.string.appearance_style_edit_color_annotation_or_highlight, index + 1)
        AppearanceStyleDayNightColorRow(
            label = label,
            dayNightColor = color,
            previewAppearanceMode = previewAppearanceMode,
            onDayNightColorChange = { updated ->
                val newColors = bible.underlineColors.toMutableList()
                newColors[index] = updated
                onBibleChange(label, bible.copy(underlineColors = newColors))
            },
            previewTarget = AppearanceStylePreviewTarget.UnderlineColor(index),
        )
    }
}
