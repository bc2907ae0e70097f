package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_hint
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_keep_combined
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_same_all
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_show_where_differs
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_split_combined

private val SettingsRadioGroupTopSpacing = UiDimensions.spaceLg

@Composable
fun SettingsVersificationContent(
    state: WorkspaceSettingsState,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val prefs = state.profilePrefs
    val mode = prefs.workspace.versificationMode
    // Drives both the third radio row and whether the dependent controls are shown.
    val isSameAllMode = mode == VersificationMode.SAME_FOR_ALL
    val availableIds = state.availableVersificationIds
    // Saved id first, then the first available id, then the literal "KJV+". So a null saved id
    // with an empty list still gives the dropdown a value, and a non-null saved id is used even
    // when it is not in availableIds.
    val currentId = prefs.workspace.versificationId ?: availableIds.firstOrNull() ?: "KJV+"
    Text(
        text = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_versification_hint)),
        color = interfaceStyleColors().ancillaryText,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        style = MaterialTheme.typography.bodySmall,
    )
    // selectableGroup marks the three rows as one single-choice group for accessibility services.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SettingsRadioGroupTopSpacing)
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // Rows only send events and never change local state. The highlight moves once the new
        // mode comes back in state; a mode matching none of the three leaves every row unselected.
        SettingsRadioRow(
            selected = mode == VersificationMode.MODULE_KEEP_COMBINED,
            onClick = { onEvent(WorkspaceSettingsUiEvent.VersificationModeChanged(VersificationMode.MODULE_KEEP_COMBINED)) },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        ) {
            Text(stringResource(Res.string.workspace_settings_versification_keep_combined))
        }
        SettingsRadioRow(
            selected = mode == VersificationMode.MODULE_SPLIT_COMBINED,
            onClick = { onEvent(WorkspaceSettingsUiEvent.VersificationModeChanged(VersificationMode.MODULE_SPLIT_COMBINED)) },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        ) {
            Text(stringResource(Res.string.workspace_settings_versification_split_combined))
        }
        SettingsRadioRow(
            selected = isSameAllMode,
            onClick = { onEvent(WorkspaceSettingsUiEvent.VersificationModeChanged(VersificationMode.SAME_FOR_ALL)) },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        ) {
            Text(stringResource(Res.string.workspace_settings_versification_same_all))
        }
    }
    // The dropdown and switch appear only in SAME_FOR_ALL mode. Switching away only hides them;
    // nothing here clears the stored id or switch value.
    if (isSameAllMode) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding())
                .padding(start = UiDimensions.settingsBinaryControlLabelInset),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            VersificationDropdown(
                selectedId = currentId,
                availableIds = availableIds,
                onIdSelected = { id -> onEvent(WorkspaceSettingsUiEvent.VersificationIdChanged(id)) },
            )
            SettingsSwitchRow(
                checked = prefs.workspace.showModuleVersificationWhereDiffers,
                label = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_versification_show_where_differs)),
                onCheckedChange = { checked -> onEvent(WorkspaceSettingsUiEvent.ShowModuleVersificationWhereDiffersChanged(checked)) },
            )
        }
    }
}
