package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_actions_menu_cd

@Composable
private fun ModuleManagementOverflowMenu(
    clearAllUpdateHighlightsEnabled: Boolean,
    availabilityFilter: ModuleManagementAvailabilityFilter,
    addedUpdatedOnly: Boolean,
    availableOnly: Boolean,
    fromExtraRegistriesOnly: Boolean,
    onUpdateModulesList: () -> Unit,
    onUnlockHiddenDownloadAccess: () -> Unit,
    onClearAllUpdateHighlights: () -> Unit,
    onAvailabilityFilterSelected: (ModuleManagementAvailabilityFilter) -> Unit,
    onToggleAddedUpdatedOnly: () -> Unit,
    onToggleAvailableOnly: () -> Unit,
    onToggleFromExtraRegistriesOnly: () -> Unit
) {
    // Open state lives only in this composable and is not saved (remember, not rememberSaveable),
    // so a recreated composition starts with the menu closed.
    var expanded by remember { mutableStateOf(false) }
    // Read once and shared by the button and every menu item so they all use the same
    // selection-mode color.
    val overflowMenuContentColor = selectionModeAwareContentColor()

    Box(contentAlignment = Alignment.TopStart) {
        SquareIconButton(
            onClick = { expanded = true },
            iconResource = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.dialog_actions_menu_cd),
            contentColor = overflowMenuContentColor
        )

        // The only place that closes the menu is dismissal; the item callbacks do not reset
        // expanded here.
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Flags and callbacks pass through unchanged under different names: addedUpdatedOnly
            // becomes showAddedUpdatedFilters, and clearAllUpdateHighlightsEnabled becomes
            // hasUpdatedModules below.
            ModuleManagementSettingsMenuSection(
                availabilityFilter = availabilityFilter,
                overflowMenuContentColor = overflowMenuContentColor,
                onAvailabilityFilterSelected = onAvailabilityFilterSelected,
                showAddedUpdatedFilters = addedUpdatedOnly,
                onAddedUpdatedFiltersToggle = onToggleAddedUpdatedOnly,
                availableFilterEnabled = availableOnly,
                onAvailableFilterToggle = onToggleAvailableOnly,
                fromExtraRegistriesFilterEnabled = fromExtraRegistriesOnly,
                onFromExtraRegistriesFilterToggle = onToggleFromExtraRegistriesOnly
            )

            ModuleManagementUpdateActionsMenuSection(
                onUpdateModulesList = onUpdateModulesList,
                onUnlockHiddenModules = onUnlockHiddenDownloadAccess,
                onClearAllUpdateHighlights = onClearAllUpdateHighlights,
                hasUpdatedModules = clearAllUpdateHighlightsEnabled
            )
        }
    }
}

@Composable
private fun ModuleManagementCheckableMenuItem(
    checked: Boolean,
    label: String,
    contentColor: Color,
    onClick: () -> Unit
) {
    // Stateless: the caller owns checked and must flip it through onClick.
    InterfaceDropdownCheckableMenuItem(
        text = { Text(label, color = contentColor) },
        checked = checked,
        onClick = onClick
    )
}
