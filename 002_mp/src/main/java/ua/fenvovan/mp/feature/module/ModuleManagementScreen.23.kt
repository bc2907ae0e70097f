package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_action_hide
import ua.fenvovan.mp.shared.generated.resources.module_management_action_update_modules_list
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_added_updated_only
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_available_only
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_from_extra_registries_only
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_locally_available_only
import ua.fenvovan.mp.shared.generated.resources.module_management_filter_not_downloaded_only

/**
 * Menu body for module management. Every item runs its callback first and then sets expanded to
 * false, so any choice closes the menu.
 */
@Composable
private fun ColumnScope.ModuleManagementOverflowMenuContent(
    availabilityFilter: ModuleManagementAvailabilityFilter,
    addedUpdatedOnly: Boolean,
    availableOnly: Boolean,
    fromExtraRegistriesOnly: Boolean,
    clearAllUpdateHighlightsEnabled: Boolean,
    contentColor: Color,
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    onToggleAddedUpdatedOnly: () -> Unit,
    onToggleAvailableOnly: () -> Unit,
    onToggleFromExtraRegistriesOnly: () -> Unit,
    onUpdateModulesList: () -> Unit,
    onUnlockHiddenDownloadAccess: () -> Unit,
    onClearAllUpdateHighlights: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // The two availability items compare against one enum value, so at most one of them appears
    // checked at a time. Each passes its own value to onAvailabilityFilterSelected.
    ModuleManagementCheckableMenuItem(
        checked = availabilityFilter == ModuleManagementAvailabilityFilter.NOT_DOWNLOADED_ONLY,
        label = stringResource(Res.string.module_management_filter_not_downloaded_only),
        contentColor = contentColor,
        onClick = {
            onAvailabilityFilterSelected(ModuleManagementAvailabilityFilter.NOT_DOWNLOADED_ONLY)
            expanded.value = false
        },
    )
    ModuleManagementCheckableMenuItem(
        checked = availabilityFilter == ModuleManagementAvailabilityFilter.LOCALLY_AVAILABLE_ONLY,
        label = stringResource(Res.string.module_management_filter_locally_available_only),
        contentColor = contentColor,
        onClick = {
            onAvailabilityFilterSelected(ModuleManagementAvailabilityFilter.LOCALLY_AVAILABLE_ONLY)
            expanded.value = false
        },
    )
    // The next three filters are independent flags. Each one only toggles its own state, so they
    // can combine with each other and with the availability filter.
    ModuleManagementCheckableMenuItem(
        checked = addedUpdatedOnly,
        label = stringResource(Res.string.module_management_filter_added_updated_only),
        contentColor = contentColor,
        onClick = {
            onToggleAddedUpdatedOnly()
            expanded.value = false
        },
    )
    ModuleManagementCheckableMenuItem(
        checked = availableOnly,
        label = stringResource(Res.string.module_management_filter_available_only),
        contentColor = contentColor,
        onClick = {
            onToggleAvailableOnly()
            expanded.value = false
        },
    )
    ModuleManagementCheckableMenuItem(
        checked = fromExtraRegistriesOnly,
        label = stringResource(Res.string.module_management_filter_from_extra_registries_only),
        contentColor = contentColor,
        onClick = {
            onToggleFromExtraRegistriesOnly()
            expanded.value = false
        },
    )
    // Separates the filter items above from the action items below.
    HorizontalDivider(
        color = interfaceStyleColors().separator,
    )
    // A short tap updates the modules list, and a hold runs onUnlockHiddenDownloadAccess instead.
    // Both paths close the menu.
    InterfaceDropdownMenuItem(
        // Taps and holds are handled by the press gesture modifier below.
        onClick = { },
        text = {
            Text(
                text = stringResource(Res.string.module_management_action_update_modules_list),
                color = contentColor,
            )
        },
        modifier = Modifier.updateModulesListPressGesture(
            onClick = {
                onUpdateModulesList()
                expanded.value = false
            },
            onHoldUnlock = {
                onUnlockHiddenDownloadAccess()
                expanded.value = false
            },
        ),
        isClickable = false,
    )
    // The enabled state comes from clearAllUpdateHighlightsEnabled. When enabled, a tap clears all
    // update highlights and closes the menu.
    InterfaceDropdownMenuItem(
        text = {
            Text(
                text = stringResource(Res.string.module_management_action_hide),
                color = contentColor,
            )
        },
        onClick = {
            onClearAllUpdateHighlights()
            expanded.value = false
        },
        enabled = clearAllUpdateHighlightsEnabled,
    )
}

@Composable
private fun ModuleManagementCheckableMenuItem(
    checked: Boolean,
    label: String,
    contentColor: Color,
    onClick: () -> Unit,
) {
    InterfaceDropdownMenuItem(
        modifier = Modifier.alpha(if (checked) 1f else 0.3f),
        text = { Text(text = label, color = contentColor) },
        onClick = onClick,
    )
}
