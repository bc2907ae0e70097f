package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_long_touch_starts_selection
import ua.fenvovan.mp.shared.generated.resources.check_box_long_touch_starts_selection_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_pinch_changes_content_scale
import ua.fenvovan.mp.shared.generated.resources.check_box_pinch_changes_content_scale_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_use_gestures
import ua.fenvovan.mp.shared.generated.resources.check_box_use_national_digits
import ua.fenvovan.mp.shared.generated.resources.check_box_use_national_digits_ancillary

// Settings rows for national digits, gesture recognition, long-touch selection and
// pinch-to-scale content, plus a word-actions wrapper around the gesture row. Each row reads
// one interaction flag from the profile and routes toggles back through the event callback.

@Composable
internal fun SettingsUseNationalDigitsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Each toggle sends the new checked value with dismissAfterChange = true. remember(onEvent)
    // rebuilds that lambda only when the handler itself changes, so recompositions hand the switch
    // row the same callback.
    interfaceStyleColors()
    // Source key: check_box_use_national_digits.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.usingNationalDigits,
        text = entryContext.highlightedLabel(stringResource(Res.string.check_box_use_national_digits)),
        onCheckedChange = remember(onEvent) {
            { checked ->
                onEvent(
                    WorkspaceSettingsUiEvent.SetUseNationalDigits(
                        checked = checked,
                        dismissAfterChange = true,
                    ),
                )
            }
        },
        contentPadding = PaddingValues(
            horizontal = dialogHorizontalPadding(),
        ),
        description = stringResource(Res.string.check_box_use_national_digits_ancillary),
    )
}

/**
 * Gesture toggle row. Unlike its siblings, it shows no description line and takes its padding from
 * the caller. The default padding is the same horizontal dialog padding the other rows hard-code,
 * so both call paths look alike unless overridden.
 */
@Composable
internal fun SettingsRecognizeGesturesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    contentPadding: PaddingValues =
        PaddingValues(horizontal = dialogHorizontalPadding()),
) {
    // Source key: check_box_use_gestures.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.recognizeGestures,
        text = entryContext.highlightedLabel(stringResource(Res.string.check_box_use_gestures)),
        onCheckedChange = remember(onEvent) {
            { checked ->
                onEvent(
                    WorkspaceSettingsUiEvent.SetRecognizeGestures(
                        checked = checked,
                        dismissAfterChange = true,
                    ),
                )
            }
        },
        contentPadding = contentPadding,
    )
}

/**
 * Reads longTouchStartsSelection and writes it back only through SetLongTouchStartsSelection. The
 * displayed state changes once the profile does, not when the switch is tapped.
 */
@Composable
internal fun SettingsLongTouchStartsSelectionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // Source key: check_box_long_touch_starts_selection.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.longTouchStartsSelection,
        text = entryContext.highlightedLabel(stringResource(Res.string.check_box_long_touch_starts_selection)),
        onCheckedChange = remember(onEvent) {
            { checked ->
                onEvent(
                    WorkspaceSettingsUiEvent.SetLongTouchStartsSelection(
                        checked = checked,
                        dismissAfterChange = true,
                    ),
                )
            }
        },
        contentPadding = PaddingValues(
            horizontal = dialogHorizontalPadding(),
        ),
        description = stringResource(Res.string.check_box_long_touch_starts_selection_ancillary),
    )
}

/**
 * Reuses the gesture row for word actions instead of duplicating it, so both entries emit the same
 * SetRecognizeGestures event.
 */
@Composable
internal fun SettingsRecognizeGesturesWordActionsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Adds spaceXl above the row and keeps dialog padding at start and end. Bottom is zero because
    // PaddingValues leaves unspecified sides at 0.
    SettingsRecognizeGesturesContent(
        profilePrefs = profilePrefs,
        entryContext = entryContext,
        onEvent = onEvent,
        contentPadding = PaddingValues(
            start = dialogHorizontalPadding(),
            top = UiDimensions.spaceXl,
            end = dialogHorizontalPadding(),
        ),
    )
}

/**
 * Follows the national-digits row: fixed horizontal dialog padding plus an ancillary description,
 * with the label highlighted by entryContext.
 */
@Composable
internal fun SettingsPinchChangesContentScaleContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // Source key: check_box_pinch_changes_content_scale.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.pinchChangesContentScale,
        text = entryContext.highlightedLabel(stringResource(Res.string.check_box_pinch_changes_content_scale)),
        onCheckedChange = remember(onEvent) {
            { checked ->
                onEvent(
                    WorkspaceSettingsUiEvent.SetPinchChangesContentScale(
                        checked = checked,
                        dismissAfterChange = true,
                    ),
                )
            }
        },
        contentPadding = PaddingValues(
            horizontal = dialogHorizontalPadding(),
        ),
        description = stringResource(Res.string.check_box_pinch_changes_content_scale_ancillary),
    )
}
