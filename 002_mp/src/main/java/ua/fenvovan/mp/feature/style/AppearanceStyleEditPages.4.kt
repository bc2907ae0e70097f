package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StudyAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_bible_group_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_dt_verse_baseline
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_open_window_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_open_window_file
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_study_window_text_color
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_override_workspace_window_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_override_workspace_window_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_spacing_line
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_study_group_content
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_study_group_text_colors
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_study_typography
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_toggle_italic
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_toggle_superscript

/**
 * This passes everything straight through. Typography controls blink by default and the underline
 * control is hidden unless asked for.
 */
@Composable
private fun TextStyleColorEditor(
    label: String,
    textStyle: StyleTextStyle,
    previewAppearanceMode: AppearanceMode,
    availableFonts: List<String>,
    previewTarget: AppearanceStylePreviewTarget,
    onTextStyleChange: (String, StyleTextStyle) -> Unit,
    blinkTypographyControls: Boolean = true,
    showUnderlineControl: Boolean = false,
) {
    AppearanceStyleTextStyleEditor(
        label = label,
        textStyle = textStyle,
        previewAppearanceMode = previewAppearanceMode,
        availableFonts = availableFonts,
        onTextStyleChange = onTextStyleChange,
        blinkTypographyControls = blinkTypographyControls,
        previewTarget = previewTarget,
        showUnderlineControl = showUnderlineControl,
    )
}

/**
 * Each callback copies the `study` captured in this composition and reports it with a fixed change
 * key. The parent has to recompose with the returned value before the next edit, or that edit
 * starts from the old copy.
 */
@Composable
private fun StudyEditPage(
    study: StudyAppearance,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    availableFonts: List<String>,
    onStudyChange: (String, StudyAppearance) -> Unit,
) {
    // These labels are resolved once, before the groups are built, and reused inside their content
    // lambdas.
    val overrideBackgroundLabel = stringResource(Res.string.appearance_style_edit_override_workspace_window_background)
    val backgroundLabel = stringResource(Res.string.appearance_style_edit_color_background)
    val overrideForegroundLabel = stringResource(Res.string.appearance_style_edit_override_workspace_window_foreground)
    val textColorLabel = stringResource(Res.string.appearance_style_edit_color_study_window_text_color)
    val typographyLabel = stringResource(Res.string.appearance_style_edit_study_typography)
    val lineSpacingLabel = stringResource(Res.string.appearance_style_edit_spacing_line)

    // Content group
    val contentGroupKey = "study_typography"
    // A group key missing from expandedGroups reads as collapsed. The first toggle stores true, so
    // every group starts closed until the user opens it.
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_study_group_content),
        isExpanded = expandedGroups[contentGroupKey] == true,
        onToggle = {
            expandedGroups[contentGroupKey] = !(expandedGroups[contentGroupKey] == true)
        },
    ) {
        // The key passed in by the text-style editor is ignored. Body-text changes always report
        // "study_body_text".
        TextStyleColorEditor(
            label = typographyLabel,
            textStyle = study.bodyText,
            previewAppearanceMode = previewAppearanceMode,
            availableFonts = availableFonts,
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
            onTextStyleChange = { _, style -> onStudyChange("study_body_text", study.copy(bodyText = style)) },
            showUnderlineControl = false,
        )
        AppearanceStyleSwitchPreferenceRow(
            title = stringResource(Res.string.appearance_style_edit_toggle_superscript),
            checked = study.superscript,
            onToggle = { onStudyChange("study_superscript", study.copy(superscript = it)) },
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
        )
        AppearanceStyleSwitchPreferenceRow(
            title = stringResource(Res.string.appearance_style_edit_toggle_italic),
            checked = study.italic,
            onToggle = { onStudyChange("study_italic", study.copy(italic = it)) },
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
        )
    }

    // Background
    val bgGroupKey = "study_background"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_bible_group_background),
        isExpanded = expandedGroups[bgGroupKey] == true,
        onToggle = { expandedGroups[bgGroupKey] = !(expandedGroups[bgGroupKey] == true) },
    ) {
        // The override switch does not hide or disable the colour picker below it. Both stay
        // editable whichever way the switch is set.
        AppearanceStyleSwitchPreferenceRow(
            title = overrideBackgroundLabel,
            checked = study.overrideAutomaticBackground,
            onToggle = { onStudyChange("study_bg_override", study.copy(overrideAutomaticBackground = it)) },
        )
        DualColorPickerRow(
            label = backgroundLabel,
            value = study.backgroundColor,
            onColorChange = { onStudyChange("study_bg_color", study.copy(backgroundColor = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_BACKGROUND,
        )
    }

    // Text colors
    val textColorGroupKey = "study_text_colors"
    AppearanceStyleCollapsibleGroup(
        title = stringResource(Res.string.appearance_style_edit_study_group_text_colors),
        isExpanded = expandedGroups[textColorGroupKey] == true,
        onToggle = { expandedGroups[textColorGroupKey] = !(expandedGroups[textColorGroupKey] == true) },
    ) {
        // This mirrors the background group. The foreground override flag and the text colour are
        // stored separately.
        AppearanceStyleSwitchPreferenceRow(
            title = overrideForegroundLabel,
            checked = study.overrideAutomaticForeground,
            onToggle = { onStudyChange("study_fg_override", study.copy(overrideAutomaticForeground = it)) },
        )
        DualColorPickerRow(
            label = textColorLabel,
            value = study.textColor,
            onColorChange = { onStudyChange("study_text_color", study.copy(textColor = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
        )
        DualColorPickerRow(
            label = stringResource(Res.string.appearance_style_edit_color_open_window_background),
            value = study.programColor,
            onColorChange = { onStudyChange("study_program_color", study.copy(programColor = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_OPEN_WINDOW,
        )
        StyleColorPickerRow(
            label = stringResource(Res.string.appearance_style_edit_color_open_window_file),
            value = study.fileColor,
            onColorChange = { onStudyChange("study_file_color", study.copy(fileColor = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_OPEN_WINDOW,
        )
        DualColorPickerRow(
            label = stringResource(Res.string.appearance_style_edit_color_dt_verse_baseline),
            value = study.interlinearVerseBaseline,
            onColorChange = { onStudyChange("study_it_verse_baseline", study.copy(interlinearVerseBaseline = it)) },
            previewAppearanceMode = previewAppearanceMode,
            previewTarget = AppearanceStylePreviewTarget.STUDY_TEXT,
        )
    }
}

/**
 * Indexes 0..4 map to highlightColor1..highlightColor5. Any other index returns the receiver
 * unchanged rather than throwing.
 */
private fun StudyAppearance.withHighlightColor(index: Int, color: DayNightColor): StudyAppearance =
    when (index) {
        0 -> copy(highlightColor1 = color)
        1 -> copy(highlightColor2 = color)
        2 -> copy(highlightColor3 = color)
        3 -> copy(highlightColor4 = color)
        4 -> copy(highlightColor5 = color)
        else -> this
    }

// Trims the list, or pads it by repeating its last colour, to the target count clamped to 1..maxCount.
private fun List<DayNightColor>.withCount(targetCount: Int, maxCount: Int): List<DayNightColor> {
    // coerceIn throws IllegalArgumentException when maxCount is below 1, so callers must pass at
    // least 1. A target of 0 or less still keeps one colour.
    val count = targetCount.coerceIn(1, maxCount)
    // With 2 colours, target 4 and max 5, the result is [a, b, b, b]. With target 9 the count
    // clamps to 5, and three copies of b are added. An empty list is padded with the black/white
    // fallback instead.
    return when {
        count <= size -> take(count)
        else -> this + List(count - size) { lastOrNull() ?: DayNightColor("#000000", "#ffffff") }
    }
}
