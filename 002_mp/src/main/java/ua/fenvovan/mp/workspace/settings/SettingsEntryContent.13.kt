package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_balloon_limited_to_window
import ua.fenvovan.mp.shared.generated.resources.check_box_balloon_limited_to_window_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_open_commentary_in_balloon
import ua.fenvovan.mp.shared.generated.resources.check_box_open_strong_number_in_balloon
import ua.fenvovan.mp.shared.generated.resources.check_box_open_strong_number_in_balloon_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_open_word_in_balloon
import ua.fenvovan.mp.shared.generated.resources.check_box_open_word_in_balloon_ancillary

@Composable
internal fun SettingsBalloonCommentaryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Remembering the lambda keyed on onEvent keeps its identity across recompositions, so
    // SettingsSwitchRow sees an unchanged callback; a new lambda is made only when onEvent itself
    // changes.
    val checkedChanged = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.BalloonCommentaryToggled(checked)) }
    }
    // Unlike the other balloon rows, this one passes no description text.
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.openingInBalloonCommentary,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_open_commentary_in_balloon)),
        onCheckedChange = checkedChanged,
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * The contentPadding default matches the other balloon rows, and callers may override it.
 */
@Composable
internal fun SettingsBalloonDictionaryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    contentPadding: PaddingValues = PaddingValues(horizontal = dialogHorizontalPadding()),
) {
    // Keyed on onEvent for the same reason as the commentary row: a stable callback between
    // recompositions.
    val checkedChanged = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.BalloonDictionaryToggled(checked)) }
    }
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.openingInBalloonDictionaryTopic,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_open_word_in_balloon)),
        onCheckedChange = checkedChanged,
        contentPadding = contentPadding,
        description = stringResource(Res.string.check_box_open_word_in_balloon_ancillary),
    )
}

@Composable
internal fun SettingsBalloonDictionaryWordActionsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Reuses the dictionary row so both entries toggle the same preference and send the same
    // event; only the padding differs, adding UiDimensions.spaceXl above the row.
    SettingsBalloonDictionaryContent(
        profilePrefs = profilePrefs,
        entryContext = entryContext,
        onEvent = onEvent,
        contentPadding = PaddingValues(
            start = dialogHorizontalPadding(),
            end = dialogHorizontalPadding(),
            top = UiDimensions.spaceXl,
        ),
    )
}

@Composable
internal fun SettingsBalloonStrongContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val checkedChanged = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.BalloonStrongToggled(checked)) }
    }
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.openingInBalloonStrongTopic,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_open_strong_number_in_balloon)),
        onCheckedChange = checkedChanged,
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        description = stringResource(Res.string.check_box_open_strong_number_in_balloon_ancillary),
    )
}

@Composable
internal fun SettingsBalloonLimitedToWindowContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val checkedChanged = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.BalloonLimitedToWindowToggled(checked)) }
    }
    // The row shows profilePrefs.bible.balloon.limitedToWindow as it is passed in; a toggle only
    // sends BalloonLimitedToWindowToggled, so the switch changes once new prefs arrive.
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.limitedToWindow,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_balloon_limited_to_window)),
        onCheckedChange = checkedChanged,
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        description = stringResource(Res.string.check_box_balloon_limited_to_window_ancillary),
    )
}
