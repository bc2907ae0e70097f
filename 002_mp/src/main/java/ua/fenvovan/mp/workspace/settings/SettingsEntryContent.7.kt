package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_repeated_word_tap_having_special_action
import ua.fenvovan.mp.shared.generated.resources.label_activate_as_hyperlink_with_extra_tap
import ua.fenvovan.mp.shared.generated.resources.label_rub_horizontally
import ua.fenvovan.mp.shared.generated.resources.label_circular_gesture
import ua.fenvovan.mp.shared.generated.resources.settings_word_actions_open_windows_note

/** Switch control for enabling special repeated-word tap actions. */
@Composable
internal fun SettingsRepeatedWordTapContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Keyed on onEvent, the lambda is reused across recompositions while onEvent is the same
    // instance, so the row is not handed a new callback each time. A changed onEvent rebuilds the
    // lambda, so a stale handler is never called.
    val onToggle = remember(onEvent) {
        { checked: Boolean -> repeatedWordTapToggled(onEvent, checked) }
    }
    // The checked state is read from settings on every composition and is not held here. A toggle
    // only emits an event.
    SettingsSwitchRow(
        checked = settings.repeatedWordTapHavingSpecialAction,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_repeated_word_tap_having_special_action)),
        onCheckedChange = onToggle,
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/** Dropdown control for selecting the action of a hyperlink extra tap. */
@Composable
internal fun SettingsWordActionHyperlinkExtraTapContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val onActionSelected = remember(onEvent) {
        { action: BibleWordAction -> hyperlinkExtraTapSelected(onEvent, action) }
    }
    // The selection shown comes from settings.hyperlinkExtraTap. Picking an action only emits an
    // event.
    BibleWordActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_activate_as_hyperlink_with_extra_tap)),
        selectedAction = settings.hyperlinkExtraTap,
        onActionSelected = onActionSelected,
    )
}

/** Dropdown control for selecting a horizontal-rub action. */
@Composable
internal fun SettingsWordActionHorizontalRubContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    enabled: Boolean = true,
) {
    // Same keying as the repeated-tap switch: the callback is rebuilt only when onEvent changes.
    val onActionSelected = remember(onEvent) {
        { action: BibleWordAction -> horizontalRubActionSelected(onEvent, action) }
    }
    // enabled is passed through unchanged and defaults to true, so a caller can show this row but
    // not let it be edited.
    BibleWordActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_rub_horizontally)),
        selectedAction = settings.horizontalRub,
        onActionSelected = onActionSelected,
        enabled = enabled,
    )
}

/** Dropdown control for selecting a circling-gesture action. */
@Composable
internal fun SettingsWordActionCirclingContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    enabled: Boolean = true,
) {
    val onActionSelected = remember(onEvent) {
        { action: BibleWordAction -> circlingActionSelected(onEvent, action) }
    }
    BibleWordActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_circular_gesture)),
        selectedAction = settings.circling,
        onActionSelected = onActionSelected,
        enabled = enabled,
    )
}

/** Small note text about word actions and open windows. */
@Composable
internal fun SettingsWordActionsOpenWindowsNoteContent(
    entryContext: SettingsEntryContext,
) {
    // The note goes through highlightedLabel like the row labels, so the same highlighting from
    // entryContext applies to it.
    Text(
        text = entryContext.highlightedLabel(
            stringResource(Res.string.settings_word_actions_open_windows_note),
        ),
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        style = MaterialTheme.typography.bodySmall,
        color = interfaceStyleColors().ancillaryText,
    )
}
