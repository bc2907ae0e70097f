package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.text.toFixedDecimals
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StudyAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_underline
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_underline_thickness

// Content and callbacks of the Bible underline section and the Study typography section.
// Declared in other parts of this file and used here:
//   private fun Float.roundedLineSpacingRatio(): Float
//   private fun bibleEditPageLambda17_0_0(onBibleChange: (String, BibleAppearance) -> Unit, label: String, bible: BibleAppearance, value: Float)
//   private fun bibleEditPageLambda17_1_0(value: Float): String
//   private fun bibleEditPageLambda17_2_0(onBibleChange: (String, BibleAppearance) -> Unit, label: String, bible: BibleAppearance, value: Float)
//   private fun bibleEditPageLambda17_3_0(value: Float): String
//   private fun bibleEditPageLambda17_4_0_0(onBibleChange: (String, BibleAppearance) -> Unit, label: String, bible: BibleAppearance, index: Int, updated: DayNightColor)
//   BibleEditPage, TextStyleColorEditor
@Composable
private fun bibleEditPageLambda17(
    bible: BibleAppearance,
    onBibleChange: (String, BibleAppearance) -> Unit,
    numberOfColorsLabel: String,
    previewAppearanceMode: AppearanceMode,
) {
    val underlineThicknessLabel = stringResource(Res.string.appearance_style_edit_underline_thickness)
    // The callback is remembered with the current bible as a key, so each edit rebuilds it around
    // the latest snapshot. Dropping that key would apply later edits to a stale appearance.
    // Thickness moves in whole steps from 0 to 20.
    AppearanceStyleFloatValueRow(
        underlineThicknessLabel,
        bible.underlineThickness,
        remember(onBibleChange, underlineThicknessLabel, bible) {
            { value: Float -> bibleEditPageLambda17_0_0(onBibleChange, underlineThicknessLabel, bible, value) }
        },
        step = 1.0f,
        minValue = 0.0f,
        maxValue = 20.0f,
        valueText = remember { { value: Float -> bibleEditPageLambda17_1_0(value) } },
        previewTarget = AppearanceStylePreviewTarget.UnderlineColorRow,
    )
    // The count shown here is the size of the underline colour list, and the row never goes below
    // one colour. The valueText formatters capture nothing, so they are remembered without keys.
    AppearanceStyleFloatValueRow(
        numberOfColorsLabel,
        bible.underlineColors.size.toFloat(),
        remember(onBibleChange, numberOfColorsLabel, bible) {
            { value: Float -> bibleEditPageLambda17_2_0(onBibleChange, numberOfColorsLabel, bible, value) }
        },
        step = 1.0f,
        minValue = 1.0f,
        maxValue = 99.0f,
        valueText = remember { { value: Float -> bibleEditPageLambda17_3_0(value) } },
        previewTarget = AppearanceStylePreviewTarget.UnderlineColorRow,
    )
    // One colour row per underline colour, labelled from 1.
    bible.underlineColors.forEachIndexed { index, color ->
        val label = stringResource(Res.string.appearance_style_edit_color_underline, index + 1)
        // Index is part of the key so that each row's callback targets its own colour slot, not
        // one captured for another position.
        AppearanceStyleDayNightColorRow(
            label,
            color,
            previewAppearanceMode,
            remember(onBibleChange, label, bible, index) {
                { updated: DayNightColor -> bibleEditPageLambda17_4_0_0(onBibleChange, label, bible, index, updated) }
            },
            previewTarget = AppearanceStylePreviewTarget.UnderlineColor(index),
        )
    }
}

@Composable
private fun bibleEditPageLambda18(
    bible: BibleAppearance,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: Map<String, Boolean>,
    availableFonts: List<String>,
    onBibleChange: (String, BibleAppearance) -> Unit,
) {
    // This forwards its arguments unchanged to BibleEditPage.
    BibleEditPage(bible, previewAppearanceMode, expandedGroups, availableFonts, onBibleChange)
}

@Composable
private fun textStyleColorEditorLambda0(
    label: String,
    textStyle: StyleTextStyle,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    previewTarget: AppearanceStylePreviewTarget,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    blinkTypographyControls: Boolean,
    showUnderlineControl: Boolean,
) {
    // This forwards its arguments unchanged and in the same order.
    TextStyleColorEditor(
        label,
        textStyle,
        previewAppearanceMode,
        availableFonts,
        previewTarget,
        onTextStyleChange,
        blinkTypographyControls,
        showUnderlineControl,
    )
}

private fun studyEditPageLambda1_0_0(
    onStudyChange: (String, StudyAppearance) -> Unit,
    study: StudyAppearance,
    label: String,
    updated: StyleTextStyle,
) {
    // Only bodyTextStyle is replaced. Every other field comes from the study snapshot captured
    // when the callback was remembered.
    onStudyChange(label, study.copy(bodyTextStyle = updated))
}

private fun studyEditPageLambda1_1_0(
    onStudyChange: (String, StudyAppearance) -> Unit,
    lineSpacingLabel: String,
    study: StudyAppearance,
    value: Float,
) {
    onStudyChange(lineSpacingLabel, study.copy(linesSpacingRatio = value.roundedLineSpacingRatio()))
}

private fun studyEditPageLambda1_2_0(ratio: Float): String {
    // Two decimals match the 0.05 step, so every reachable ratio, such as 1.15, shows without
    // loss.
    return toFixedDecimals(ratio, 2)
}

@Composable
private fun studyEditPageLambda1(
    typographyLabel: String,
    study: StudyAppearance,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    onStudyChange: (String, StudyAppearance) -> Unit,
    lineSpacingLabel: String,
) {
    AppearanceStyleSettingLabel(
        typographyLabel,
        previewTarget = AppearanceStylePreviewTarget.StudyContentTypography,
    )
    // The editor passes its own label into the callback, so only onStudyChange and study are keys.
    // The underline control is hidden for study body text.
    AppearanceStyleTextStyleEditor(
        typographyLabel,
        study.bodyTextStyle,
        previewAppearanceMode,
        availableFonts,
        remember(onStudyChange, study) {
            { label: String, updated: StyleTextStyle -> studyEditPageLambda1_0_0(onStudyChange, study, label, updated) }
        },
        showUnderlineControl = false,
        previewTarget = AppearanceStylePreviewTarget.StudyContentTypography,
    )
    // The ratio moves in steps of 0.05 between 0.5 and 3.0. For example, 1.0 raised by three steps
    // gives 1.15.
    AppearanceStyleFloatValueRow(
        lineSpacingLabel,
        study.linesSpacingRatio,
        remember(onStudyChange, lineSpacingLabel, study) {
            { value: Float -> studyEditPageLambda1_1_0(onStudyChange, lineSpacingLabel, study, value) }
        },
        step = 0.05f,
        minValue = 0.5f,
        maxValue = 3.0f,
        valueText = remember { { ratio: Float -> studyEditPageLambda1_2_0(ratio) } },
        previewTarget = AppearanceStylePreviewTarget.StudyContentTypography,
    )
}

private fun studyEditPageLambda3_0_0(
    onStudyChange: (String, StudyAppearance) -> Unit,
    overrideBackgroundLabel: String,
    study: StudyAppearance,
    checked: Boolean,
) {
    // Like the other study callbacks, this copies from the captured snapshot and changes one field
    // only.
    onStudyChange(overrideBackgroundLabel, study.copy(overrideBackground = checked))
}

private fun studyEditPageLambda3_1_0(
    onStudyChange: (String, StudyAppearance) -> Unit,
    backgroundLabel: String,
    study: StudyAppearance,
    updated: DayNightColor,
) {
    onStudyChange(backgroundLabel, study.copy(background = updated))
}
