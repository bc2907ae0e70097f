package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_exit_full_screen_button
import ua.fenvovan.mp.shared.generated.resources.check_box_reading_places_connected_to_bible_modules
import ua.fenvovan.mp.shared.generated.resources.check_box_show_exit_full_screen_button_subtitle
import ua.fenvovan.mp.shared.generated.resources.check_box_show_last_strong_usage_in_navigation_history
import ua.fenvovan.mp.shared.generated.resources.check_box_show_window_resize_grips
import ua.fenvovan.mp.shared.generated.resources.check_box_take_module_into_account_in_navigation_history

/**
 * The switch state is read from profilePrefs and changes are only sent out as events. The switch
 * therefore moves only after the handler updates the prefs and they flow back in.
 */
@Composable
internal fun SettingsShowMaximizedBibleNormalizationButtonContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()

    // remember keyed on onEvent keeps the same lambda across recompositions, so the row is not
    // handed a new callback each time. A new onEvent still yields a fresh lambda rather than a
    // stale one.
    SettingsSwitchRow(
        checked = profilePrefs.workspace.showMaximizedBibleNormalizationButton,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_exit_full_screen_button)),
        onCheckedChange = remember(onEvent) { { newValue -> onEvent(WorkspaceSettingsUiEvent.ShowMaximizedBibleNormalizationButtonChanged(newValue)) } },
        horizontalPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        subtitle = stringResource(Res.string.check_box_show_exit_full_screen_button_subtitle),
    )
}

@Composable
internal fun SettingsShowWindowResizeGripsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Unlike the full-screen button entry, this row has no subtitle.
    SettingsSwitchRow(
        checked = profilePrefs.workspace.showWindowResizeGrips,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_show_window_resize_grips)),
        onCheckedChange = remember(onEvent) { { newValue -> onEvent(WorkspaceSettingsUiEvent.ShowWindowResizeGripsChanged(newValue)) } },
        horizontalPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

@Composable
internal fun SettingsModuleInNavigationHistoryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // This option is stored under the bible interaction prefs, not the workspace prefs, though it
    // is shown among the workspace settings.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.takingIntoAccountModuleInNavigationHistory,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_take_module_into_account_in_navigation_history)),
        onCheckedChange = remember(onEvent) { { newValue -> onEvent(WorkspaceSettingsUiEvent.TakingIntoAccountModuleInNavigationHistoryChanged(newValue)) } },
        horizontalPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

@Composable
internal fun SettingsReadingPlacesConnectedToBibleModulesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // This option is stored under the reading place prefs.
    SettingsSwitchRow(
        checked = profilePrefs.readingPlace.connectedToBibleModules,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_reading_places_connected_to_bible_modules)),
        onCheckedChange = remember(onEvent) { { newValue -> onEvent(WorkspaceSettingsUiEvent.ReadingPlacesConnectedToBibleModulesChanged(newValue)) } },
        horizontalPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

@Composable
internal fun SettingsLastStrongUsageInNavigationHistoryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // This entry passes the plain label along with entryContext instead of calling
    // highlightedLabel here as the other entries do.
    SettingsNavigationHistoryLastItemCheckbox(
        checked = profilePrefs.bible.interaction.showLastStrongUsageInNavigationHistory,
        label = stringResource(Res.string.check_box_show_last_strong_usage_in_navigation_history),
        entryContext = entryContext,
        onCheckedChange = remember(onEvent) { { newValue -> onEvent(WorkspaceSettingsUiEvent.ShowLastStrongUsageInNavigationHistoryChanged(newValue)) } },
    )
}
