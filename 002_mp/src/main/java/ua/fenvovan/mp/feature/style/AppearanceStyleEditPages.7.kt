package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.text.toFixedDecimals
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_annotation_marker_width
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_highlighting_opacity
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_highlighting_opacity_description
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_reading_plan_item_bar_width

// Bible page rows: background override and color, highlighting opacity and marker bar widths.
@Composable
private fun bibleEditPageContent(
    bible: BibleAppearance,
    overrideLabel: String,
    backgroundLabel: String,
    previewAppearanceMode: AppearanceMode,
    onBibleChange: (String, BibleAppearance) -> Unit,
) {
    val override = AppearanceStylePreviewTarget.BibleBackgroundOverride
    // Keyed on bible so the lambda always copies the latest value. A stale capture would make the
    // copy overwrite edits made since then.
    val onOverrideChange: (Boolean) -> Unit = remember(onBibleChange, overrideLabel, bible) {
        { checked: Boolean -> backgroundOverrideChanged(onBibleChange, overrideLabel, bible, checked) }
    }
    AppearanceStyleBooleanRow(
        label = overrideLabel,
        checked = bible.overrideWorkspaceWindowBackground,
        onCheckedChange = onOverrideChange,
        previewTarget = override,
    )

    // The color row is shown only while the override is on. Turning the override off hides the row
    // but leaves backgroundColor in bible unchanged.
    if (bible.overrideWorkspaceWindowBackground) {
        val background = AppearanceStylePreviewTarget.BibleBackground
        val onBackgroundChange: (DayNightColor) -> Unit = remember(onBibleChange, backgroundLabel, bible) {
            { updated: DayNightColor -> backgroundColorChanged(onBibleChange, backgroundLabel, bible, updated) }
        }
        AppearanceStyleDayNightColorRow(
            label = backgroundLabel,
            value = bible.backgroundColor,
            previewAppearanceMode = previewAppearanceMode,
            onValueChange = onBackgroundChange,
            previewTarget = background,
        )
    }

    val highlightingOpacityLabel = stringResource(Res.string.appearance_style_edit_color_highlighting_opacity)
    val highlightingOpacityDescription =
        stringResource(Res.string.appearance_style_edit_color_highlighting_opacity_description)
    // The label is a key too. The handler passes it to onBibleChange, so a language change must
    // rebuild the lambda.
    val onHighlightingOpacityChange: (Float) -> Unit = remember(onBibleChange, highlightingOpacityLabel, bible) {
        { value: Float -> highlightingOpacityChanged(onBibleChange, highlightingOpacityLabel, bible, value) }
    }
    // No keys: the formatter captures nothing that changes between recompositions.
    val highlightingOpacityFormatter = remember {
        { value: Float -> highlightingOpacityText(value) }
    }
    // Opacity runs 0 to 100 in steps of 5, which gives 21 positions.
    AppearanceStyleFloatValueRow(
        label = highlightingOpacityLabel,
        value = bible.backgroundColorOpacity,
        onValueChange = onHighlightingOpacityChange,
        description = highlightingOpacityDescription,
        step = 5f,
        minimum = 0f,
        maximum = 100f,
        formatValue = highlightingOpacityFormatter,
        previewTarget = AppearanceStylePreviewTarget.AnnotationHighlightRow,
    )

    val annotationBarWidthLabel = stringResource(Res.string.appearance_style_edit_annotation_marker_width)
    val onAnnotationBarWidthChange: (Float) -> Unit = remember(onBibleChange, annotationBarWidthLabel, bible) {
        { value: Float -> annotationBarWidthChanged(onBibleChange, annotationBarWidthLabel, bible, value) }
    }
    val annotationBarWidthFormatter = remember {
        { value: Float -> annotationBarWidthText(value) }
    }
    // The annotation marker width runs 3 to 50 in steps of 1, so it never drops below 3.
    AppearanceStyleFloatValueRow(
        label = annotationBarWidthLabel,
        value = bible.annotationMarkerWidth,
        onValueChange = onAnnotationBarWidthChange,
        step = 1f,
        minimum = 3f,
        maximum = 50f,
        formatValue = annotationBarWidthFormatter,
        previewTarget = AppearanceStylePreviewTarget.AnnotationMarker,
    )

    val readingPlanBarWidthLabel = stringResource(Res.string.appearance_style_edit_reading_plan_item_bar_width)
    val onReadingPlanBarWidthChange: (Float) -> Unit = remember(onBibleChange, readingPlanBarWidthLabel, bible) {
        { value: Float -> readingPlanBarWidthChanged(onBibleChange, readingPlanBarWidthLabel, bible, value) }
    }
    val readingPlanBarWidthFormatter = remember {
        { value: Float -> readingPlanBarWidthText(value) }
    }
    // The reading-plan bar width runs 1 to 10 in steps of 1.
    AppearanceStyleFloatValueRow(
        label = readingPlanBarWidthLabel,
        value = bible.readingPlanItemBarWidth,
        onValueChange = onReadingPlanBarWidthChange,
        step = 1f,
        minimum = 1f,
        maximum = 10f,
        formatValue = readingPlanBarWidthFormatter,
        previewTarget = AppearanceStylePreviewTarget.ReadingPlanItemBar,
    )

}

/**
 * This handler takes bible before the label, unlike the other handlers here, so callers must pass
 * arguments in that order.
 */
private fun textStyleChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    bible: BibleAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    // Each handler sends the row label together with a copy of bible in which one field is
    // replaced. Every other field keeps its value from the bible passed in.
    onBibleChange(label, bible.copy(textStyle = updated))
}

private fun lineSpacingChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    lineSpacingLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    // Line spacing is stored after roundedLineSpacingRatio, not as the raw slider value. The
    // spacing and indent handlers below store their values unrounded.
    onBibleChange(lineSpacingLabel, bible.copy(lineSpacingRatio = value.roundedLineSpacingRatio()))
}

private fun lineSpacingText(ratio: Float): String {
    // The ratio is always shown with two decimals, matching the rounded stored value.
    return toFixedDecimals(ratio, 2)
}

private fun spaceBeforeSubheadingChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeSubheadingLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(spaceBeforeSubheadingLabel, bible.copy(spaceBeforeSubheading = value))
}

private fun spaceBeforeVerseChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeVerseLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(spaceBeforeVerseLabel, bible.copy(spaceBeforeVerse = value))
}

private fun spaceBeforeParagraphChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    spaceBeforeParagraphLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(spaceBeforeParagraphLabel, bible.copy(spaceBeforeParagraph = value))
}

private fun firstLineIndentChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    firstLineIndentLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(firstLineIndentLabel, bible.copy(firstLineIndent = value))
}

private fun indentChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    indentLabel: String,
    bible: BibleAppearance,
    value: Float,
) {
    onBibleChange(indentLabel, bible.copy(indent = value))
}
