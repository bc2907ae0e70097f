package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_auto_hyperlink_bible_references_as_you_type
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification

@Composable
fun SettingsAutoHyperlinkReferencesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    val setting = profilePrefs.bible.remarkEditing.autoHyperlinkBibleReferencesAsYouType
    // The switch keeps no state of its own. It shows the value from profilePrefs, and a toggle
    // only sends an event, so it flips once the prefs are updated.
    SettingsSwitchRow(
        checked = setting,
        title = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type)),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.SetAutoHyperlinkBibleReferencesAsYouType(checked))
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        ancillaryText = stringResource(Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary),
    )
}

/**
 * The title sits above the smaller detail line, with bottom padding to space out stacked options.
 */
@Composable
private fun VersificationRadioLabel(
    title: String,
    detail: String,
) {
    Column(
        modifier = Modifier.padding(bottom = UiDimensions.spaceSm),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            color = interfaceStyleColors().foreground,
        )
        Text(
            text = detail,
            style = MaterialTheme.typography.bodySmall,
            color = interfaceStyleColors().ancillaryText,
        )
    }
}

@Composable
private fun VersificationDropdown(
    selectedId: String,
    availableIds: List<String>,
    onIdSelected: (String) -> Unit,
) {
    // An empty list falls back to the selected id alone, so the combo box always has one entry
    // that matches selectedId and can display it. For example, an empty availableIds with
    // selectedId "X" gives ids of ["X"].
    val ids = availableIds.ifEmpty { listOf(selectedId) }
    InterfaceComboBox(
        selectedId = selectedId,
        ids = ids,
        idToLabel = { id -> versificationDisplayName(id) },
        onSelect = onIdSelected,
        fieldLabel = AnnotatedString(stringResource(Res.string.workspace_settings_versification)),
        visualState = selectedId,
    )
}
