package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_lookup_tapped_ancillary_window_words
import ua.fenvovan.mp.shared.generated.resources.check_box_scroll_bible_window_by_tap
import ua.fenvovan.mp.shared.generated.resources.label_activate_as_hyperlink
import ua.fenvovan.mp.shared.generated.resources.label_activate_hyperlink_or_word_by

@Composable
fun SettingsHorizontalSwipeActionContent(
    entryContext: SettingsEntryContext,
    label: StringResource,
    selectedAction: HorizontalSwipeAction,
    enabled: Boolean,
    onActionSelected: (HorizontalSwipeAction) -> Unit,
) {
    HorizontalSwipeActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(label)),
        selectedAction = selectedAction,
        enabled = enabled,
        onActionSelected = onActionSelected,
    )
}

@Composable
fun SettingsBibleWindowTapActionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Read on every composition, so the radios follow the current profile prefs. Selections are
    // reported only through onEvent.
    val tapAction = profilePrefs.bible.interaction.bibleWindowTapAction
    SettingsLabeledRadioGroup(
        label = entryContext.highlightedLabel(
            stringResource(Res.string.label_activate_hyperlink_or_word_by),
        ),
    ) {
        bibleWindowTapActionRadios(tapAction, onEvent)
    }
}

@Composable
fun SettingsLookupTappedAncillaryWordsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Keyed on onEvent, so the switch keeps the same lambda across recompositions until onEvent
    // changes.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
        label = entryContext.highlightedLabel(
            stringResource(Res.string.check_box_lookup_tapped_ancillary_window_words),
        ),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean -> lookupTappedAncillaryWordsChanged(onEvent, checked) }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

@Composable
fun SettingsBibleScrollByTapAndQuartersContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val tapAction = profilePrefs.bible.interaction.bibleWindowTapAction
    // The switch state is derived from the Bible window tap action.
    val checked = tapAction.scrollsBibleWindowByTap()

    // The change callback is remembered per onEvent and tapAction. tapAction must be a key because
    // scrollByTapChanged receives the captured value; without it the switch would keep passing the
    // tap action from an earlier composition.
    SettingsSwitchRow(
        checked = checked,
        label = entryContext.highlightedLabel(
            stringResource(Res.string.check_box_scroll_bible_window_by_tap),
        ),
        onCheckedChange = remember(onEvent, tapAction) {
            { isChecked: Boolean -> scrollByTapChanged(onEvent, tapAction, isChecked) }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
    // The quarters content gets the same checked value the switch shows, computed once from this
    // composition's tapAction, so the two rows agree.
    SettingsScreenQuartersTapContent(profilePrefs, entryContext, onEvent, scrollByTap = checked)
}

@Composable
fun SettingsWordActionHyperlinkContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Keyed on onEvent, so the dropdown keeps the same selection callback across recompositions.
    BibleWordActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_activate_as_hyperlink)),
        selectedAction = settings.hyperlink,
        onActionSelected = remember(onEvent) {
            { action: BibleWordAction -> hyperlinkActionChanged(onEvent, action) }
        },
    )
}
