package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionButtonAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_confirm_app_exit
import ua.fenvovan.mp.shared.generated.resources.check_box_navigation_verse_selection
import ua.fenvovan.mp.shared.generated.resources.check_box_show_last_cross_references_in_navigation_history
import ua.fenvovan.mp.shared.generated.resources.check_box_show_last_item_in_navigation_history_ancillary
import ua.fenvovan.mp.shared.generated.resources.label_bible_position_selection
import ua.fenvovan.mp.workspace.exit.systemExitConfirmationLabel

/**
 * The switch shows the stored preference, not local state. It flips only after the event updates
 * profilePrefs and this recomposes.
 */
@Composable
fun SettingsLastCrossReferencesInNavigationHistoryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    SettingsNavigationHistoryLastItemCheckbox(
        checked = profilePrefs.bible.interaction.showLastCrossReferencesInNavigationHistory,
        title = stringResource(Res.string.check_box_show_last_cross_references_in_navigation_history),
        entryContext = entryContext,
        onCheckedChange = remember(onEvent) {
            { checked: Boolean ->
                onEvent(WorkspaceSettingsUiEvent.ShowLastCrossReferencesInNavigationHistoryChanged(checked))
            }
        }
    )
}

/**
 * The ancillary text is always the shared "last item in navigation history" note, whatever title
 * is passed.
 */
@Composable
private fun SettingsNavigationHistoryLastItemCheckbox(
    checked: Boolean,
    title: String,
    entryContext: SettingsEntryContext,
    onCheckedChange: (Boolean) -> Unit
) {
    interfaceStyleColors()
    // Same horizontal inset as the other settings rows, so labels line up across entries.
    val contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
    SettingsSwitchRow(
        checked = checked,
        label = entryContext.highlightedLabel(title),
        onCheckedChange = onCheckedChange,
        contentPadding = contentPadding,
        ancillaryText = stringResource(Res.string.check_box_show_last_item_in_navigation_history_ancillary)
    )
}

/**
 * As in the other entries, toggling only emits an event; the checked state follows
 * profilePrefs.workspace.confirmAppExit.
 */
@Composable
fun SettingsConfirmAppExitContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    SettingsSwitchRow(
        checked = profilePrefs.workspace.confirmAppExit,
        // A platform-specific label takes precedence over the common one when present.
        label = entryContext.highlightedLabel(
            stringResource(systemExitConfirmationLabel() ?: Res.string.check_box_confirm_app_exit)
        ),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.ConfirmAppExitChanged(checked)) }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
    )
}

@Composable
fun SettingsSuggestingVerseSelectionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.suggestingVerseSelection,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_navigation_verse_selection)),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.SuggestingVerseSelectionChanged(checked)) }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
    )
}

@Composable
fun SettingsBiblePositionSelectionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    // Read once so every row compares against the same value.
    val selected = profilePrefs.bible.position.buttonAction
    SettingsLabeledRadioGroup(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_bible_position_selection))
    ) {
        // One row per BiblePositionButtonAction entry, in declaration order, labeled with the
        // constant's name as written. Exactly one row is marked selected, the one equal to the
        // stored action.
        BiblePositionButtonAction.entries.forEach { action ->
            SettingsRadioButtonRow(
                selected = action == selected,
                label = action.name,
                onClick = { onEvent(WorkspaceSettingsUiEvent.BiblePositionButtonActionChanged(action)) }
            )
        }
    }
}
