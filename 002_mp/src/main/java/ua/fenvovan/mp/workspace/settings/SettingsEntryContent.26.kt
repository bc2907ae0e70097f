package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.SettingsRowLabel
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.radio_activate_hyperlink_by_double_tap
import ua.fenvovan.mp.shared.generated.resources.radio_activate_hyperlink_by_tap
import ua.fenvovan.mp.shared.generated.resources.settings_radio_particular_language
import ua.fenvovan.mp.shared.generated.resources.settings_radio_system_language
import ua.fenvovan.mp.shared.generated.resources.settings_radio_system_language_ancillary

// This part of the settings entry content file holds the helpers for the
// language, digit, gesture, tap, word action and screen quarter settings rows:
// the composable row builders and the callbacks that forward each change as an event.

@Composable
private fun SettingsInterfaceLanguageSystemRow(entryContext: SettingsEntryContext) {
    // Only the main label goes through highlightedLabel. The ancillary text is shown without
    // highlighting.
    SettingsRowLabel(
        text = entryContext.highlightedLabel(stringResource(Res.string.settings_radio_system_language)),
        ancillaryText = stringResource(Res.string.settings_radio_system_language_ancillary),
    )
}

@Composable
private fun SettingsInterfaceLanguageParticularText(
    entryContext: SettingsEntryContext,
    colors: InterfaceStyleColors,
) {
    // The color comes from the interface style rather than the theme, while the typography comes
    // from MaterialTheme.
    Text(
        text = entryContext.highlightedLabel(stringResource(Res.string.settings_radio_particular_language)),
        color = colors.foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun SettingsInterfaceLanguageOptionName(option: AppUiLanguageOption): String {
    // The option's displayName is shown as stored and is not looked up through string resources.
    return option.displayName
}

/**
 * These forwarding helpers are not composable, so they can be called from click and change
 * lambdas.
 */
private fun SettingsInterfaceLanguageOptionSelected(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    option: AppUiLanguageOption,
) {
    // The event carries the option's code, not the display name.
    onEvent(
        WorkspaceSettingsUiEvent.LocalizationLanguageSelected(
            languageCode = option.code,
        ),
    )
}

private fun SettingsUseNationalDigitsChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.UsingNationalDigitsChanged(checked))
}

private fun SettingsRecognizeGesturesChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.RecognizeGesturesChanged(checked))
}

private fun SettingsLongTouchStartsSelectionChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.LongTouchStartsSelectionChanged(checked))
}

private fun SettingsPinchChangesContentScaleChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.PinchChangesContentScaleChanged(checked))
}

@Composable
private fun SettingsBibleWindowTapActionContentLambda(
    tapAction: BibleWindowTapAction,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Exactly one of these two rows is selected, since both read the same activatesOnSingleTap()
    // flag. Either click sends a new action built from the tapAction passed in, so that argument
    // must be the current value.
    SettingsRadioRow(
        selected = tapAction.activatesOnSingleTap(),
        text = stringResource(Res.string.radio_activate_hyperlink_by_tap),
        onClick = { onEvent(WorkspaceSettingsUiEvent.BibleWindowTapActionChanged(tapAction.withActivatesOnSingleTap(true))) },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
    SettingsRadioRow(
        selected = !tapAction.activatesOnSingleTap(),
        text = stringResource(Res.string.radio_activate_hyperlink_by_double_tap),
        onClick = { onEvent(WorkspaceSettingsUiEvent.BibleWindowTapActionChanged(tapAction.withActivatesOnSingleTap(false))) },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

private fun SettingsLookupTappedAncillaryWordsChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.LookupTappedAncillaryWindowWordsChanged(checked))
}

private fun SettingsBibleScrollByTapChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    tapAction: BibleWindowTapAction,
    checked: Boolean,
) {
    // This uses the same BibleWindowTapActionChanged event as the single and double tap radio
    // rows. The new value is built from the tapAction passed in, so a caller must pass the current
    // one to avoid overwriting the tap choice.
    onEvent(WorkspaceSettingsUiEvent.BibleWindowTapActionChanged(tapAction.withScrollBibleWindowByTap(checked)))
}

private fun SettingsWordActionHyperlinkChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: BibleWordAction,
) {
    onEvent(WorkspaceSettingsUiEvent.BibleWordActionHyperlinkChanged(action))
}

private fun SettingsRepeatedWordTapChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.RepeatedWordTapHavingSpecialActionChanged(checked))
}

private fun SettingsWordActionHyperlinkExtraTapChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: BibleWordAction,
) {
    onEvent(WorkspaceSettingsUiEvent.BibleWordActionHyperlinkExtraTapChanged(action))
}

private fun SettingsWordActionHorizontalRubChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: BibleWordAction,
) {
    onEvent(WorkspaceSettingsUiEvent.BibleWordActionHorizontalRubChanged(action))
}

private fun SettingsWordActionCirclingChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: BibleWordAction,
) {
    onEvent(WorkspaceSettingsUiEvent.BibleWordActionCirclingChanged(action))
}

private fun SettingsScreenQuarterTapLeftTopChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: ScreenQuarterTapAction,
) {
    // Each quarter helper fixes its own ScreenQuarter, so the chosen action applies only to the
    // top left area.
    onEvent(WorkspaceSettingsUiEvent.ScreenQuarterTapActionChanged(ScreenQuarter.LEFT_TOP, action))
}

private fun SettingsScreenQuarterTapRightTopChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: ScreenQuarterTapAction,
) {
    // This is the same event as the top left helper, with RIGHT_TOP as the quarter.
    onEvent(WorkspaceSettingsUiEvent.ScreenQuarterTapActionChanged(ScreenQuarter.RIGHT_TOP, action))
}
