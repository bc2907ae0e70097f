/*
 * Shows one settings switch for searching inside module selection dropdowns. It reads the current
 * value from the profile preferences and reports each toggle as a change event through onEvent.
 * The label text goes through the entry context so that it can be highlighted.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_support_search_in_module_selection_dropdowns

@Composable
fun SettingsSupportSearchInModuleSelectionDropdownsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    // The callback is wrapped in remember keyed on onEvent, so SettingsSwitchRow gets the same
    // lambda instance on each recomposition until onEvent itself changes.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.supportSearchInModuleSelectionDropdowns,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_support_search_in_module_selection_dropdowns)),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean ->
                onEvent(WorkspaceSettingsUiEvent.SupportSearchInModuleSelectionDropdownsChanged(checked))
            }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}
