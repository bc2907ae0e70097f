package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.FenvoVanOriginalHighlightPalette
import ua.fenvovan.mp.domain.style.StudyAppearance
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_study_text_color

@Suppress("LongMethod")
@Composable
private fun StudyEditPageBackgroundSection(
    study: StudyAppearance,
    overrideBackgroundLabel: String,
    backgroundLabel: String,
    previewAppearanceMode: AppearanceMode,
    onStudyChange: (String, StudyAppearance) -> Unit,
) {
    // Keyed on study so the lambda is rebuilt after every edit; a lambda holding an older study
    // would copy from it and undo later changes.
    val onBackgroundOverrideCheckChanged =
        remember(onStudyChange, overrideBackgroundLabel, study) {
            { value: Boolean ->
                onBackgroundOverrideChanged(
                    onStudyChange,
                    overrideBackgroundLabel,
                    study,
                    value,
                )
            }
        }
    AppearanceStyleBooleanRow(
        label = overrideBackgroundLabel,
        checked = study.overrideWorkspaceWindowBackground,
        onCheckedChange = onBackgroundOverrideCheckChanged,
        previewTarget = AppearanceStylePreviewTarget.StudyBackgroundOverride,
    )
    // The color row shows only while the override is on. Turning the override off leaves
    // backgroundColor stored, so turning it back on shows the earlier color again.
    if (study.overrideWorkspaceWindowBackground) {
        val onBackgroundColorValueChanged =
            remember(onStudyChange, backgroundLabel, study) {
                { updated: DayNightColor ->
                    onBackgroundColorChanged(
                        onStudyChange,
                        backgroundLabel,
                        study,
                        updated,
                    )
                }
            }
        AppearanceStyleDayNightColorRow(
            label = backgroundLabel,
            color = study.backgroundColor,
            previewAppearanceMode = previewAppearanceMode,
            onColorChanged = onBackgroundColorValueChanged,
            previewTarget = AppearanceStylePreviewTarget.StudyBackground,
        )
    }
}

/**
 * Only the override flag changes; foregroundColor stays as it was whether the box is checked or
 * unchecked.
 */
private fun onStudyForegroundOverrideChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    overrideForegroundLabel: String,
    study: StudyAppearance,
    checked: Boolean,
) {
    onStudyChange(
        overrideForegroundLabel,
        study.copy(overrideWorkspaceWindowForeground = checked),
    )
}

/**
 * The label goes to onStudyChange with the updated study, as in the other change handlers.
 */
private fun onTextColorChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    textColorLabel: String,
    study: StudyAppearance,
    updated: DayNightColor,
) {
    onStudyChange(textColorLabel, study.copy(foregroundColor = updated))
}

private fun onHighlightColorChanged(
    onStudyChange: (String, StudyAppearance) -> Unit,
    label: String,
    study: StudyAppearance,
    index: Int,
    updated: DayNightColor,
) {
    onStudyChange(label, study.withHighlightColor(index, updated))
}

@Suppress("LongMethod")
@Composable
private fun StudyEditPageForegroundSection(
    study: StudyAppearance,
    overrideForegroundLabel: String,
    textColorLabel: String,
    previewAppearanceMode: AppearanceMode,
    onStudyChange: (String, StudyAppearance) -> Unit,
) {
    // Keyed on study for the same reason as the background toggle: each change must copy the
    // latest study.
    val onForegroundOverrideCheckChanged =
        remember(onStudyChange, overrideForegroundLabel, study) {
            { value: Boolean ->
                onStudyForegroundOverrideChanged(
                    onStudyChange,
                    overrideForegroundLabel,
                    study,
                    value,
                )
            }
        }
    AppearanceStyleBooleanRow(
        label = overrideForegroundLabel,
        checked = study.overrideWorkspaceWindowForeground,
        onCheckedChange = onForegroundOverrideCheckChanged,
        previewTarget = AppearanceStylePreviewTarget.StudyForegroundOverride,
    )
    // The text color row is hidden while the workspace foreground is used, but the stored color is
    // kept.
    if (study.overrideWorkspaceWindowForeground) {
        val onForegroundTextColorChanged =
            remember(onStudyChange, textColorLabel, study) {
                { updated: DayNightColor ->
                    onTextColorChanged(onStudyChange, textColorLabel, study, updated)
                }
            }
        AppearanceStyleDayNightColorRow(
            label = textColorLabel,
            color = study.foregroundColor,
            previewAppearanceMode = previewAppearanceMode,
            onColorChanged = onForegroundTextColorChanged,
            previewTarget = AppearanceStylePreviewTarget.StudyForeground,
        )
    }
    // One row per study text highlight color; unset colors fall back to the original palette.
    repeat(5) { index ->
        val color =
            study.textHighlightColorAt(index)
                ?: FenvoVanOriginalHighlightPalette.studyTextHighlightColors[index]
        // Index runs 0..4 and is shown as 1..5. The fallback lookup above indexes the palette
        // directly, so it must hold at least five entries.
        val label = stringResource(Res.string.appearance_style_edit_color_study_text_color, index + 1)
        // The label and index are keys as well, so each of the five rows gets its own callback. It
        // is rebuilt when the formatted label changes.
        val onHighlightColorChanged =
            remember(onStudyChange, label, study, index) {
                { updated: DayNightColor ->
                    onHighlightColorChanged(
                        onStudyChange,
                        label,
                        study,
                        index,
                        updated,
                    )
                }
            }
        AppearanceStyleDayNightColorRow(
            label = label,
            color = color,
            previewAppearanceMode = previewAppearanceMode,
            onColorChanged = onHighlightColorChanged,
            previewTarget = AppearanceStylePreviewTarget.StudyTextHighlight(index),
        )
    }
}
