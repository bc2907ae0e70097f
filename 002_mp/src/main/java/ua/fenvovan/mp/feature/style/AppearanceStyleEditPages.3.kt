package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.SelectionColorContrast
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_ancillary_text
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_balloon_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_destructive_action_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_destructive_action_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_hyperlink
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_panel_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_primary_action_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_primary_action_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_secondary_action_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_selection_background
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_selection_foreground
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_separator
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_panel_balloon_background_note
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_secondary_action_foreground_note
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_selection_background_contrast_warning
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_selection_foreground_contrast_warning

/**
 * One field per InterfaceColors property. Each change reports the field key that
 * InterfaceColorField hands back, together with a full copy of the colors in which only that
 * property is replaced.
 */
@Composable
private fun InterfaceColorsEditor(
    colors: InterfaceColors,
    previewAppearanceMode: AppearanceMode,
    onColorsChange: (String, InterfaceColors) -> Unit,
) {
    // The preview-target key is the property name without the "Color" suffix. Keep the key, the
    // shown value and the copied property in step when adding or renaming a color.
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_background), colors.backgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("background")) { field, color -> onColorsChange(field, colors.copy(backgroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_panel_background), colors.panelBackgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("panelBackground")) { field, color -> onColorsChange(field, colors.copy(panelBackgroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_balloon_background), colors.balloonBackgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("balloonBackground")) { field, color -> onColorsChange(field, colors.copy(balloonBackgroundColor = color)) }
    // This note is placed after the balloon background field so it follows both background fields
    // its text refers to.
    AppearanceStyleAncillaryNote(stringResource(Res.string.appearance_style_edit_panel_balloon_background_note))
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_foreground), colors.foregroundColor, previewAppearanceMode, interfaceColorPreviewTarget("foreground")) { field, color -> onColorsChange(field, colors.copy(foregroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_ancillary_text), colors.ancillaryTextColor, previewAppearanceMode, interfaceColorPreviewTarget("ancillaryText")) { field, color -> onColorsChange(field, colors.copy(ancillaryTextColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_separator), colors.separatorColor, previewAppearanceMode, interfaceColorPreviewTarget("separator")) { field, color -> onColorsChange(field, colors.copy(separatorColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_hyperlink), colors.hyperlinkColor, previewAppearanceMode, interfaceColorPreviewTarget("hyperlink")) { field, color -> onColorsChange(field, colors.copy(hyperlinkColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_primary_action_background), colors.primaryActionBackgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("primaryActionBackground")) { field, color -> onColorsChange(field, colors.copy(primaryActionBackgroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_primary_action_foreground), colors.primaryActionForegroundColor, previewAppearanceMode, interfaceColorPreviewTarget("primaryActionForeground")) { field, color -> onColorsChange(field, colors.copy(primaryActionForegroundColor = color)) }
    // The handler is passed inside the parentheses rather than as a trailing lambda because the
    // note argument comes after it.
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_secondary_action_foreground), colors.secondaryActionForegroundColor, previewAppearanceMode, interfaceColorPreviewTarget("secondaryActionForeground"), { field, color -> onColorsChange(field, colors.copy(secondaryActionForegroundColor = color)) }, stringResource(Res.string.appearance_style_edit_secondary_action_foreground_note))
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_destructive_action_background), colors.destructiveActionBackgroundColor, previewAppearanceMode, interfaceColorPreviewTarget("destructiveActionBackground")) { field, color -> onColorsChange(field, colors.copy(destructiveActionBackgroundColor = color)) }
    InterfaceColorField(stringResource(Res.string.appearance_style_edit_color_destructive_action_foreground), colors.destructiveActionForegroundColor, previewAppearanceMode, interfaceColorPreviewTarget("destructiveActionForeground")) { field, color -> onColorsChange(field, colors.copy(destructiveActionForegroundColor = color)) }
    // Contrast checks are recomputed only when the colors change.
    val selectionForegroundDistinct = remember(colors) { SelectionColorContrast.hasDistinctSelectionForeground(colors) }
    // Both checks take the whole color set, so changing any field can show or clear a selection
    // warning, not only the selection fields.
    val selectionBackgroundVisible = remember(colors) { SelectionColorContrast.hasVisibleSelectionBackground(colors) }
    // A null warning means the check passed and nothing is shown. The warning text appears only
    // while the selection foreground fails the distinctness check.
    InterfaceColorField(
        stringResource(Res.string.appearance_style_edit_color_selection_foreground),
        colors.selectionForegroundColor,
        previewAppearanceMode,
        interfaceColorPreviewTarget("selectionForeground"),
        { field, color -> onColorsChange(field, colors.copy(selectionForegroundColor = color)) },
        contrastWarning =
            if (selectionForegroundDistinct) null
            else stringResource(Res.string.appearance_style_edit_selection_foreground_contrast_warning),
    )
    // Same pattern as the selection foreground field: the warning shows only while the background
    // visibility check fails, and it clears on the first change that makes it pass.
    InterfaceColorField(
        stringResource(Res.string.appearance_style_edit_color_selection_background),
        colors.selectionBackgroundColor,
        previewAppearanceMode,
        interfaceColorPreviewTarget("selectionBackground"),
        { field, color -> onColorsChange(field, colors.copy(selectionBackgroundColor = color)) },
        contrastWarning =
            if (selectionBackgroundVisible) null
            else stringResource(Res.string.appearance_style_edit_selection_background_contrast_warning),
    )
}
